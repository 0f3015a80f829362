package com.renriza.cloud.cli.util;

import java.io.File;

/**
 * Folders of the install root, which the start script passes in the scancentral.install.root
 * system property.
 */
public class CloudscanPathUtil {
    public static final String INSTALL_ROOT_PROPERTY = "scancentral.install.root";

    /**
     * Null when the property is unset; new File(null, child) then resolves the folder against the
     * working directory.
     */
    public static String getInstallRoot() {
        return System.getProperty(INSTALL_ROOT_PROPERTY);
    }

    public static File getConfigDir() {
        return new File(getInstallRoot(), "Core/config");
    }

    public static File getLibDir() {
        return new File(getInstallRoot(), "Core/lib");
    }
}
