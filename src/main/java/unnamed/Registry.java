package unnamed;

/**
 * Registry the solver creates on start; it holds nothing yet.
 */
final class Registry {
}
