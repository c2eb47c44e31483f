// Stand-in for the Estimote SDK's AggregatedSettingCallback: passes each answer to every registered callback.
package com.estimote.sdk.connection.internal;

import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.settings.SettingCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AggregatedSettingCallback<T> implements SettingCallback<T> {
    private final List<SettingCallback<T>> callbacks = new CopyOnWriteArrayList<>();

    public void registerCallback(SettingCallback<T> callback) {
        callbacks.add(callback);
    }

    public void unregisterCallback(SettingCallback<T> callback) {
        callbacks.remove(callback);
    }

    public boolean isEmpty() {
        return callbacks.isEmpty();
    }

    @Override
    public void onSuccess(T value) {
        for (SettingCallback<T> callback : callbacks) {
            callback.onSuccess(value);
        }
    }

    @Override
    public void onFailure(DeviceConnectionException exception) {
        for (SettingCallback<T> callback : callbacks) {
            callback.onFailure(exception);
        }
    }
}
