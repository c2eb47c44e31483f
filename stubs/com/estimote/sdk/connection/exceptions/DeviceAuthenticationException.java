package com.estimote.sdk.connection.exceptions;

public class DeviceAuthenticationException extends DeviceConnectionException {
    public DeviceAuthenticationException(String message) {
        super(message);
    }

    public DeviceAuthenticationException(DeviceConnectionException cause) {
        super("Authentication failed", cause);
    }
}
