// Plain stand-in for Estimote's requirements check: the stand-in scanner needs no Bluetooth or
// location permission, so every requirement is met.
package com.estimote.sdk;

import android.app.Activity;

public class SystemRequirementsChecker {
    /**
     * Always true in this stub; the SDK checks Bluetooth and permissions, shows dialogs, and can
     * return false.
     */
    public static boolean checkWithDefaultDialogs(Activity activity) {
        return true;
    }
}
