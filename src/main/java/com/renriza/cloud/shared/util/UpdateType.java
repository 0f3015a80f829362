package com.renriza.cloud.shared.util;

/**
 * The Controller's answer to an update check.
 */
public enum UpdateType {
    /**
     * Parsed by name from the Controller's updateType with valueOf, so the names must match its
     * text exactly, case included.
     */
    NONE,
    REQUIRED,
    OPTIONAL
}
