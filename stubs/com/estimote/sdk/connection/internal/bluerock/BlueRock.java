// Plain stand-in for the Estimote SDK's GATT link (no Bluetooth radio here): it connects to a
// BlueRockDevice stand-in when that is in range, else fails after the connection timeout, and
// answers on the main looper as the Bluetooth stack does.
package com.estimote.sdk.connection.internal.bluerock;

import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BlueRock {

    public interface ConnectionCallback {
        void onConnected(List<BluetoothGattService> services);

        void onConnectionError(GattError error, String message);

        void onDisconnected();
    }

    public interface RssiCallback {
        void onSuccess(int rssi);

        void onFailure();
    }

    private final BlueRockDevice device;
    private final ConnectionCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int timeoutSec = 30;
    private boolean connected;

    public BlueRock(Context context, BlueRockDevice device, ConnectionCallback callback) {
        this.device = device;
        this.callback = callback;
    }

    public BlueRockDevice getDevice() {
        return device;
    }

    public void setConnectionTimeoutSec(int timeoutSec) {
        this.timeoutSec = timeoutSec;
    }

    public void connect() {
        if (!device.inRange) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.onConnectionError(GattError.CONNECTION_TIMEOUT, "Connection timed out");
                }
            }, timeoutSec * 1000L);
            return;
        }
        device.link = this;
        connected = true;
        discoverServices();
    }

    /** Discovers the services again, as after clearing the GATT cache. */
    public void refresh() {
        discoverServices();
    }

    private void discoverServices() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    callback.onConnected(new ArrayList<>(device.services));
                }
            }
        });
    }

    public void close() {
        connected = false;
        if (device.link == this) {
            device.link = null;
        }
        handler.removeCallbacksAndMessages(null);
    }

    public boolean isConnected() {
        return connected;
    }

    public void readRemoteRssi(final RssiCallback rssiCallback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connected && device.answering) {
                    rssiCallback.onSuccess(device.rssi);
                } else if (!connected) {
                    rssiCallback.onFailure();
                }
            }
        });
    }

    void linkLost() {
        connected = false;
        callback.onDisconnected();
    }
}
