package com.estimote.sdk.connection.exceptions;

import com.estimote.sdk.connection.internal.SettingId;

public class UnsupportedSettingException extends DeviceConnectionException {
    public UnsupportedSettingException(SettingId settingId) {
        super("Setting " + settingId + " is not supported by this device");
    }
}
