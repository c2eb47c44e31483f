/*
 * Checks how the app handles a push message: the notification built from the message data, the
 * style chosen by whether an image URL is present, and the launcher badge count. The count is kept
 * in shared preferences and broadcast only when a home launcher receives the badge broadcast.
 * receive builds a message, passes it to a newly created MyFirebaseMessagingService, and returns
 * the notification posted under id 0.
 */
package garbedor.myeongseomarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    private static final String BADGE_ACTION = "android.intent.action.BADGE_COUNT_UPDATE";
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Starting the server sets Market.url, from which the image test builds its URL.
        Market.server();
        app = RuntimeEnvironment.getApplication();
    }

    private Notification receive(String imgurl) {
        Map<String, String> data = new HashMap<>();
        // The service turns title, body and url into the notification's title, its text and the
        // LINK extra of its intent; imgurl is added only when one is given.
        data.put("title", "세일");
        data.put("body", "오늘만 할인");
        data.put("url", "sale.php");
        if (imgurl != null) {
            data.put("imgurl", imgurl);
        }
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(0);
    }

    private int savedBadge() {
        SharedPreferences pref = app.getSharedPreferences("badgeNum", Context.MODE_PRIVATE);
        // -1 means no count has been saved.
        return pref.getInt("badgeNum", -1);
    }

    /** A home launcher that takes the badge-count broadcast. */
    private void badgeLauncher() {
        // Registers a home activity and a receiver for the badge action in one package, so the app
        // finds a home launcher that takes the broadcast.
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName home = new ComponentName("some.launcher", "some.launcher.Home");
        packages.addActivityIfNotPresent(home);
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
        homeFilter.addCategory(Intent.CATEGORY_HOME);
        homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(home, homeFilter);
        ComponentName receiver = new ComponentName("some.launcher", "some.launcher.BadgeReceiver");
        packages.addReceiverIfNotPresent(receiver);
        packages.addIntentFilterForReceiver(receiver, new IntentFilter(BADGE_ACTION));
    }

    private int lastBroadcastBadge() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast must be a badge update naming IntroActivity as the class; fails with
        // an index error if nothing was broadcast.
        Intent last = sent.get(sent.size() - 1);
        assertEquals(BADGE_ACTION, last.getAction());
        assertEquals(IntroActivity.class.getName(), last.getStringExtra("badge_count_class_name"));
        return last.getIntExtra("badge_count", -1);
    }

    @Test
    public void pushMessageShowsNotificationThatOpensItsLink() {
        Notification notification = receive(null);
        assertEquals("세일", shadowOf(notification).getContentTitle());
        assertEquals("오늘만 할인", shadowOf(notification).getContentText());
        // Without imgurl the notification uses the big-text style.
        assertEquals(Notification.BigTextStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(IntroActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("sale.php", open.getStringExtra("LINK"));
    }

    @Test
    public void pushMessageWithImageUsesPictureStyle() {
        Notification notification = receive(Market.url() + "missing.png");
        // Once imgurl is present, the test expects the picture style.
        assertEquals(Notification.BigPictureStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
    }

    @Test
    public void badgeCountRisesOnSupportedLauncherAndLaunchClearsIt() {
        badgeLauncher();
        receive(null);
        // Each message raises the count by one, 1 then 2, and the last value is saved.
        assertEquals(1, lastBroadcastBadge());
        receive(null);
        assertEquals(2, lastBroadcastBadge());
        assertEquals(2, savedBadge());

        // Launching IntroActivity broadcasts 0 and resets the saved count.
        Robolectric.buildActivity(IntroActivity.class).setup();
        assertEquals(0, lastBroadcastBadge());
        assertEquals(0, savedBadge());
    }

    @Test
    public void badgeCountStaysOnUnsupportedLauncher() {
        // With no launcher to take the broadcast, nothing is saved (still -1) and nothing is
        // broadcast.
        receive(null);
        receive(null);
        assertEquals(-1, savedBadge());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }
}
