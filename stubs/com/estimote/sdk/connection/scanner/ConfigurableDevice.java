// Stand-in for the Estimote SDK's scanned configurable device.
package com.estimote.sdk.connection.scanner;

import com.estimote.sdk.DeviceId;

public class ConfigurableDevice {
    public final DeviceId deviceId;
    public final DeviceType type;

    public ConfigurableDevice(DeviceId deviceId, DeviceType type) {
        this.deviceId = deviceId;
        this.type = type;
    }
}
