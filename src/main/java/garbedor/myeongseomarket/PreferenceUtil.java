package garbedor.myeongseomarket;

import android.content.Context;

/**
 * The push registration id and the app version it was stored on, kept in the default shared
 * preferences.
 */
public class PreferenceUtil extends BasePreferenceUtil {
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * Only instance() builds one, and each call makes a new wrapper rather than returning a cached
     * one.
     */
    private PreferenceUtil(Context context) {
        super(context);
    }

    public static PreferenceUtil instance(Context context) {
        return new PreferenceUtil(context);
    }

    /**
     * Returns null when no id is stored.
     */
    public String regId() {
        return get(PROPERTY_REG_ID);
    }

    public void putRegId(String regId) {
        put(PROPERTY_REG_ID, regId);
    }

    /**
     * Returns Integer.MIN_VALUE when no version is stored.
     */
    public int appVersion() {
        // Integer.MIN_VALUE marks a version that was never stored, so an unset value reads as a
        // number that differs from any stored version.
        return get(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
    }

    public void putAppVersion(int appVersion) {
        put(PROPERTY_APP_VERSION, appVersion);
    }
}
