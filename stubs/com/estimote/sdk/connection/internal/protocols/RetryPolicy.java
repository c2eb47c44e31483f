// Stand-in for the Estimote SDK's retry policy of a queued operation.
package com.estimote.sdk.connection.internal.protocols;

import com.estimote.sdk.connection.exceptions.DeviceConnectionException;

public interface RetryPolicy {
    /** Whether a failed attempt is tried again; each call counts one failed attempt. */
    boolean shouldTryAgain(DeviceConnectionException exception);

    long getDelayMs();

    long getTimeoutMs();
}
