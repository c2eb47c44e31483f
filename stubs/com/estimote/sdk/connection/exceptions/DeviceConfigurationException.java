package com.estimote.sdk.connection.exceptions;

import com.estimote.sdk.cloud.model.DeviceSettingsErrors;

public class DeviceConfigurationException extends DeviceConnectionException {
    public final DeviceSettingsErrors errors;

    public DeviceConfigurationException(DeviceSettingsErrors errors) {
        super("Invalid device settings: " + errors);
        this.errors = errors;
    }
}
