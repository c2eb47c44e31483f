/*
 * Sets the launcher icon badge to a count, using whatever provider BadgeProviderFactory picks for
 * the context; removeBadge clears it by sending zero.
 */
package garbedor.myeongseomarket;

import android.content.Context;

import garbedor.myeongseomarket.providers.BadgeProvider;
import garbedor.myeongseomarket.providers.BadgeProviderFactory;

public class Badges {
    static void setBadge(Context context, int newcount) throws BadgesNotSupportedException {
        if (context == null) throw new BadgesNotSupportedException();

        BadgeProviderFactory badgeProviderFactory = new BadgeProviderFactory(context);
        BadgeProvider badgeProvider = badgeProviderFactory.getBadgeProvider();

        // A null context or a provider throwing UnsupportedOperationException both come back to
        // the caller as BadgesNotSupportedException.
        try {
            badgeProvider.setBadge(newcount);
        } catch (UnsupportedOperationException e) {
            throw new BadgesNotSupportedException();
        }
    }

    public static void removeBadge(Context context) throws BadgesNotSupportedException {
        setBadge(context, 0);
    }
}
