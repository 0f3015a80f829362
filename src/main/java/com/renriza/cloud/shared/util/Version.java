package com.renriza.cloud.shared.util;

/**
 * A client version, kept as the string it was made from.
 */
public class Version {
    /**
     * There is no parsing or ordering here, and a null version makes toString return null.
     */
    private final String version;

    public Version(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return version;
    }
}
