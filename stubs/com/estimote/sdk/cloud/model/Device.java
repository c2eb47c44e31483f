// Stand-in for the Estimote SDK's cloud device model: the settings the cloud keeps for a device,
// those waiting to be applied to it, and its reported status.
package com.estimote.sdk.cloud.model;

import com.estimote.sdk.DeviceId;

public class Device {
    public DeviceId identifier;
    public Settings settings;
    public Settings pendingSettings;
    public Status status;

    public static class Settings {
        public Advertisers advertisers;
    }

    public static class Advertisers {
        public Packet iBeacon;
        public Packet eddystoneUid;
        public Packet eddystoneUrl;
        public Packet eddystoneTelemetry;
        public Packet estimoteTelemetry;
        public Packet connectivity;
    }

    /** One advertised packet type: whether it is on, and its interval in milliseconds. */
    public static class Packet {
        public Boolean enabled;
        public Integer interval;

        public boolean isEmpty() {
            return enabled == null && interval == null;
        }
    }

    public static class Status {
        public Float batteryVoltage;
        public Float batteryPercentage;
        public String firmwareVersion;
        public Long clockOffset;
    }
}
