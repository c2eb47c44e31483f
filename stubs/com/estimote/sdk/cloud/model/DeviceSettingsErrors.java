// Stand-in for the Estimote SDK's 400 answer: each rejected setting with the cloud's reason.
package com.estimote.sdk.cloud.model;

import java.util.Map;

public class DeviceSettingsErrors {
    public Map<String, String> errors;

    @Override
    public String toString() {
        return String.valueOf(errors);
    }
}
