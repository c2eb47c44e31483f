// Plain stand-in for an Estimote beacon as the scanner reports it (no Bluetooth radio here).
package com.estimote.sdk;

import java.util.UUID;

public class Beacon {
    final UUID proximityUUID;
    final int major;
    final int minor;
    private final int rssi;

    public Beacon(UUID proximityUUID, int major, int minor, int rssi) {
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
        this.rssi = rssi;
    }

    public int getRssi() {
        return rssi;
    }
}
