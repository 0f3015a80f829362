package com.renriza.system;

public class Version {
    public enum Product {
        PROJECT
    }

    /**
     * The version the build stamps into the jar manifest (Implementation-Version), or null outside
     * a jar.
     */
    public static String getVersion(Product product) {
        // Reads the manifest of the jar that holds this class, whatever product is passed.
        return Version.class.getPackage().getImplementationVersion();
    }
}
