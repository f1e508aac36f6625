/*
 * Launches an external script as a child process and returns its standard output decoded as UTF-8.
 * The command line is the script, then the arguments callers add beforehand, then the file.
 * Standard error goes to a temporary file that decides the outcome: on a non-zero exit it is
 * thrown inside ProcessFailure, otherwise it goes to the optional logger.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Runs a script with its arguments and a file, and returns what it prints.
 */
public final class ScriptProcess {
    private final String script;
    private final Consumer<String> logger;
    /**
     * Public and mutable: fill it before run; entries go between script and file, e.g. script
     * run.sh, arguments [-q], file a.py gives run.sh -q a.py.
     */
    public final List<String> arguments = new ArrayList<>();

    public ScriptProcess(final String script, final Consumer<String> logger) {
        this.script = script;
        this.logger = logger;
    }

    /**
     * Runs the script on the file in the working directory (the current one when null). A non-zero
     * exit throws ProcessFailure with the script's error output; otherwise that output is logged.
     */
    public String run(final String file, final String workingDir) {
        final List<String> command = new ArrayList<>();
        command.add(script);
        command.addAll(arguments);
        command.add(file);
        final ProcessBuilder builder = new ProcessBuilder(command);
        if (workingDir != null) {
            builder.directory(new File(workingDir));
        }
        try {
            final File errors = File.createTempFile("script", ".err");
            try {
                final Process process = builder.redirectError(errors).start();
                // Standard output is read to its end before waiting, so a child that fills the
                // pipe is not left blocked while this thread waits for it to exit.
                final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                final int exitCode = process.waitFor();
                final String messages = Files.readString(errors.toPath());
                if (exitCode != 0) {
                    throw new ProcessFailure(String.join(" ", command), exitCode, messages);
                }
                if (logger != null && !messages.isBlank()) {
                    logger.accept(messages);
                }
                return output;
            } finally {
                // Removes the temporary file on every path, including the ProcessFailure throw.
                errors.delete();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
