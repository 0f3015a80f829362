package com.renriza.scancentral.installer;

import com.renriza.scancentral.launcher.InstallationException;

/**
 * The server refused the token sent with a request.
 */
public class AuthenticationException extends InstallationException {
    /**
     * Thrown for HTTP 401 and 403, so callers can tell a refused token from other failures.
     */
    public AuthenticationException(String msg) {
        super(msg);
    }
}
