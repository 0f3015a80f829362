package com.renriza.scancentral.launcher;

/**
 * A failed install or update step, with a message for the user.
 */
public class InstallationException extends Exception {
    public InstallationException(String msg) {
        super(msg);
    }

    /**
     * Keeps the cause for the log while msg is what the user sees.
     */
    public InstallationException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
