package com.estimote.sdk.connection.exceptions;

import com.estimote.sdk.connection.scanner.ConfigurableDevice;

public class NotConnectedException extends DeviceConnectionException {
    public NotConnectedException(ConfigurableDevice device) {
        super("Not connected to device " + device.deviceId);
    }
}
