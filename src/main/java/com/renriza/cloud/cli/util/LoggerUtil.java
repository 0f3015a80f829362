package com.renriza.cloud.cli.util;

import java.nio.file.Paths;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * The log folder lives in the log4j.dir system property, which log4j2.xml reads.
 */
public class LoggerUtil {
    private static final String LOG_DIR_PROPERTY = "log4j.dir";

    public static String getLogDirProperty() {
        return System.getProperty(LOG_DIR_PROPERTY);
    }

    /**
     * System.setProperty throws a NullPointerException for a null logDir.
     */
    public static void setLogDirProperty(String logDir) {
        System.setProperty(LOG_DIR_PROPERTY, logDir);
    }

    /**
     * A folder in the user's home, for example ~/.scancentral/1.0.0/log.
     */
    public static String getDefaultLogDir(String name, String version) {
        return Paths.get(System.getProperty("user.home"), "." + name, version, "log").toString();
    }

    /**
     * False sets INFO, not whatever level log4j2.xml names, so the configured level is overridden
     * either way.
     */
    public static void setDebugLogLevel(boolean debug) {
        Configurator.setRootLevel(debug ? Level.DEBUG : Level.INFO);
    }
}
