// Stand-in for the Estimote SDK's custom write handler: a setting written some other way than one property.
package com.estimote.sdk.connection.internal.protocols;

import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.internal.DeviceConnectionInternal;

public interface CustomWriteHandler<T> {

    interface CustomWriteHandlerCallback {
        void onSuccess();

        void onFailure(DeviceConnectionException exception);
    }

    void write(DeviceConnectionInternal connection, PropertyDescriptor<T> descriptor, T value,
               CustomWriteHandlerCallback callback);
}
