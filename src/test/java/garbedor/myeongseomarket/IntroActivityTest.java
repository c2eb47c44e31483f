/*
 * Exercises IntroActivity under Robolectric against the shared market server from Market. It
 * covers launch and push-token registration, link routing by scheme, the settings page and its
 * toggles, the page's JavaScript bridge, beacon notices, dialogs raised by the web view, back-key
 * handling and teardown. Each test first calls launch, which stores the controller, activity and
 * web view in fields that client, chrome, toggle and bridge then read. Background work is awaited
 * with Market.waitFor, which idles the main looper while it polls. The @Before step saves the
 * market beacon's notice and @After restores it and empties the beacon range, so edits made by one
 * test do not reach the next.
 */
package garbedor.myeongseomarket;

import static garbedor.myeongseomarket.Market.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ToggleButton;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import market.MarketServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    /**
     * Region UUID carried by every beacon that beaconAt puts in range.
     */
    private static final UUID MARKET_REGION = UUID.fromString("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0");
    /**
     * Key under which the server keeps the notice that these tests read, replace or remove.
     */
    private static final String BEACON_UUID = "QWER01-234567-89-AZSX-DCFV";
    private MarketServer server;
    /**
     * The notice for BEACON_UUID as it stood before the test, kept so restoreNotice can put it
     * back.
     */
    private JsonObject notice;
    /**
     * Each launch overwrites this field and the two after it, so the helpers always act on the
     * newest activity.
     */
    private ActivityController<IntroActivity> controller;
    private IntroActivity activity;
    private WebView webview;

    @Before
    public void startServer() throws Exception {
        // Market.server starts the server only on its first call in the JVM, so tests share one
        // server and the users it has registered; each test therefore uses its own phone number.
        server = Market.server();
        notice = server.notices.get(BEACON_UUID);
    }

    @After
    public void restoreNotice() {
        // With no arguments the range becomes empty, clearing beacons set by the test.
        BeaconManager.setBeaconsInRange();
        server.notices.put(BEACON_UUID, notice);
    }

    private IntroActivity launch(Intent intent) {
        // setup drives the activity through create, start and resume, so on return the web view
        // already has its clients, its bridge and its first URL.
        controller = Robolectric.buildActivity(IntroActivity.class, intent).setup();
        activity = controller.get();
        webview = activity.findViewById(R.id.webview);
        return activity;
    }

    private IntroActivity launch() {
        return launch(null);
    }

    private WebViewClient client() {
        // The client the activity installed; tests call its callbacks directly instead of loading
        // pages.
        return shadowOf(webview).getWebViewClient();
    }

    private WebChromeClient chrome() {
        return shadowOf(webview).getWebChromeClient();
    }

    private ToggleButton toggle(int id) {
        return activity.findViewById(id);
    }

    /** Calls the page's bridge as the web view does, on a thread of its own, then runs what it posted. */
    private Object bridge(String method, String... args) throws Exception {
        // "HybridApp" is the name under which the activity exposed its bridge to page scripts.
        Object bridge = shadowOf(webview).getJavascriptInterface("HybridApp");
        // Bridge methods take either no argument or one String, so the parameter types are chosen
        // by argument count; bridge("vibrSwitch", "S") looks up vibrSwitch(String).
        Method call = bridge.getClass().getMethod(method, args.length == 0 ? new Class<?>[0] : new Class<?>[]{String.class});
        call.setAccessible(true);
        // The call runs on a thread of its own, as the web view calls bridge methods, so anything
        // it posts stays queued until the idle below runs it; task.get rethrows a failure wrapped
        // in ExecutionException.
        FutureTask<Object> task = new FutureTask<>(() -> call.invoke(bridge, (Object[]) args));
        new Thread(task).start();
        Object result = task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void launchShowsMarketAndRegistersTokenOncePerVersion() throws Exception {
        // The server keys the user by the national form, so "+821011110001" is looked up as
        // "01011110001".
        Market.phone("+821011110001");
        launch();
        assertEquals(Market.url(), shadowOf(webview).getLastLoadedUrl());
        waitFor(() -> server.user("01011110001") != null);
        MarketServer.User user = server.user("01011110001");
        // The stored pushId must be the token Firebase reports.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), user.pushId);

        // A second launch must not register again: the sleep gives a stray registration time to
        // arrive, and assertSame shows the user record was not replaced.
        launch();
        Thread.sleep(300);
        assertSame(user, server.user("01011110001"));
    }

    @Test
    public void launchWithLinkShowsThatPage() {
        launch(new Intent().putExtra("LINK", "item.php?no=7"));
        // The LINK extra is appended to the market URL, so "item.php?no=7" loads Market.url() +
        // "item.php?no=7".
        assertEquals(Market.url() + "item.php?no=7", shadowOf(webview).getLastLoadedUrl());
    }

    @Test
    public void linksLeaveTheWebViewByScheme() {
        launch();
        // A true result means the activity handled the URL itself; tel: becomes ACTION_DIAL with
        // the same data.
        assertTrue(client().shouldOverrideUrlLoading(webview, "tel:0212345678"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0212345678", dial.getDataString());

        assertTrue(client().shouldOverrideUrlLoading(webview, "market://details?id=some.app"));
        assertEquals("market://details?id=some.app", shadowOf(activity).getNextStartedActivity().getDataString());

        // For ispmobile: the client returns false, yet it shows one toast and opens the store page
        // for the payment app; kftc-bankpay below does the same with its own store page.
        assertFalse(client().shouldOverrideUrlLoading(webview, "ispmobile://pay"));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("https://play.google.com/store/apps/details?id=kvp.jjy.MispAndroid320",
                shadowOf(activity).getNextStartedActivity().getDataString());

        assertFalse(client().shouldOverrideUrlLoading(webview, "kftc-bankpay://pay"));
        assertEquals("https://play.google.com/store/apps/details?id=com.kftc.bankpay.android",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // A page of the market itself stays in the web view and starts no activity.
        assertFalse(client().shouldOverrideUrlLoading(webview, Market.url() + "item.php"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void settingsPageShowsPushStateAndTogglesIt() throws Exception {
        Market.phone("+821011110002");
        launch();
        waitFor(() -> server.user("01011110002") != null);
        // The settings page is not loaded in the web view: the client returns true and shows the
        // settings layout in place of the web layout.
        assertTrue(client().shouldOverrideUrlLoading(webview, Market.url() + "shop_search_list.php"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.includeLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.webview_Xml).getVisibility());
        // Toggle states arrive from the server asynchronously; a newly registered user has push,
        // sound and vibration all on.
        waitFor(() -> toggle(R.id.tb_push).isChecked());
        assertTrue(toggle(R.id.tb_sound).isChecked());
        assertTrue(toggle(R.id.tb_vibration).isChecked());

        // Clicking push sends the change. The server's use field turns "N", the progress dialog
        // closes, and the absence of a toast shows that no error was reported.
        toggle(R.id.tb_push).performClick();
        waitFor(() -> "N".equals(server.user("01011110002").use));
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, ShadowToast.shownToastCount());

        // With back history available, two back presses leave settings and show the web layout
        // again.
        shadowOf(webview).setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, activity.findViewById(R.id.includeLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webview_Xml).getVisibility());
    }

    @Test
    public void settingsPageWithTheServerDownClosesItsProgress() throws Exception {
        launch();
        // Market.down stops the server during the step and restarts it on the same port; the
        // progress dialog opened for the settings request must still close when that request
        // fails.
        Market.down(() -> {
            client().shouldOverrideUrlLoading(webview, Market.url() + "shop_search_list.php");
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            return null;
        });
    }

    @Test
    public void shortOrMissingPhoneNumberStillRegisters() throws Exception {
        // A number without the +82 prefix gains a leading 0: "12345678" is looked up as
        // "012345678".
        Market.phone("12345678");
        launch();
        waitFor(() -> server.user("012345678") != null);

        // Clearing the stored registration id makes the next launch register again. With no phone
        // number the user is keyed by "", and the wait compares against before, so it also holds
        // if an earlier test already left a user under "".
        MarketServer.User before = server.user("");
        PreferenceUtil.instance(RuntimeEnvironment.getApplication()).putRegId("");
        Market.phone(null);
        launch();
        waitFor(() -> server.user("") != before);
    }

    @Test
    public void settingsPageOfUnknownOrOddStateTurnsAllOffOrWarns() throws Exception {
        Market.phone("+821011110003");
        launch();
        waitFor(() -> server.user("01011110003") != null);
        // Editing the server's record directly makes the next settings load see push as off.
        server.user("01011110003").use = "N";
        // Sound is turned on first, so the wait below proves that the load turned it off.
        toggle(R.id.tb_sound).setChecked(true);
        client().shouldOverrideUrlLoading(webview, Market.url() + "shop_search_list.php");
        waitFor(() -> !toggle(R.id.tb_sound).isChecked());
        assertFalse(toggle(R.id.tb_push).isChecked());
        assertEquals("N", bridge("almGet"));

        // An unrecognised use value is reported with a single toast.
        server.user("01011110003").use = "?";
        client().shouldOverrideUrlLoading(webview, Market.url() + "shop_search_list.php");
        waitFor(() -> ShadowToast.shownToastCount() == 1);
    }

    @Test
    public void toggleOfUnknownUserIsReportedAsError() throws Exception {
        Market.phone("+821011110004");
        // A registration id and app version are stored before launch; the test expects a
        // push-toggle click for this number to end in one error toast.
        PreferenceUtil.instance(RuntimeEnvironment.getApplication()).putRegId("registered before");
        PreferenceUtil.instance(RuntimeEnvironment.getApplication()).putAppVersion(1);
        launch();
        toggle(R.id.tb_push).performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 1);
    }

    @Test
    public void bridgeKeepsSoundAndVibrationModes() throws Exception {
        launch();
        // The listener records which thread changes the sound toggle. vibrSwitch runs on a bridge
        // thread, yet the single entry must be the main looper's thread.
        List<Thread> setOn = new CopyOnWriteArrayList<>();
        toggle(R.id.tb_sound).setOnCheckedChangeListener((button, checked) -> setOn.add(Thread.currentThread()));
        // "A" is the mode before any switch, with sound and vibration both on.
        assertEquals("A", bridge("vibrGet"));
        bridge("vibrSwitch", "S");
        assertEquals(Collections.singletonList(Looper.getMainLooper().getThread()), setOn);
        // "S" leaves only sound on and "V" only vibration, and vibrGet echoes the mode back.
        assertTrue(toggle(R.id.tb_sound).isChecked());
        assertFalse(toggle(R.id.tb_vibration).isChecked());
        assertEquals("S", bridge("vibrGet"));
        bridge("vibrSwitch", "V");
        assertFalse(toggle(R.id.tb_sound).isChecked());
        assertTrue(toggle(R.id.tb_vibration).isChecked());
        assertEquals("V", bridge("vibrGet"));

        // A fresh launch reads the saved mode: after "V" the statics hold "0" for sound and "1"
        // for vibration.
        launch();
        assertEquals("0", IntroActivity.i_sound);
        assertEquals("1", IntroActivity.i_vibrate);
        bridge("vibrSwitch", "A");
        assertEquals("A", bridge("vibrGet"));
        assertTrue(toggle(R.id.tb_sound).isChecked() && toggle(R.id.tb_vibration).isChecked());
    }

    @Test
    public void bridgeSetsPushAndOpensSmsAndBrowser() throws Exception {
        launch();
        // almSet stores the push state that almGet returns; setting "N" also unchecks the push
        // toggle that was just turned on.
        bridge("almSet", "Y");
        assertEquals("Y", bridge("almGet"));
        toggle(R.id.tb_push).setChecked(true);
        bridge("almSet", "N");
        assertEquals("N", bridge("almGet"));
        assertFalse(toggle(R.id.tb_push).isChecked());

        bridge("sendSms", "hello");
        // A second idle runs what the bridge's own posted work queued in turn, after which the SMS
        // intent carries the text in sms_body.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello", shadowOf(activity).getNextStartedActivity().getStringExtra("sms_body"));
        bridge("toBrowser", "https://example.org/");
        assertEquals("https://example.org/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    private int noticeRequests() {
        // Number of requests the server has received for beacon notices.
        return server.requests("lib/beacon.php");
    }

    /**
     * Puts one market beacon in range at the given signal strength and advances looper time two
     * seconds so ranging delivers it. At -80 or stronger the helper waits for a new notice
     * request; weaker readings such as -85 are expected to send none, so it does not wait for
     * them.
     */
    private void beaconAt(int rssi) throws Exception {
        int before = noticeRequests();
        BeaconManager.setBeaconsInRange(new Beacon(MARKET_REGION, 1, 1, rssi));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        if (rssi >= -80) {
            waitFor(() -> noticeRequests() > before);
        }
    }

    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void nearBeaconShowsTheMarketNoticeOncePerUniq() throws Exception {
        launch();
        // A beacon of another region is ranged first and the count is taken afterwards, so nothing
        // it triggers is counted.
        BeaconManager.setBeaconsInRange(new Beacon(UUID.randomUUID(), 1, 1, -50));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        int before = noticeRequests();
        // At -70 exactly one notice request goes out and one notification appears.
        beaconAt(-70);
        assertEquals(before + 1, noticeRequests());
        waitFor(() -> notifications().getActiveNotifications().length == 1);
        assertEquals("명서시장 소식", shadowOf(notifications().getActiveNotifications()[0].getNotification()).getContentTitle());
        notifications().cancelAll();

        // Dropping to -85 and returning at -75 asks the server again (before + 2), but the same
        // notice is not shown a second time; the sleep gives a late notification time to appear.
        beaconAt(-85);
        beaconAt(-75);
        assertEquals(before + 2, noticeRequests());
        Thread.sleep(500);
        assertEquals(0, notifications().getActiveNotifications().length);
    }

    @Test
    public void unknownBeaconNoticeIsLoggedAndNotShown() throws Exception {
        server.notices.remove(BEACON_UUID);
        launch();
        beaconAt(-70);
        // With the notice removed, the app logs under the tag "JSON Parser" and shows no
        // notification.
        waitFor(() -> !ShadowLog.getLogsForTag("JSON Parser").isEmpty());
        assertEquals(0, notifications().getActiveNotifications().length);
    }

    @Test
    public void repeatedNoticeIsShownEachTime() throws Exception {
        // Reparsing the text gives a separate copy, so adding repeat "Y" leaves the saved notice
        // untouched for restoreNotice.
        JsonObject repeated = new JsonParser().parse(notice.toString()).getAsJsonObject();
        repeated.addProperty("repeat", "Y");
        server.notices.put(BEACON_UUID, repeated);
        launch();
        beaconAt(-70);
        waitFor(() -> notifications().getActiveNotifications().length == 1);
        notifications().cancelAll();
        // Leaving at -90 and returning at -60 shows the notice again.
        beaconAt(-90);
        beaconAt(-60);
        waitFor(() -> notifications().getActiveNotifications().length == 1);
    }

    @Test
    public void sslErrorIsCancelledEvenWhenConfirmed() {
        launch();
        final List<String> answers = new CopyOnWriteArrayList<>();
        // Records each answer the client gives to the SSL error.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        SslCertificate certificate = new SslCertificate("market", "issuer", "2020-01-01", "2030-01-01");
        client().onReceivedSslError(webview, handler, new SslError(SslError.SSL_UNTRUSTED, certificate, Market.url()));
        // The user confirms the dialog, yet the only answer recorded is cancel.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("cancel"), answers);
    }

    @Test
    public void jsAlertWindowOpenAndFileChooserAreAnswered() throws Exception {
        launch();
        final boolean[] confirmed = {false};
        // The receiver sets the flag when the result is confirmed.
        JsResult result = new JsResult(r -> confirmed[0] = true) {
        };
        // onJsAlert returns true and shows its own dialog with the page's message; pressing OK
        // confirms the result.
        assertTrue(chrome().onJsAlert(webview, Market.url(), "saved", result));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("saved", shadowOf(alert).getMessage());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirmed[0]);

        // The message carries a WebViewTransport, and handling onCreateWindow puts a new web view
        // into it.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        WebView.WebViewTransport transport = webview.new WebViewTransport();
        message.obj = transport;
        assertTrue(chrome().onCreateWindow(webview, false, true, message));
        assertNotNull(transport.getWebView());

        final Uri[] chosen = {null};
        ValueCallback<Uri> upload = uri -> chosen[0] = uri;
        // openFileChooser is reached by reflection on the client's class; the chooser it starts
        // returns its Uri to the callback through the activity result.
        chrome().getClass().getMethod("openFileChooser", ValueCallback.class, String.class, String.class)
                .invoke(chrome(), upload, "image/*", "");
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri photo = Uri.parse("content://media/photo/1");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(photo, chosen[0]);
    }

    @Test
    public void secondBackAsksWhetherToExit() {
        launch();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press returns false and shows no dialog; the second shows the exit
        // question.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertNull(ShadowDialog.getLatestDialog());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        Dialog question = ShadowDialog.getLatestDialog();
        assertTrue(question.isShowing());
        // No closes the question without finishing; after a third press, Yes finishes the
        // activity.
        question.findViewById(R.id.dialog_bt_no).performClick();
        assertFalse(question.isShowing());
        assertFalse(activity.isFinishing());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        question.findViewById(R.id.dialog_bt_yes).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void destroyReleasesTheViews() {
        launch();
        // After destroy the web view has been destroyed and the content view holds no children.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(webview).wasDestroyCalled());
        assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }
}
