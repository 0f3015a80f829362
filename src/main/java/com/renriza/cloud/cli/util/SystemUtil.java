/*
 * Detects Windows once, case-insensitively, from os.name; a missing os.name counts as not Windows.
 */
package com.renriza.cloud.cli.util;

import java.util.Locale;

public class SystemUtil {
    public static final boolean isWindows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
}
