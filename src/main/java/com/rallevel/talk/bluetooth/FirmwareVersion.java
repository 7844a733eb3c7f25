/*
 * Parses a version string into major, minor and revision integers taken from its last three
 * numeric pieces.
 */
package com.rallevel.talk.bluetooth;

import android.text.TextUtils;

public class FirmwareVersion {
    private final int major;
    private final int minor;
    private final int revision;

    public FirmwareVersion(String firmVersion) {
        if (TextUtils.isEmpty(firmVersion)) {
            throw new IllegalArgumentException("Wrong version string:" + firmVersion);
        }
        // Splitting on each non-digit keeps leading empty pieces and drops only trailing ones, so
        // duduble-V0.1.0 ends in 0, 1, 0. An empty piece among the last three, as in 1..2, makes
        // parseInt throw NumberFormatException.
        String[] versions = firmVersion.split("[^0-9]");
        if (versions.length < 3) {
            throw new IllegalArgumentException("Wrong version string:" + firmVersion);
        }
        major = Integer.parseInt(versions[versions.length - 3]);
        minor = Integer.parseInt(versions[versions.length - 2]);
        revision = Integer.parseInt(versions[versions.length - 1]);
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getRevision() {
        return revision;
    }
}
