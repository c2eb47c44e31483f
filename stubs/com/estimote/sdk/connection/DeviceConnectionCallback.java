// Stand-in for the Estimote SDK's connection callback.
package com.estimote.sdk.connection;

import com.estimote.sdk.connection.exceptions.DeviceConnectionException;

public interface DeviceConnectionCallback {
    void onConnected();

    void onDisconnected();

    void onConnectionFailed(DeviceConnectionException exception);
}
