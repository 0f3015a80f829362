/*
 * Resolves the launcher version string on first call and caches it in a static field, so later
 * calls return the stored value.
 */
package com.renriza.scancentral.util;

import com.renriza.system.Version;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class LauncherVersionUtil {
	private static String version;
	public static String getVersion() {
		if (version==null) {
			Properties properties = new Properties();
			try (InputStream is = LauncherVersionUtil.class.getResourceAsStream("/version.properties");) {
				if (is != null) {
					properties.load(is);
				}
			} catch (IOException e) {
				// Ignore errors, use default version info
			}
			// A missing resource, failed load or absent version key falls back to the project
			// version from Version.
			version = (String)properties.getOrDefault("version", Version.getVersion(Version.Product.PROJECT));
		}
		return version;
	}
}
