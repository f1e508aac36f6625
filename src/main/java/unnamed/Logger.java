/*
 * Formats a leveled message, for example "[WARN] text", and passes the finished string to the
 * consumer given at construction.
 */
package unnamed;

import java.util.Arrays;
import java.util.function.Consumer;

public final class Logger {
  private final Consumer<String> sink;

  public Logger(Consumer<String> sink) {
    this.sink = sink;
  }

  final void log(String level, String message, Object... args) {
    Throwable error = null;
    // A trailing Throwable is removed from the format arguments, and its message is added on a new
    // line; error("failed for %s", "f()", ex) gives "[ERROR] failed for f()", a newline, and ex's
    // message.
    if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
      error = (Throwable) args[args.length - 1];
      args = Arrays.copyOf(args, args.length - 1);
    }
    StringBuilder sb = new StringBuilder("[" + level + "]");
    sb.append(String.format(" " + message, args));
    if (error != null) {
      sb.append("\n").append(error.getLocalizedMessage());
    }
    sink.accept(sb.toString());
  }

  public final void error(String msg, Object... args) {
    log("ERROR", msg, args);
  }
}
