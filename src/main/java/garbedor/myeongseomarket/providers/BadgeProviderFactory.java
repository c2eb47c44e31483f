/*
 * Resolves the default home activity, then asks the package manager whether that launcher's
 * package has a receiver for the badge-count broadcast. A launcher with such a receiver gets a
 * provider bound to its package. Every other outcome (no resolved home activity, no activity info,
 * or no receiver) gets a provider with a null package, whose setBadge throws.
 */
package garbedor.myeongseomarket.providers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

/**
 * Picks the badge provider of the current home launcher.
 */
public class BadgeProviderFactory {
    private final Context context;

    public BadgeProviderFactory(Context context) {
        this.context = context;
    }

    /**
     * The launcher's provider when it takes the badge-count broadcast, else one that throws
     * UnsupportedOperationException.
     */
    public BadgeProvider getBadgeProvider() {
        PackageManager packageManager = context.getPackageManager();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, and
        // resolveActivity may return null, hence the null checks below.
        ResolveInfo launcher = packageManager.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        if (launcher != null && launcher.activityInfo != null) {
            String launcherPackage = launcher.activityInfo.packageName;
            Intent badge = new Intent(BadgeProvider.ACTION_BADGE_COUNT_UPDATE).setPackage(launcherPackage);
            // setPackage narrows the query to the launcher's own receivers, so an empty list means
            // this launcher declares none for the action.
            if (!packageManager.queryBroadcastReceivers(badge, 0).isEmpty()) {
                return new BadgeProvider(context, launcherPackage);
            }
        }
        return new BadgeProvider(context, null);
    }
}
