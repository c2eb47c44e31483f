package garbedor.myeongseomarket.providers;

import android.content.Context;
import android.content.Intent;

/**
 * Sets the app icon's badge count through the home launcher's badge-count broadcast. A provider
 * without a launcher package stands for a launcher that takes no badge.
 */
public class BadgeProvider {
    static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    private final Context context;
    private final String launcherPackage;

    BadgeProvider(Context context, String launcherPackage) {
        this.context = context;
        this.launcherPackage = launcherPackage;
    }

    /**
     * Throws UnsupportedOperationException when the launcher takes no badge.
     */
    public void setBadge(int count) {
        // This check comes before any intent is built, so a launcher without badge support never
        // receives a broadcast.
        if (launcherPackage == null) {
            throw new UnsupportedOperationException();
        }
        // The launcher identifies the icon by this app's package and the class name of its launch
        // activity. Both are sent below.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
        // setPackage limits delivery to the chosen launcher instead of every receiver of the
        // action.
        intent.setPackage(launcherPackage);
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
        context.sendBroadcast(intent);
    }
}
