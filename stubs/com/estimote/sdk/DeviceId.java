// Stand-in for the Estimote SDK's DeviceId: a device's identifier.
package com.estimote.sdk;

public class DeviceId {
    private final String id;

    private DeviceId(String id) {
        this.id = id;
    }

    public static DeviceId fromString(String id) {
        return new DeviceId(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DeviceId && ((DeviceId) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
