// Stand-in for the Estimote SDK's connection error; the classes beside it are its kinds.
package com.estimote.sdk.connection.exceptions;

public class DeviceConnectionException extends Exception {
    public DeviceConnectionException(String message) {
        super(message);
    }

    public DeviceConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

    public DeviceConnectionException(Throwable cause) {
        super(cause);
    }
}
