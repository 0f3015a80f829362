/*
 * Holds an update type and a version in final fields, set once by the constructor and read back
 * through getters; neither argument is checked for null.
 */
package com.renriza.scancentral.launcher;

import com.renriza.cloud.shared.util.UpdateType;
import com.renriza.cloud.shared.util.Version;

public class UpdateInfo {
    private final UpdateType updateType;
    private final Version version;

    public UpdateInfo(UpdateType updateType, Version version) {
        this.updateType = updateType;
        this.version = version;
    }

    public UpdateType getUpdateType() {
        return updateType;
    }

    public Version getVersion() {
        return version;
    }
}
