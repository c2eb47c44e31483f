package garbedor.myeongseomarket;

import static garbedor.myeongseomarket.Market.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.google.firebase.iid.FirebaseInstanceId;

import market.MarketServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    private MarketServer server;

    @Before
    public void startServer() throws Exception {
        server = Market.server();
    }

    private IntroActivity launch() {
        return Robolectric.buildActivity(IntroActivity.class).setup().get();
    }

    @Test
    public void launchShowsMarketAndRegistersTokenOncePerVersion() throws Exception {
        Market.phone("+821011110001");
        IntroActivity activity = launch();
        WebView webview = activity.findViewById(R.id.webview);
        assertEquals(Market.url(), shadowOf(webview).getLastLoadedUrl());
        waitFor(() -> server.user("01011110001") != null);
        MarketServer.User user = server.user("01011110001");
        assertEquals(FirebaseInstanceId.getInstance().getToken(), user.pushId);

        launch();
        Thread.sleep(300);
        assertSame(user, server.user("01011110001"));
    }
}
