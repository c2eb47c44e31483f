// Plain stand-in for the Estimote SDK's firmware updater (no device radio or firmware files here):
// it compares the device's firmware with the latest one it was given, and an update reports its
// progress and records the new version with the cloud stand-in.
package com.estimote.sdk.connection.internal;

import android.os.Handler;
import android.os.Looper;

import com.estimote.sdk.DeviceId;
import com.estimote.sdk.cloud.CloudCallback;
import com.estimote.sdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.sdk.cloud.model.Device;
import com.estimote.sdk.cloud.model.DeviceFirmware;
import com.estimote.sdk.connection.DeviceConnection;
import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.scanner.ConfigurableDevice;
import com.estimote.sdk.connection.settings.Version;
import com.estimote.sdk.exception.EstimoteServerException;

public class FirmwareUpdater {
    private final DeviceFirmware latest;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public FirmwareUpdater(DeviceFirmware latest) {
        this.latest = latest;
    }

    public void checkFirmware(DeviceId deviceId, final DeviceFirmware current,
                              final DeviceConnection.CheckFirmwareCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (new Version(current.application).compareTo(new Version(latest.application)) < 0) {
                    callback.onDeviceNeedsUpdate(latest);
                } else {
                    callback.onDeviceUpToDate(current);
                }
            }
        });
    }

    public void updateFirmware(final ConfigurableDevice device, DeviceFirmware current,
                               final DeviceConnection.FirmwareUpdateCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onProgress(0.5f, "Uploading " + latest.application);
                Device record = new Device();
                record.identifier = device.deviceId;
                record.status = new Device.Status();
                record.status.firmwareVersion = latest.application;
                InternalEstimoteCloud.getInstance().synchronizeDeviceSettings(record, new CloudCallback<Device>() {
                    @Override
                    public void success(Device result) {
                        callback.onProgress(1f, "Done");
                        callback.onSuccess();
                    }

                    @Override
                    public void failure(EstimoteServerException e) {
                        callback.onFailure(new DeviceConnectionException("Firmware update failed", e));
                    }
                });
            }
        });
    }
}
