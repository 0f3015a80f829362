package com.renriza.cloud.cli.support;

import com.renriza.integration.pwtool.PasswordTool;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Decodes an auth token that the installer encoded with a pwtool key file.
 */
public class AuthTokenDecoder {
    private final String keyFilePath;

    public AuthTokenDecoder(String keyFilePath) {
        this.keyFilePath = keyFilePath;
    }

    /**
     * The key file is read again on every call and never created here, since createIfMissing is
     * false; a missing key file throws an IOException.
     */
    public String decodeAuthToken(String encodedToken) throws IOException, GeneralSecurityException {
        return new PasswordTool(keyFilePath, false).decodePassword(encodedToken);
    }
}
