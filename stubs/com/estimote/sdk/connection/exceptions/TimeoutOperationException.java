package com.estimote.sdk.connection.exceptions;

public class TimeoutOperationException extends DeviceConnectionException {
    public TimeoutOperationException() {
        super("Operation timed out");
    }
}
