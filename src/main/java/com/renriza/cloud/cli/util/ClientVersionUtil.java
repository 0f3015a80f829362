package com.renriza.cloud.cli.util;

import java.io.File;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class ClientVersionUtil {
    /**
     * The Implementation-Version of the installed client jar, read on every call so that it is
     * current after an update. Null when no client is installed or the jar carries no version.
     */
    public static String getVersion() {
        // Resolves to <install root>/Core/lib/exe/scancentral-cli-exe.jar.
        File clientJar = new File(CloudscanPathUtil.getLibDir(), "exe/scancentral-cli-exe.jar");
        if (!clientJar.isFile()) {
            return null;
        }
        // An unreadable or corrupt jar is treated like no client at all and gives null, not an
        // error.
        try (JarFile jar = new JarFile(clientJar)) {
            Manifest manifest = jar.getManifest();
            return manifest == null ? null : manifest.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION);
        } catch (IOException e) {
            return null;
        }
    }
}
