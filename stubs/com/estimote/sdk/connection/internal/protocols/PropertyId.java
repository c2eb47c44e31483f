// Stand-in for the Estimote SDK's property identifier: one GATT property of a device.
package com.estimote.sdk.connection.internal.protocols;

public final class PropertyId {
    private final String name;

    public PropertyId(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PropertyId && ((PropertyId) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
