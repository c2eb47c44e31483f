// Stand-in for the Estimote SDK's queued device operation.
package com.estimote.sdk.connection.internal.protocols;

import com.estimote.sdk.connection.exceptions.DeviceConnectionException;

public interface Operation {

    /** How a running operation reports its end: each attempt calls one of these once. */
    interface Notification {
        void done();

        void failed(DeviceConnectionException exception);
    }

    void execute(Protocol protocol, Notification notification);

    /** Called once when the operation finally fails. */
    void onFailure(DeviceConnectionException e);

    RetryPolicy getRetryPolicy();
}
