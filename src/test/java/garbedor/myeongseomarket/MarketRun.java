/*
 * Drives one launch of IntroActivity end to end and prints what it observes instead of asserting:
 * the URL the web view shows, whether the number was registered and its push state, any open
 * dialog, and each notification together with the link it opens.
 */
package garbedor.myeongseomarket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;

import java.time.Duration;
import java.util.UUID;

import market.MarketServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start under Robolectric, its host here (left out of the test run):
 * mvn -q test -Dtest=MarketRun [-Dlink=PAGE]. It starts the market server replacement, points the
 * app at it, launches IntroActivity with a phone number and the market's beacon near, lets it run
 * and prints what the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public class MarketRun {

    @Test
    public void run() throws Exception {
        MarketServer server = Market.server();
        System.out.println("Market server: " + Market.url());
        Market.phone("+821012345678");
        // Same region as in the beacon tests; -70 is strong enough to trigger a notice request.
        BeaconManager.setBeaconsInRange(new Beacon(UUID.fromString("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0"), 1, 1, -70));

        Intent intent = new Intent();
        // When the link property is non-empty it becomes the LINK extra, the same extra a push
        // notification passes.
        String link = System.getProperty("link", "");
        if (!link.isEmpty()) {
            intent.putExtra("LINK", link);
        }
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class, intent).setup().get();
        // Three rounds of one second of looper time plus half a second of real time let ranging
        // and server replies arrive; the idle afterwards runs what they posted.
        for (int second = 0; second < 3; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(500);
        }
        shadowOf(Looper.getMainLooper()).idle();

        WebView webview = activity.findViewById(R.id.webview);
        System.out.println("Web view shows: " + shadowOf(webview).getLastLoadedUrl());
        // The server keys the user by the national form of "+821012345678".
        MarketServer.User user = server.user("01012345678");
        System.out.println("Registered with the market: " + (user == null ? "no" : "01012345678, push " + user.use));
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("Dialog: " + (dialog != null && dialog.isShowing() ? shadowOf(dialog).getTitle() : "none"));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification shown : manager.getActiveNotifications()) {
            Notification notification = shown.getNotification();
            // Each notification's pending intent is opened up to print the LINK it would pass to
            // the activity.
            System.out.println("Notification: " + shadowOf(notification).getContentTitle() + " - "
                    + shadowOf(notification).getContentText() + " (opens "
                    + shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("LINK") + ")");
        }
        // Empties the beacon range so later tests in the JVM start without beacons.
        BeaconManager.setBeaconsInRange();
    }
}
