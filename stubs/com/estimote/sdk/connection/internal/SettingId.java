// Stand-in for the Estimote SDK's typed setting keys (only the settings that the connection layer names).
package com.estimote.sdk.connection.internal;

import com.estimote.sdk.connection.settings.Version;

import java.util.Date;
import java.util.Map;

public final class SettingId<T> {
    public static final SettingId<Version> APPLICATION_VERSION = new SettingId<>("APPLICATION_VERSION");
    public static final SettingId<Version> BOOTLOADER_VERSION = new SettingId<>("BOOTLOADER_VERSION");
    public static final SettingId<String> HARDWARE_VERSION = new SettingId<>("HARDWARE_VERSION");
    public static final SettingId<String> APPLICATION_GIT_COMMIT_HASH = new SettingId<>("APPLICATION_GIT_COMMIT_HASH");
    public static final SettingId<String> BOOTLOADER_GIT_COMMIT_HASH = new SettingId<>("BOOTLOADER_GIT_COMMIT_HASH");
    public static final SettingId<Float> BATTERY_VOLTAGE_VALUE = new SettingId<>("BATTERY_VOLTAGE_VALUE");
    public static final SettingId<Integer> BATTERY_PERCENTAGE_VALUE = new SettingId<>("BATTERY_PERCENTAGE_VALUE");
    public static final SettingId<Long> UPTIME_IN_SECONDS = new SettingId<>("UPTIME_IN_SECONDS");
    public static final SettingId<Integer> EVENT_LOG_COUNT = new SettingId<>("EVENT_LOG_COUNT");
    public static final SettingId<byte[]> EVENT_LOG = new SettingId<>("EVENT_LOG");
    public static final SettingId<Date> UTC_TIME = new SettingId<>("UTC_TIME");
    public static final SettingId<Boolean> IBEACON_ENABLE = new SettingId<>("IBEACON_ENABLE");
    public static final SettingId<Boolean> EDDYSTONE_UID_ENABLE = new SettingId<>("EDDYSTONE_UID_ENABLE");
    public static final SettingId<Boolean> EDDYSTONE_URL_ENABLE = new SettingId<>("EDDYSTONE_URL_ENABLE");
    public static final SettingId<Integer> IBEACON_ADVERTISING_INTERVAL = new SettingId<>("IBEACON_ADVERTISING_INTERVAL");
    public static final SettingId<Integer> EDDYSTONE_UID_ADVERTISING_INTERVAL = new SettingId<>("EDDYSTONE_UID_ADVERTISING_INTERVAL");
    public static final SettingId<Integer> EDDYSTONE_URL_ADVERTISING_INTERVAL = new SettingId<>("EDDYSTONE_URL_ADVERTISING_INTERVAL");
    public static final SettingId<Integer> EDDYSTONE_TLM_ADVERTISING_INTERVAL = new SettingId<>("EDDYSTONE_TLM_ADVERTISING_INTERVAL");

    private final String name;

    private SettingId(String name) {
        this.name = name;
    }

    /** The value kept for this setting in the map, or defaultValue when there is none. */
    @SuppressWarnings("unchecked")
    public T get(Map<SettingId, Object> values, T defaultValue) {
        Object value = values.get(this);
        return value == null ? defaultValue : (T) value;
    }

    @Override
    public String toString() {
        return name;
    }
}
