/*
 * Encrypts and decrypts short strings with one AES key, which is loaded from a file when the
 * object is built. The constructor can first create that file with a new random key. A value
 * encoded by encodePassword decodes only through an instance built from the same key file.
 */
package com.renriza.integration.pwtool;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encodes passwords and tokens with AES-GCM under the key held, Base64-encoded, in a key file.
 * An encoded value is Base64 of the 12-byte IV followed by the cipher text.
 */
public class PasswordTool {
    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final SecretKey key;

    public PasswordTool(String keyFilePath, boolean createIfMissing) throws IOException, GeneralSecurityException {
        Path keyFile = Paths.get(keyFilePath);
        if (createIfMissing && Files.notExists(keyFile)) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            // The key is 256 bits, and the file holds only its Base64 text. A parent folder that
            // does not exist makes the write fail with IOException.
            generator.init(256);
            Files.write(keyFile, Base64.getEncoder().encode(generator.generateKey().getEncoded()));
        }
        // The file is read back even right after creating it; trim drops a trailing newline that
        // an edited file may carry.
        key = new SecretKeySpec(Base64.getDecoder().decode(Files.readString(keyFile).trim()), "AES");
    }

    public String encodePassword(String password) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        // A new random IV on each call means encoding "client-token" twice gives two different
        // results; GCM must not reuse an IV under one key.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
        byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
        // For "client-token" (12 bytes) the cipher text is 12 + 16 tag bytes, so the buffer is 12
        // + 28 = 40 bytes, which is 56 Base64 characters.
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array());
    }

    /**
     * Throws when the value was not encoded with this key.
     */
    public String decodePassword(String encoded) throws GeneralSecurityException {
        byte[] data = Base64.getDecoder().decode(encoded);
        Cipher cipher = Cipher.getInstance(CIPHER);
        // The first 12 bytes are the IV, and the rest, tag included, goes to doFinal, which throws
        // AEADBadTagException on a wrong key or altered data.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}
