// Stand-in for the Estimote SDK's property descriptor: how one setting is kept on the device.
package com.estimote.sdk.connection.internal.protocols;

import com.estimote.sdk.connection.internal.SettingId;
import com.estimote.sdk.connection.settings.Version;

public class PropertyDescriptor<T> {

    /** Turns a setting's value into the property's bytes and back. */
    public interface Converter<T> {
        T fromBytes(byte[] data);

        /** previous is the property's current bytes when the descriptor requires them, else null. */
        byte[] toBytes(byte[] previous, T value);

        boolean isValid(T value);
    }

    public final SettingId<T> id;
    public final PropertyId propertyId;
    public final Version availableFrom;
    public final Converter<T> converter;
    public final boolean requiresPreviousValue;
    public final CustomReadHandler<T> customReadHandler;
    public final CustomWriteHandler<T> customWriteHandler;

    public PropertyDescriptor(SettingId<T> id, PropertyId propertyId, Version availableFrom, Converter<T> converter,
                              boolean requiresPreviousValue, CustomReadHandler<T> customReadHandler,
                              CustomWriteHandler<T> customWriteHandler) {
        this.id = id;
        this.propertyId = propertyId;
        this.availableFrom = availableFrom;
        this.converter = converter;
        this.requiresPreviousValue = requiresPreviousValue;
        this.customReadHandler = customReadHandler;
        this.customWriteHandler = customWriteHandler;
    }
}
