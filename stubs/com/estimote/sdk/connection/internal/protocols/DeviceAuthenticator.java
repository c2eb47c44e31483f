// Stand-in for the Estimote SDK's device authenticator, handed in by the connection's creator.
package com.estimote.sdk.connection.internal.protocols;

import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.internal.DeviceConnectionInternal;

public interface DeviceAuthenticator {

    interface AuthCallback {
        void onSuccess();

        void onFailure(DeviceConnectionException exception);
    }

    void authenticate(DeviceConnectionInternal connection, AuthCallback callback);
}
