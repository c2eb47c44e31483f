// Plain stand-in for a Bluetooth device that the connection layer talks to (no radio here): its GATT
// services, its property values, its signal strength, whether it is in range, whether it answers
// requests, and the listeners notified when a property changes. A run can drop its link.
package com.estimote.sdk.connection.internal.bluerock;

import android.bluetooth.BluetoothGattService;

import com.estimote.sdk.connection.internal.protocols.PropertyId;
import com.estimote.sdk.connection.internal.protocols.Protocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BlueRockDevice {
    public final List<BluetoothGattService> services = new ArrayList<>();
    public final Map<PropertyId, byte[]> properties = new ConcurrentHashMap<>();
    public final Map<PropertyId, Protocol.ReadCallback> listeners = new ConcurrentHashMap<>();
    public boolean inRange = true;
    public boolean answering = true;
    public int rssi = -60;
    BlueRock link;

    /** Changes a property as the device does, and notifies its listener. */
    public void setProperty(PropertyId id, byte[] value) {
        properties.put(id, value);
        Protocol.ReadCallback listener = listeners.get(id);
        if (listener != null) {
            listener.onSuccess(value.clone());
        }
    }

    /** The link drops, as when the device goes out of range. */
    public void dropLink() {
        BlueRock lost = link;
        link = null;
        if (lost != null) {
            lost.linkLost();
        }
    }
}
