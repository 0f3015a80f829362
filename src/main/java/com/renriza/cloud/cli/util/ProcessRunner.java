package com.renriza.cloud.cli.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Runs a command to its end and keeps what it printed.
 */
public class ProcessRunner {
    private final String[] command;
    private String stdOut;
    private String stdErr;

    public ProcessRunner(String[] command) {
        this.command = command;
    }

    /**
     * Standard error goes to a temporary file, so that neither stream can fill up and block the
     * command while the other is read.
     */
    public int execute() throws IOException {
        File errFile = File.createTempFile("process", ".err");
        try {
            Process process = new ProcessBuilder(command).redirectError(errFile).start();
            // Standard output is read to its end before waitFor, so a command that prints a lot
            // cannot stall on a full pipe.
            stdOut = new String(process.getInputStream().readAllBytes());
            int exitCode = process.waitFor();
            // Read only after the command has exited, so the file holds everything it wrote.
            stdErr = new String(Files.readAllBytes(errFile.toPath()));
            return exitCode;
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so that callers further up can still see the
            // interrupt.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while running " + command[0], e);
        } finally {
            // Runs on every way out, including an interrupt or a command that fails to start.
            errFile.delete();
        }
    }

    public String getStdOut() {
        return stdOut;
    }

    public String getStdErr() {
        return stdErr;
    }
}
