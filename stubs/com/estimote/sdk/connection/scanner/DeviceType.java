// Stand-in for the Estimote SDK's device kinds.
package com.estimote.sdk.connection.scanner;

public enum DeviceType {
    PROXIMITY_BEACON,
    LOCATION_BEACON
}
