/*
 * Main matches its first argument to these constant names, ignoring case.
 */
package unnamed;

/**
 * The source languages the analyser reads.
 */
public enum Language {
    Python,
    JavaScript
}
