// Stand-in for the Estimote SDK's retry policy of reads and writes: up to two more attempts.
package com.estimote.sdk.connection.internal.protocols;

import com.estimote.sdk.connection.exceptions.DeviceConnectionException;

public class DefaultRetryPolicy implements RetryPolicy {
    static final int MAX_RETRIES = 2;
    private int retries;

    @Override
    public boolean shouldTryAgain(DeviceConnectionException exception) {
        return retries++ < MAX_RETRIES;
    }

    @Override
    public long getDelayMs() {
        return 500;
    }

    @Override
    public long getTimeoutMs() {
        return 5000;
    }
}
