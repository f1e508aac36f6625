/*
 * Unchecked exception for a failed script run; its message joins command, exit code and error
 * output, e.g. "run.sh a.py exited with 2: boom".
 */
package unnamed;

/**
 * A script that ended with an error; messages holds what it wrote to standard error.
 */
public final class ProcessFailure extends RuntimeException {
    public final String messages;

    public ProcessFailure(final String command, final int exitCode, final String messages) {
        super(command + " exited with " + exitCode + ": " + messages);
        this.messages = messages;
    }
}
