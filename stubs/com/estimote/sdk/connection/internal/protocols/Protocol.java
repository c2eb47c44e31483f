// Plain stand-in for the Estimote SDK's GATT protocol (no Bluetooth radio here): it finds its
// service among the discovered ones, and reads and writes the BlueRockDevice stand-in's properties
// over the link, answering on the main looper. A device that does not answer leaves requests unanswered.
package com.estimote.sdk.connection.internal.protocols;

import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.internal.bluerock.BlueRock;
import com.estimote.sdk.connection.internal.bluerock.BlueRockDevice;

import java.util.List;
import java.util.UUID;

public class Protocol {

    public interface ReadCallback {
        void onSuccess(byte[] data);

        void onFailure(DeviceConnectionException exception);
    }

    public interface WriteCallback {
        void onSuccess();

        void onFailure(DeviceConnectionException exception);
    }

    private final UUID serviceUuid;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BlueRockDevice device;

    public Protocol(UUID serviceUuid) {
        this.serviceUuid = serviceUuid;
    }

    public boolean processServices(BlueRock blueRock, List<BluetoothGattService> services) {
        for (BluetoothGattService service : services) {
            if (service.getUuid().equals(serviceUuid)) {
                device = blueRock.getDevice();
                return true;
            }
        }
        return false;
    }

    public boolean isAvailable(PropertyId propertyId) {
        return device != null && device.properties.containsKey(propertyId);
    }

    public void readProperty(BlueRock blueRock, final PropertyId propertyId, final ReadCallback callback) {
        final BlueRockDevice target = blueRock.getDevice();
        answer(target, new Runnable() {
            @Override
            public void run() {
                byte[] value = target.properties.get(propertyId);
                if (value == null) {
                    callback.onFailure(new DeviceConnectionException("No property " + propertyId));
                } else {
                    callback.onSuccess(value.clone());
                }
            }
        });
    }

    public void writeProperty(BlueRock blueRock, final PropertyId propertyId, final byte[] data,
                              final WriteCallback callback) {
        final BlueRockDevice target = blueRock.getDevice();
        answer(target, new Runnable() {
            @Override
            public void run() {
                if (!target.properties.containsKey(propertyId)) {
                    callback.onFailure(new DeviceConnectionException("No property " + propertyId));
                    return;
                }
                target.setProperty(propertyId, data.clone());
                callback.onSuccess();
            }
        });
    }

    public void setPropertyListener(BlueRock blueRock, PropertyId propertyId, ReadCallback listener) {
        if (blueRock != null) {
            blueRock.getDevice().listeners.put(propertyId, listener);
        }
    }

    public void removePropertyListener(BlueRock blueRock, PropertyId propertyId) {
        if (blueRock != null) {
            blueRock.getDevice().listeners.remove(propertyId);
        }
    }

    public void onDisconnected(BlueRock blueRock) {
        if (blueRock != null) {
            blueRock.getDevice().listeners.clear();
        }
        device = null;
    }

    private void answer(BlueRockDevice target, Runnable answer) {
        if (target.answering) {
            handler.post(answer);
        }
    }
}
