// Stand-in for the Estimote SDK's custom read handler: a setting read some other way than one property.
package com.estimote.sdk.connection.internal.protocols;

import com.estimote.sdk.connection.internal.DeviceConnectionInternal;
import com.estimote.sdk.connection.settings.SettingCallback;

public interface CustomReadHandler<T> {
    void read(DeviceConnectionInternal connection, PropertyDescriptor<T> descriptor, SettingCallback<T> callback);
}
