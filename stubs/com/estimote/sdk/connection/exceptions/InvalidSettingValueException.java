package com.estimote.sdk.connection.exceptions;

import com.estimote.sdk.connection.internal.SettingId;

public class InvalidSettingValueException extends DeviceConnectionException {
    public InvalidSettingValueException(SettingId settingId, Object value) {
        super("Invalid value " + value + " for setting " + settingId);
    }
}
