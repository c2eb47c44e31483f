/*
 * Hosts the market's mobile site in a WebView and adds native features around it: push
 * registration, beacon-triggered notifications, an in-page settings panel, and handing payment and
 * app links to other apps. onCreate wires everything in order. It seeds and loads the local
 * settings row, subscribes to the push topic, and stores and posts a new token. It then configures
 * the WebView, its two clients and the JavaScript bridge, connects the beacon manager, and loads
 * either the base URL or the base URL plus a LINK extra. The static i_sound and i_vibrate strings
 * and the pushcheck flag hold settings state shared by the database helpers, the bridge methods
 * and jsonParserUse. Notices built by showNotificationBeacon reopen this activity with a LINK
 * extra, which onCreate turns into the page to load.
 */
package garbedor.myeongseomarket;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;
import com.estimote.sdk.SystemRequirementsChecker;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class IntroActivity extends Activity {
    public static final String TAG = IntroActivity.class.getSimpleName();
    private static final String SENDER_ID = "YOUR_SENDER_ID";
    /**
     * Base URL for every page and endpoint, taken from the market.url system property when set and
     * from the default otherwise. Paths such as lib/beacon.php are appended directly, so the value
     * has to end with a slash for those requests to resolve.
     */
    private static final String garbedorURL = System.getProperty("market.url", "https://market.example/m/");
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Push token read in onCreate and sent by PutUserTask as both deviceID and pushID;
     * FirebaseInstanceId.getToken can return null when no token is ready yet.
     */
    private static String _regId;
    WebView webview;
    private int[] keyid;
    /**
     * True for a short window after a key press handled in onKeyDown; a back press inside the
     * window opens the exit dialog. mHandler clears it when the delayed message 0 arrives.
     */
    private boolean mFlag = false;
    private Handler mHandler;
    /**
     * Created when the activity is constructed on the UI thread, so runnables posted from the
     * JavaScript bridge run on the UI thread.
     */
    private final Handler handler = new Handler();
    private String[] list = null;
    private String[] list2 = null;

    private Region region4;
    private Region region3;
    private Region region2;
    private Region region1;
    private BeaconManager beaconManager;
    /**
     * Set when the nearest beacon first reaches -80 dBm or stronger and cleared when it drops
     * below that, so one request is sent per approach rather than one per ranging callback.
     */
    private boolean isConnected;

    /**
     * Local store used by the ranging listener: getResult gives the list checked for a notice's
     * uniq value, and insert records that value.
     */
    DBhelper dbHelper = new DBhelper(this, "data.sqlite", null, 1);

    // 구글 플레이 url prefix
    public static final String GOOGLE_PLAY_STORE_PREFIX =
            "market://details?id=";

    // 인텐트 XML 프로토콜 시작
    public static final String INTENT_PROTOCOL_START = "intent:";

    // 인텐트 XML 프로토콜 인텐트 부분
    public static final String INTENT_PROTOCOL_INTENT = "#Intent;";

    // 인텐트 XML 프로토콜 끝
    public static final String INTENT_PROTOCOL_END = ";end;";

    /**
     * Request code that ties the chooser started by openFileChooser to the matching branch in
     * onActivityResult.
     */
    private static final int FILECHOOSER_RESULTCODE = 1;
    /**
     * Pending WebView upload callback; it is set when the chooser opens and cleared after
     * onActivityResult answers it, so each request gets one answer.
     */
    private ValueCallback<Uri> mUploadMessage;

    private Intent restartServiceIntent;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back with mFlag false sets the flag, schedules its reset after 1000 ms, and goes back
        // one page if history allows. It then returns before the superclass sees the key, so this
        // press does not finish the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!mFlag) {    //mFlag가 false일 때 실행시킴
                mFlag = true;    //이제 mFlag가 true
                mHandler.sendEmptyMessageDelayed(0, 1000);
                if (webview.canGoBack()) {
                    webview.goBack();
                }
                return false;
            } else {
                // mFlag is true, so this is a second back press inside the window: dialog 0, built
                // by onCreateDialog, asks before finishing. Execution then continues into the next
                // block.
                showDialog(0);
            }
        }

        // Reached on a back press while mFlag is true, or on any other key. With history
        // available, back closes the settings panel if it is open (setting_check) and restores the
        // WebView; otherwise it navigates back.
        if (keyCode == KeyEvent.KEYCODE_BACK && webview.canGoBack()) {
            if (setting_check) {
                setting_check = false;
                v_webview.setVisibility(View.VISIBLE);
                v_setting.setVisibility(View.GONE);
            } else {
                webview.goBack();
            }
            return false;
        } else {
            // Reached for non-back keys, or for back when the WebView has no history. A false
            // mFlag starts a two-second window and returns; a true one shows dialog 0 and passes
            // the key to the superclass.
            if (!mFlag) {    //mFlag가 false일 때 실행시킴
                mFlag = true;    //이제 mFlag가 true
                mHandler.sendEmptyMessageDelayed(0, 2000);
                return false;
            } else {
                showDialog(0);
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so a later getIntent returns the new LINK extra; nothing in
        // this method loads that link.
        setIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Intent intent = getIntent();
        String alert_url = intent.getStringExtra("LINK");

        // Creates the settings row if the table is empty and loads i_sound and i_vibrate, which
        // jsonParserUse dereferences when the settings panel is filled.
        dbinitialize();

        // 토픽 구독
        FirebaseMessaging.getInstance().subscribeToTopic("garbedor_news");
        // getToken
        _regId = FirebaseInstanceId.getInstance().getToken();
        // getRegistrationId returns empty when no token is stored or it was stored under another
        // versionCode. Only then is the current token saved and posted, so a launch that finds a
        // stored token from the same version posts nothing.
        if (getRegistrationId().isEmpty()) storeRegistrationId(_regId);

        // web viewActivity 띄우기
        webview = findViewById(R.id.webview);

        //set up webview settings
        WebSettings webSettings = webview.getSettings();
        // JavaScript is needed for the HybridApp bridge and for the page alerts and window.open
        // calls that the chrome client below handles.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true); //Set to true to enable JavaScript to open windows automatically.
        webSettings.setSupportMultipleWindows(true); //Set to true to support the JavaScript window.open() method
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        // Pages are always fetched from the network, never from the WebView cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDatabaseEnabled(true);
        // Together with wide viewport, pages are laid out at their declared viewport width and
        // zoomed out to fit the screen.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        // Pages get no access to local files through file URLs, either directly or from other file
        // pages.
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        // 웹뷰 디버깅 적용
        if( 0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) ) {
            // Remote WebView inspection is turned on only when the manifest marks the build as
            // debuggable.
            WebView.setWebContentsDebuggingEnabled(true);
        }


        // v_webview and v_setting are swapped by shouldOverrideUrlLoading and onKeyDown to show
        // either the page or the native settings panel.
        v_webview = findViewById(R.id.webview_Xml);
        v_setting = findViewById(R.id.includeLayout);
        tb_push = findViewById(R.id.tb_push);
        tb_sound = findViewById(R.id.tb_sound);
        tb_vibration = findViewById(R.id.tb_vibration);
        tb_push.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap posts the phone number to toggle.php; the reply only leads to a toast
                // when its use value is not recognised.
                new ToggleTask().execute();
            }
        });

        // 자바스크립트 브릿지 등록
        webview.addJavascriptInterface(new AndroidBridge(this), "HybridApp");
        webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webview.setScrollbarFadingEnabled(true);
        v_webview.setVisibility(View.VISIBLE);
        webview.setWebChromeClient(new WebChromeClient() {
            // Not an override of a public method; some older platform versions call this
            // three-argument form for file inputs. It keeps the callback and opens a chooser
            // limited to image content, and onActivityResult delivers the choice.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(IntroActivity.this).setTitle(R.string.app_name)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new AlertDialog.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)  {
                Log.d(TAG, "onCreateWindow");
                WebView childWebView = new WebView(getBaseContext());
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(childWebView);
                resultMsg.sendToTarget();
                return true;
            }
        });

        // beacon init
        beaconManager = new BeaconManager(getApplicationContext());
        // Ranging starts only once the beacon service is bound. The callback reads region1 when it
        // runs, and region1 is assigned further down in onCreate.
        beaconManager.connect(new BeaconManager.ServiceReadyCallback() {
            @Override
            public void onServiceReady() {
                beaconManager.startRanging(region1);
            }
        });
        // The listener's fields are reused across callbacks and written from the request threads
        // it starts.
        beaconManager.setRangingListener(new BeaconManager.RangingListener() {
            private String beaconTitle;
            private String beaconContent;
            private String beaconUrl;
            private String beaconImgUrl;
            private String beaconResponse_str;
            private JsonParser jsonParser = new JsonParser();
            private JsonObject beaconResponse_JSON;
            private ArrayList beaconNoticeList;

            @Override
            public void onBeaconsDiscovered(Region region, List<Beacon> list) {
                // Only the first beacon in the list is checked, and its RSSI decides entry and
                // exit against -80 dBm. Example: -75 with isConnected false starts one request; a
                // later -85 clears the flag, so coming back in range triggers another.
                if (!list.isEmpty()) {
                    Beacon nearestBeacon = list.get(0);
                    Log.d("SampleBeacon","Nearest Place:" + nearestBeacon.getRssi());

                    // 앱 실행중 && 비콘 근처
                    if (!isConnected && nearestBeacon.getRssi() >= -80) {
                        isConnected = true;

                        Log.d("Request", "비컨 알림 정보 요청");
                        // OkHttp's execute blocks, so the request runs on a new thread.
                        // showNotificationBeacon is called from this thread too, which keeps its
                        // image download off the UI thread.
                        new Thread(){
                            @Override
                            public void run(){
                                try {
                                    OkHttpClient client = new OkHttpClient();
                                    FormBody body = new FormBody.Builder()
                                            .add("getBeaconUUID", "QWER01-234567-89-AZSX-DCFV")
                                            .add("qaSweDrfG", "isBeacon")
                                            .build();

                                    Request request = new Request.Builder().url(garbedorURL + "lib/beacon.php").post(body).build();


                                    Log.d("Request", "비컨 알림 정보 요청");
                                    Response response = client.newCall(request).execute();
                                    // 응답 코드 200 이 아닌 경우 메시지 출력
                                    if (response.code() != 200) {
                                        Log.e("Request Error", "응답코드 : " + response.code());
                                    }
                                    // 응답 (수신 데이터) 저장
                                    beaconResponse_str = response.body().string();
                                    Log.d("Request", "비컨 알림 정보 수신 : " + beaconResponse_str);

                                    // The reply must be a JSON object with string fields title,
                                    // content, url, imgurl, uniq and repeat. A missing field makes
                                    // get return null and throws NullPointerException, which is
                                    // caught below together with parse errors.
                                    beaconResponse_JSON = jsonParser.parse(beaconResponse_str).getAsJsonObject();

                                    beaconTitle = beaconResponse_JSON.get("title").getAsString();    // 타이틀 저장
                                    beaconContent = beaconResponse_JSON.get("content").getAsString();
                                    beaconUrl = beaconResponse_JSON.get("url").getAsString();
                                    beaconImgUrl = beaconResponse_JSON.get("imgurl").getAsString();
                                    Log.d("Request", "비컨 알림 정보 처리 완료");

                                    beaconNoticeList = dbHelper.getResult();
                                    // DB result 읽어서 알림(비컨) 한번만 하는 조건 걸어줌
                                    if (!beaconNoticeList.contains(beaconResponse_JSON.get("uniq").getAsString())) {
                                        showNotificationBeacon(beaconTitle, beaconContent, beaconUrl, beaconImgUrl);    // 메세지 팝업
                                    }else {
                                        Log.i("Request", "한번만 보내는 비컨 알림");
                                    }

                                    // DB 저장(비컨) 한번만
                                    if (!beaconResponse_JSON.get("repeat").getAsString().equals("Y")) {
                                        dbHelper.insert(beaconResponse_JSON.get("uniq").getAsString());
                                    }

                                } catch (IOException e){
                                    e.printStackTrace();
                                } catch (JsonParseException | IllegalStateException | NullPointerException e) {
                                    Log.e("JSON Parser", "Error parsing data " + e.toString());
                                }
                            }
                        }.start();

                    // 앱 실행중 && 비콘 메세지 수신 상태 && 비컨 멀어질때
                    } else if (isConnected && nearestBeacon.getRssi() < -80) {
                        isConnected = false;
                    }
                }
            }
        });
        // Matches beacons with this proximity UUID and any major and minor, since both are null.
        region1 = new Region("명서시장비콘", UUID.fromString("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0"), null, null);

        // webView Url 띄우기
        if (alert_url != null) {
            Log.d(TAG, intent.getStringExtra("LINK"));
            String full_url = garbedorURL + intent.getStringExtra("LINK");
            webview.loadUrl(full_url);
        } else {
            Log.d(TAG, "링크없음 : " + intent.getStringExtra("LINK"));
            webview.loadUrl(garbedorURL);
        }

        webview.setWebViewClient(new WebViewClient() {
            /*
             * SSL 인증서 에러 처리
             */
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.d("SSL 에러", error.getUrl());
                new SslAlertDialog(handler, IntroActivity.this).show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 설정 화면 표시
                if (url.equals(garbedorURL + "shop_search_list.php")) {
                    dbcreate();

                    setting_check = true;
                    v_webview.setVisibility(View.GONE);
                    v_setting.setVisibility(View.VISIBLE);
                    //Thread 객체 생성
                    CheckUserTask background = new CheckUserTask();

                    //Background thread 작동
                    background.execute();
                    return true;
                }
                // 모바일 사이트는 웹뷰에서 실행
                if( url.startsWith(garbedorURL) ){
                    return super.shouldOverrideUrlLoading(view, url);
                }
                // 전화번호 연결
                else if ( url.startsWith("tel:") ) {
                    Intent tel_intent = new Intent( Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(tel_intent);
                    return true ;
                }
                // 구글스토어 연결
                else if ( url.startsWith("market:") ) {
                    Intent market_intent = new Intent(Intent.ACTION_VIEW);
                    market_intent.setData(Uri.parse(url));
                    startActivity(market_intent);
                    return true ;
                }
                // isp 결제
                else if ( url.startsWith("ispmobile:") ) {
                    PackageManager pms = getPackageManager();
                    try {
                        String packageName = "kvp.jjy.MispAndroid320";
                        pms.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                        Intent isp_Intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(isp_Intent);
                    } catch(Exception e) {
                        Toast.makeText(IntroActivity.this, " \u0121 \u02be\u04bd\u03f4.", Toast.LENGTH_SHORT).show();
                        Log.e("Error", e.getMessage());
                        Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
                        marketLaunch.setData(Uri.parse("https://play.google.com/store/apps/details?id=kvp.jjy.MispAndroid320"));
                        startActivity(marketLaunch);
                        return false;
                    }
                    return true ;
                }
                // bankPay 결제
                else if ( url.startsWith("kftc-bankpay:") ) {
                    PackageManager pms = getPackageManager();
                    try {
                        String packageName = "com.kftc.bankpay.android";
                        pms.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                        Intent kftcbankpay_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(kftcbankpay_intent);
                    } catch(Exception e) {
                        Toast.makeText(IntroActivity.this, " \u0121 \u02be\u04bd\u03f4.", Toast.LENGTH_SHORT).show();
                        Log.e("Error", e.getMessage());
                        Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
                        marketLaunch.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.kftc.bankpay.android"));
                        startActivity(marketLaunch);
                        return false;
                    }
                    return true ;
                }
                // 결제/보안 앱 연결
                else if( url.endsWith(".apk")
                        || url.contains("http://market.android.com")
                        || url.contains("vguard")
                        || url.contains("v3mobile")
                        || url.contains("ansimclick")
                        || url.contains("smhyundaiansimclick://")
                        || url.contains("smshinhanansimclick://")
                        || url.contains("smshinhancardusim://")
                        || url.contains("hanaansim://")
                        || url.contains("citiansimmobilevaccine://")
                        || url.contains("droidxantivirus")
                        || url.contains("market://details?id=com.shcard.smartpay")
                        || url.contains("shinhan-sr-ansimclick://")
                        || url.contains("lottesmartpay")
                        || url.contains("com.ahnlab.v3mobileplus")
                        || url.contains("mvaccine")
                        || url.contains("cpy")
                        || url.contains("http://m.ahnlab.com/kr/site/download")
                        || url.contains("com.lotte.lottesmartpay")
                        || url.contains("com.lcacApp")
                        || url.contains("lotteappcard://")
                        || url.contains("com.hanaskcard.paycla")
                        || url.contains("citispayapp") ){
                    Intent intent = null;
                    try {
                        Log.e("URL ==>", url);
                        // For a plain scheme URL, parseUri returns ACTION_VIEW with the URL as
                        // data; an intent URL yields its encoded action, package and data.
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        Log.e("get Scheme ==>", String.valueOf(intent.getScheme()));
                        Log.e("get Scheme ==>", String.valueOf(intent.getDataString()));
                    } catch (URISyntaxException ex) {
                        Log.e("Browser","Bad URI " + url + ":" + ex.getMessage());
                        return false;
                    }
                    // Intent links are resolved first. One package's links are launched directly.
                    // For the others, when no installed activity handles the intent and a package
                    // is named, the store search for that package opens instead.
                    if (url.startsWith("intent")) {
                        if(url.contains("com.ahnlab.v3mobileplus")) {
                            try {
                                Intent v3_intent = Intent.parseUri(url, 0);
                                v3_intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                // Clearing component and selector and adding BROWSABLE leaves the
                                // launch to activities that accept browsable links rather than a
                                // component named in the URL.
                                v3_intent.setComponent(null);
                                v3_intent.setSelector(null);
                                view.getContext().startActivity(v3_intent);
                            } catch (URISyntaxException | ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                            return true;
                        } else {
                            // resolveActivity returning null means no installed activity matches;
                            // with a package named, the store search opens and the URL is not
                            // loaded.
                            if (getPackageManager().resolveActivity(intent, 0) == null) {
                                String packagename = intent.getPackage();
                                if (packagename != null) {
                                    Uri uri = Uri.parse("market://search?q=pname:" + packagename);
                                    intent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                    return true;
                                }
                            }
                        }
                    }
                    // Remaining cases relaunch as a plain ACTION_VIEW of the intent's data string,
                    // which drops its action, package and extras. If nothing handles it, the error
                    // is logged and the method falls through to return false.
                    try{
                        Uri uri = Uri.parse(intent.getDataString());
                        intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                        return true;
                    }catch (ActivityNotFoundException e){
                        Log.e("ERROR", e.getMessage());
                    }
                }
                // 그 외 다른 Link
                else{
                    return super.shouldOverrideUrlLoading(view, url);
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url){
                // Writes cookies held in memory to storage after each page load.
                CookieSyncManager.getInstance().sync();
            }
        });

        // Message 0, posted with a delay from onKeyDown, ends the key-press window by clearing
        // mFlag.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == 0){
                    mFlag = false;
                }
            }
        };

        // Badge Number 지우기(0으로)
        try{
            // Clears the launcher badge and the badgeNum count kept in preferences. Launchers
            // without badge support throw BadgesNotSupportedException, which is only logged, and
            // the stored count is then left unchanged.
            Badges.setBadge(IntroActivity.this, 0);
            SharedPreferences pref = getSharedPreferences("badgeNum", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("badgeNum", 0);
            editor.apply();
        } catch (BadgesNotSupportedException e){
            Log.d(TAG, e.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Badge Number 지우기(0으로)
        try {
            Badges.setBadge(IntroActivity.this, 0);
            SharedPreferences pref = getSharedPreferences("badgeNum", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("badgeNum", 0);
            editor.apply();
        }catch (BadgesNotSupportedException e){
            Log.d(TAG, e.getMessage());
        }
        SystemRequirementsChecker.checkWithDefaultDialogs(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Disconnects the beacon service so no more ranging callbacks arrive, then releases view
        // references before the superclass tears down.
        beaconManager.disconnect();
        ViewUnbindHelper.unbindReferences(this, android.R.id.content);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog = new Dialog(this);
        dialog.setTitle(R.string.dialog_title);
        dialog.setContentView(R.layout.custom_dialog);
        bt_ok = dialog.findViewById(R.id.dialog_bt_yes);
        bt_no = dialog.findViewById(R.id.dialog_bt_no);
        bt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        bt_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * Returns the stored push token, or an empty string when none is stored or it was stored under
     * a different versionCode. Example: a token saved at versionCode 3 with the app now at 4 gives
     * an empty result, which makes onCreate store and post the token again.
     */
    private String getRegistrationId(){
        final PreferenceUtil pref = PreferenceUtil.instance(getApplicationContext());
        String registrationId = pref.regId();
        if(TextUtils.isEmpty(registrationId)){
            Log.i("MainActivity.java |", "|Registration not found.|");
            return "";
        }

        // Check if app was updated; if so, the stored registration id is not used
        int registeredVersion = pref.appVersion();
        int currentVersion = getAppVersion();
        if(registeredVersion != currentVersion){
            Log.i("MainActivity.java |", "|App version changed.|");
            return "";
        }
        return registrationId;
    }

    /**
     * Reads versionCode by looking up this app's own package; a lookup failure is turned into an
     * unchecked exception.
     */
    private int getAppVersion(){
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.versionCode;
        }catch (PackageManager.NameNotFoundException e){
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Saves the token with the current versionCode, which getRegistrationId compares on later
     * launches, then posts the user record in the background.
     */
    private void storeRegistrationId(String _reg_id){
        final PreferenceUtil pref = PreferenceUtil.instance(getApplicationContext());
        int appVersion = getAppVersion();
        Log.i("MainActivity.java |", "|Saving regId on app version " + appVersion + "|");
        pref.putRegId(_reg_id);
        pref.putAppVersion(appVersion);

        //Thread 객체 생성
        PutUserTask background = new PutUserTask();

        //Background thread 작동
        background.execute();
    }

    /*
     * 푸시 수신 ON 클라이언트 시 user 정보 POST 전송
     */
    public class PutUserTask extends AsyncTask<String, Object, Object> {
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected void onPostExecute(Object result) {
        }
        @Override
        protected void onCancelled(Object result) {
        }
        @Override
        protected Object doInBackground(String... params) {
            HttpResponse response = null;
            String myResult = null;

            //아래의 php 파일에 POST 형식으로 전송한다.
            HttpPost httpPost = new HttpPost(garbedorURL + "lib/alert/putuser.php");
            TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

            String mobile = null;
            // The number is read only when at least one of the three phone permissions is granted
            // and getLine1Number is not null; otherwise mobile stays null.
            if (ActivityCompat.checkSelfPermission(IntroActivity.this, Manifest.permission.READ_SMS)
                    != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                    IntroActivity.this, Manifest.permission.READ_PHONE_NUMBERS)
                    != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(IntroActivity.this, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
            } else if (mgr.getLine1Number() != null) {
                String num = mgr.getLine1Number(); // 문자열에 저장
                // Keeps the last ten characters and prefixes them: a nine-character result gets
                // 01, any other length gets 0. Example: +821012345678 gives 1012345678, then
                // 01012345678.
                mobile = num.substring(Math.max(0, num.length() - 10)); // 010국번제외 번호만 가져오기
                if (mobile.length() == 9)
                    mobile = "01" + mobile;
                else
                    mobile = "0" + mobile;
            }

            // The same token fills both deviceID and pushID.
            List<NameValuePair> nameValues = new ArrayList<NameValuePair>();
            nameValues.add(new BasicNameValuePair("mobile", mobile));
            nameValues.add(new BasicNameValuePair("deviceID", _regId));
            nameValues.add(new BasicNameValuePair("pushID", _regId));
            nameValues.add(new BasicNameValuePair("OS", "1"));
            DefaultHttpClient client = new DefaultHttpClient();

            try {
                httpPost.setEntity(new UrlEncodedFormEntity(nameValues, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // A network failure returns null; the result is not used either way.
            try {
                response = client.execute(httpPost);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            HttpEntity entity = response.getEntity();
            try {
                myResult = EntityUtils.toString(entity);
            } catch (android.net.ParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return myResult;
        }
    }

    String SQL = "SELECT Sound_type FROM roots";
    /**
     * Cursor shared by vibrSwitch and vibrGet; each call opens and closes it within the call.
     */
    SQLiteCursor mCur;

    /**
     * Sound and vibration settings as the strings 1 or 0. They are loaded from the first settings
     * row by dbinitialize and vibrGet and written by vibrSwitch.
     */
    static String i_sound;
    static String i_vibrate;
    Button bt_ok;
    Button bt_no;
    Button bt_save;
    View v_setting;
    View v_webview;
    ToggleButton tb_push;
    ToggleButton tb_sound;
    ToggleButton tb_vibration;
    /**
     * Push state as last set by jsonParserUse or almSet, and reported to the page by almGet.
     */
    boolean pushcheck;
    boolean soundcheck;
    boolean vibratecheck;
    String s_use;
    /**
     * True while the native settings panel replaces the WebView; onKeyDown's back handling clears
     * it and swaps the views back.
     */
    static boolean setting_check;

    /*
     * 설정 파일 읽기 위한 POST 전송
     */
    public class ToggleTask extends AsyncTask<String, Object, Object> {
        private final ProgressDialog dialog = new ProgressDialog(IntroActivity.this);

        @Override
        protected void onPreExecute() {
            dialog.setMessage("\u03b5\u0534\u03f4..");
            dialog.show();
        }

        @Override
        protected void onPostExecute(Object result) {
            dialog.cancel(); //프로그래스바 끝내기
            String json = (String)result;
            if (json == null) return; // no answer from the server
            try {
                jsonParserToggle(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled(Object result) {
        }

        @Override
        protected Object doInBackground(String... params) {
            HttpResponse response = null;
            String myResult = null;

            HttpPost httpPost = new HttpPost(garbedorURL + "lib/alert/toggle.php");
            TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

            String mobile = null;
            // Same phone-number lookup and formatting as PutUserTask.
            if (ActivityCompat.checkSelfPermission(IntroActivity.this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(IntroActivity.this, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(IntroActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            } else if (mgr.getLine1Number() != null) {
                String num = mgr.getLine1Number(); // 문자열에 저장
                mobile = num.substring(Math.max(0, num.length() - 10)); // 010국번제외 번호만 가져오기
                if (mobile.length() == 9)
                    mobile = "01" + mobile;
                else
                    mobile = "0" + mobile;
            }

            List<NameValuePair> nameValues = new ArrayList<NameValuePair>();
            nameValues.add(new BasicNameValuePair("mobile", mobile));
            DefaultHttpClient client = new DefaultHttpClient();

            try {
                httpPost.setEntity(new UrlEncodedFormEntity(nameValues, "UTF-8")); // 캐릭터셋 설정
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            try {
                response = client.execute(httpPost);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            HttpEntity entity = response.getEntity();
            try {
                myResult = EntityUtils.toString(entity);
            } catch (android.net.ParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return myResult;
        }
    }

    /*
     * 설정 파일 읽기 위한 POST 전송
     */
    public class CheckUserTask extends AsyncTask<String, Object, Object> {
        private final ProgressDialog dialog = new ProgressDialog(IntroActivity.this);

        @Override protected void onPreExecute() {
            dialog.setMessage("\u03b5\u0534\u03f4..");
            dialog.show();
        }

        @Override protected void onPostExecute(Object result) {
            dialog.cancel();
            String json = (String)result;
            if (json == null) return; // no answer from the server
            try {
                jsonParserUse(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled(Object result) {
        }
        @Override
        protected Object doInBackground(String... params) {
            HttpResponse response = null;
            String myResult = null;
            HttpPost httpPost = new HttpPost(garbedorURL + "lib/alert/chkuser.php");
            TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

            String mobile = null;
            if (ActivityCompat.checkSelfPermission(IntroActivity.this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(IntroActivity.this, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(IntroActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            } else if (mgr.getLine1Number() != null) {
                String num = mgr.getLine1Number(); // 문자열에 저장
                mobile = num.substring(Math.max(0, num.length() - 10)); // 010국번제외 번호만 가져오기
                if (mobile.length() == 9)
                    mobile = "01" + mobile;
                else
                    mobile = "0" + mobile;
            }

            List<NameValuePair> nameValues = new ArrayList<NameValuePair>();
            nameValues.add(new BasicNameValuePair("mobile", mobile));
            DefaultHttpClient client = new DefaultHttpClient();

            try {
                httpPost.setEntity(new UrlEncodedFormEntity(nameValues, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            try {
                response = client.execute(httpPost);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            HttpEntity entity = response.getEntity();
            try {
                myResult = EntityUtils.toString(entity);
            } catch (android.net.ParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return myResult;
        }
    }

    /**
     * Makes sure a row exists, then loads sound and vibration from columns 1 and 2 of the first
     * row into the statics; vibrSwitch treats column 0 as the row id. Each call opens and closes
     * its own StateDatabase.
     */
    public void dbinitialize() {
        dbcreate();
        StateDatabase mDatabase = new StateDatabase();
        mDatabase.mCtx = getApplicationContext();
        Cursor cursor = mDatabase.open().fetchAllRows();
        // dbcreate has just inserted a row if the table was empty, so moveToFirst lands on a row.
        cursor.moveToFirst();
        i_sound = cursor.getString(1);
        i_vibrate = cursor.getString(2);
        cursor.close();
        mDatabase.close();
    }

    /**
     * Seeds the table with sound 1 and vibration 1 when it has no rows; an existing row is left
     * unchanged, so repeated calls add nothing.
     */
    public void dbcreate() {
        StateDatabase mDatabase = new StateDatabase();
        mDatabase.mCtx = getApplicationContext();
        Cursor cursor = mDatabase.open().fetchAllRows();
        if (cursor.getCount() == 0) {
            mDatabase.insertRow("1", "1");
        }
        cursor.close();
        mDatabase.close();
    }

    // JSON PARSER(이용 상태)
    private void jsonParserUse(String str) throws JSONException {
        JSONObject json = new JSONObject(str);
        s_use = json.getString("use");

        switch (s_use){
            case "Y":
                tb_push.setChecked(true);
                pushcheck = true;

                // Values other than 1 and 0 leave the matching toggle unchanged.
                if(i_sound.equals("1")){
                    tb_sound.setChecked(true);
                }else if(i_sound.equals("0")){
                    tb_sound.setChecked(false);
                }

                if(i_vibrate.equals("1")){
                    tb_vibration.setChecked(true);
                }else if(i_vibrate.equals("0")){
                    tb_vibration.setChecked(false);
                }
                break;
            case "y":
                tb_push.setChecked(true);
                pushcheck = true;
                break;
            case "N":
                tb_push.setChecked(false);
                tb_sound.setChecked(false);
                tb_vibration.setChecked(false);
                pushcheck = false;
                break;
            case "n":
                tb_push.setChecked(false);
                tb_sound.setChecked(false);
                tb_vibration.setChecked(false);
                pushcheck = false;
                break;
            default:
                Toast.makeText(this," \u06b0 \u01b4\u0574\u03f4.\n  \u0235\u02f4\u03f4.", Toast.LENGTH_SHORT).show();
        }
    }

    // JSON(Toggle작동 시)
    String toggle_use;
    /**
     * Only checks that use is Y, y, N or n: a recognised value changes nothing here, and any other
     * value shows a toast. The value is kept in toggle_use.
     */
    private void jsonParserToggle(String str) throws JSONException {
        JSONObject json = new JSONObject(str);
        toggle_use = json.getString("use");
        if (toggle_use.equals("Y") || toggle_use.equals("y") || toggle_use.equals("N") || toggle_use.equals("n")) {

        }else{
            Toast.makeText(this," \u06b0 \u01b4\u0574\u03f4.\n  \u0235\u02f4\u03f4.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only methods marked JavascriptInterface are callable from page scripts; mContext is stored,
     * but these methods call the activity directly.
     */
    private class AndroidBridge {
        Context mContext;
        AndroidBridge(Context context) {
            mContext = context;
        }

        // The page's script calls in on the bridge's own thread; the toggles are set on the UI thread.
        private void setChecked(final ToggleButton button, final boolean checked) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    button.setChecked(checked);
                }
            });
        }

        @JavascriptInterface
        public void sendSms(final String message){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                    smsIntent.putExtra("sms_body", message);
                    smsIntent.setType("vnd.android-dir/mms-sms");
                    startActivity(smsIntent);
                }
            });
        }

        @JavascriptInterface
        public void toBrowser(String url){
            Intent brow_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(brow_intent);
        }

        @JavascriptInterface
        public void vibrSwitch(String str) {
            StateDatabase mDatabase = new StateDatabase();
            mDatabase.mDb = new StateDatabase.DatabaseHelper(getApplicationContext()).getWritableDatabase();
            mCur = (SQLiteCursor)mDatabase.fetchAllRows();
            if(mCur.getCount() > 0) {
                mCur.moveToFirst(); //가장 첫 행으로 이동
                int id = mCur.getInt(0);

                if("S".equals(str)) {
                    setChecked(tb_sound, true);
                    setChecked(tb_vibration, false);
                    i_sound = "1";
                    i_vibrate = "0";
                } else if("V".equals(str)){
                    setChecked(tb_sound, false);
                    setChecked(tb_vibration, true);
                    i_sound = "0";
                    i_vibrate = "1";
                }else{
                    setChecked(tb_sound, true);
                    setChecked(tb_vibration, true);
                    i_sound = "1";
                    i_vibrate = "1";
                }
                mDatabase.updateRow(id, i_sound, i_vibrate);
            }
            mCur.close();
            mDatabase.mDb.close();
            // Asks SQLite to free memory it does not need after the write.
            SQLiteDatabase.releaseMemory();
        }

        @JavascriptInterface
        public String vibrGet() {
            try {
                // 소리진동 여부 구하기
                StateDatabase mDatabase = new StateDatabase();
                mDatabase.mDb = new StateDatabase.DatabaseHelper(getApplicationContext()).getWritableDatabase();
                mCur = (SQLiteCursor) mDatabase.fetchAllRows();
                if (mCur.getCount() > 0) {
                    mCur.moveToFirst(); //가장 첫 행으로 이동
                    i_sound = mCur.getString(1);
                    i_vibrate = mCur.getString(2);
                }
                mCur.close();
                mDatabase.mDb.close();

                if("1".equals(i_sound) && "0".equals(i_vibrate)) {
                    return "S";
                } else if("0".equals(i_sound) && "1".equals(i_vibrate)){
                    return "V";
                } else {
                    return "A";
                }
            }catch (Exception e){
                return e.toString();
            }
        }

        @JavascriptInterface
        public void almSet(String str) {
            if("N".equals(str)) {
                setChecked(tb_push, false);
                setChecked(tb_sound, false);
                setChecked(tb_vibration, false);
                pushcheck = false;
            } else {
                pushcheck = true;
                dbinitialize();
            }
        }

        @JavascriptInterface
        public String almGet() {
            if(pushcheck) return "Y";
            else return "N";
        }
    }

    /*
     * RequestCode 별 Return
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Delivers the chosen image's Uri to the pending upload callback, or null when the chooser
        // was cancelled or returned no intent. The callback is then cleared so it is answered only
        // once.
        if(requestCode==FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage) return;
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
    }

    /*
     * 비컨 알림받을 때 notification builder
     */
    public void showNotificationBeacon(String title, String text, String url, String imgUrl) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder;

        // 알림 색상 : #f36f21
        int colorApp = 0xfff36f21;
        // From API 26 a channel is required; creating an existing channel id again keeps its
        // settings, so this runs for every notice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "myeongseomarket";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(name.toString(), name, importance);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            notificationManager.createNotificationChannel(channel);
            notificationBuilder = new NotificationCompat.Builder(this, channel.getId());

        } else {
            notificationBuilder = new NotificationCompat.Builder(this);
        }

        // 전달 받은 데이터 push추출
        Intent notificationIntent = new Intent(this, IntroActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("LINK", url);


        // Request code 0 with FLAG_UPDATE_CURRENT means every notice shares one PendingIntent,
        // whose LINK extra is replaced by the newest url.
        PendingIntent intent = PendingIntent.getActivities(this, 0,
                new Intent[]{notificationIntent}, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // 알람설정
        // title(제목) : 메세지 수신 시 노출 제목
        // text(본문내용) : 제목 클릭시 노출되는 내용
        // setSmallIcon : 상태 Bar에 표시될 아이콘 설정
        // setContentIntent : 클릭 시 보내는 내용
        // imgUrl값 있을 경우 인터넷에서 이미지 추출
        if(imgUrl!=null && !imgUrl.equals("") && !imgUrl.equals("null")) {
            Bitmap icon = null;
            // A failed download leaves icon null and is only logged; the notice is still posted in
            // big-picture style.
            try {
                URL url2 = new URL(imgUrl);
                InputStream in = url2.openConnection().getInputStream();
                icon = BitmapFactory.decodeStream(in);
                in.close();
            }catch(Exception e){
                e.printStackTrace();
            }
            notificationBuilder
                    .setSmallIcon(R.drawable.icon_push)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(icon)
                            .setBigContentTitle(title)
                            .setSummaryText(text)
                    )
                    .setContentIntent(intent)
                    .setColor(colorApp);
        }else{
            notificationBuilder
                    .setSmallIcon(R.drawable.icon_push)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .setBigContentTitle(title)
                            .bigText(text)
                    )
                    .setContentIntent(intent)
                    .setColor(colorApp);
        }

        // With the fixed id 1, each new notice replaces the previous one instead of stacking.
        notificationManager.notify(1, notificationBuilder.build());
    }
}
