// Stand-in for the Estimote SDK's DeviceConnection: the firmware callbacks that the connection layer uses.
package com.estimote.sdk.connection;

import com.estimote.sdk.cloud.model.DeviceFirmware;
import com.estimote.sdk.connection.exceptions.DeviceConnectionException;

public interface DeviceConnection {

    interface FirmwareUpdateCallback {
        void onSuccess();

        void onProgress(float progress, String status);

        void onFailure(DeviceConnectionException exception);
    }

    interface CheckFirmwareCallback {
        void onDeviceUpToDate(DeviceFirmware current);

        void onDeviceNeedsUpdate(DeviceFirmware latest);

        void onError(DeviceConnectionException exception);
    }
}
