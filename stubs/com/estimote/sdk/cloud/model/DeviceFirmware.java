// Stand-in for the Estimote SDK's firmware description.
package com.estimote.sdk.cloud.model;

public class DeviceFirmware {
    public final String application;
    public final String hardware;
    public final String bootloader;

    public DeviceFirmware(String application, String hardware, String bootloader) {
        this.application = application;
        this.hardware = hardware;
        this.bootloader = bootloader;
    }
}
