// Stand-in for the Estimote SDK's retry policy of a firmware update: never tried again.
package com.estimote.sdk.connection.internal.protocols;

import com.estimote.sdk.connection.exceptions.DeviceConnectionException;

public class DfuRetryPolicy implements RetryPolicy {
    @Override
    public boolean shouldTryAgain(DeviceConnectionException exception) {
        return false;
    }

    @Override
    public long getDelayMs() {
        return 0;
    }

    @Override
    public long getTimeoutMs() {
        return 30000;
    }
}
