/*
 * Marks an update failure as fatal, passing message and cause to InstallationException.
 */
package com.renriza.scancentral.launcher;

public class FatalUpdateException extends InstallationException {
    public FatalUpdateException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
