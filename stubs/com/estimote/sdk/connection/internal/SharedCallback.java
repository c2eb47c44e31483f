// Stand-in for the Estimote SDK's SharedCallback: one answer to the outer callback once every
// callback created from it has answered (a failure if any of them failed).
package com.estimote.sdk.connection.internal;

import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.settings.SettingCallback;

public class SharedCallback {
    private final SettingCallback outer;
    private int created;
    private int answered;
    private DeviceConnectionException firstFailure;
    private boolean done;

    public SharedCallback(SettingCallback outer) {
        this.outer = outer;
    }

    public SettingCallback createCallback() {
        return createCallback(null);
    }

    public SettingCallback createCallback(final SettingCallback inner) {
        created++;
        return new SettingCallback<Object>() {
            @Override
            @SuppressWarnings("unchecked")
            public void onSuccess(Object value) {
                if (inner != null) {
                    inner.onSuccess(value);
                }
                answer(null);
            }

            @Override
            public void onFailure(DeviceConnectionException exception) {
                if (inner != null) {
                    inner.onFailure(exception);
                }
                answer(exception);
            }
        };
    }

    @SuppressWarnings("unchecked")
    private synchronized void answer(DeviceConnectionException failure) {
        if (firstFailure == null) {
            firstFailure = failure;
        }
        if (++answered < created || done) {
            return;
        }
        done = true;
        if (firstFailure != null) {
            outer.onFailure(firstFailure);
        } else {
            outer.onSuccess(null);
        }
    }
}
