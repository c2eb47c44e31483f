// Stand-in for the Estimote SDK's mapping of each cloud-kept setting to its field in Device.Settings.
package com.estimote.sdk.connection.internal;

import com.estimote.sdk.cloud.model.Device;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class CloudSettingsMapping {

    public interface Accessor {
        /** The setting's value in these settings, or null when they hold none. */
        Object read(Device.Settings where);

        void write(Device.Settings where, Object value);
    }

    public static final Map<SettingId, Accessor> settingsMap;

    static {
        Map<SettingId, Accessor> map = new LinkedHashMap<>();
        map.put(SettingId.IBEACON_ENABLE, packetField("iBeacon", false));
        map.put(SettingId.EDDYSTONE_UID_ENABLE, packetField("eddystoneUid", false));
        map.put(SettingId.EDDYSTONE_URL_ENABLE, packetField("eddystoneUrl", false));
        map.put(SettingId.IBEACON_ADVERTISING_INTERVAL, packetField("iBeacon", true));
        map.put(SettingId.EDDYSTONE_UID_ADVERTISING_INTERVAL, packetField("eddystoneUid", true));
        map.put(SettingId.EDDYSTONE_URL_ADVERTISING_INTERVAL, packetField("eddystoneUrl", true));
        map.put(SettingId.EDDYSTONE_TLM_ADVERTISING_INTERVAL, packetField("eddystoneTelemetry", true));
        settingsMap = Collections.unmodifiableMap(map);
    }

    /** The enabled flag (or, with interval, the interval) of one packet section of the advertisers. */
    private static Accessor packetField(String section, final boolean interval) {
        final Field field;
        try {
            field = Device.Advertisers.class.getField(section);
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException(section, e);
        }
        return new Accessor() {
            @Override
            public Object read(Device.Settings where) {
                Device.Packet packet = where.advertisers == null ? null : packet(where.advertisers);
                if (packet == null) {
                    return null;
                }
                return interval ? packet.interval : packet.enabled;
            }

            @Override
            public void write(Device.Settings where, Object value) {
                if (where.advertisers == null) {
                    where.advertisers = new Device.Advertisers();
                }
                Device.Packet packet = packet(where.advertisers);
                if (packet == null) {
                    packet = new Device.Packet();
                    try {
                        field.set(where.advertisers, packet);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
                if (interval) {
                    packet.interval = (Integer) value;
                } else {
                    packet.enabled = (Boolean) value;
                }
            }

            private Device.Packet packet(Device.Advertisers advertisers) {
                try {
                    return (Device.Packet) field.get(advertisers);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }
}
