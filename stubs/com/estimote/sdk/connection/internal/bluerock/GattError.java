// Plain stand-in for the Estimote SDK's GATT error kinds (no Bluetooth radio here).
package com.estimote.sdk.connection.internal.bluerock;

public enum GattError {
    CONNECTION_TIMEOUT
}
