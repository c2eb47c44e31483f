package garbedor.myeongseomarket;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.Callable;

import market.MarketServer;

/** The market server replacement, started once for the test JVM, with the app pointed at it. */
final class Market {
    /**
     * One server for the whole JVM; the methods are synchronized so tests share it.
     */
    private static MarketServer server;

    static synchronized MarketServer server() throws IOException {
        if (server == null) {
            // Port 0 takes any free port; the base URL that start returns is kept in "market.url"
            // for the app and url().
            server = new MarketServer(0, MarketServer.NOTICES_FILE);
            System.setProperty("market.url", server.start());
        }
        return server;
    }

    /** Runs the step while the server is down, then serves again at the same address. */
    static synchronized void down(Callable<?> step) throws Exception {
        // The server comes back on the same port, so the URL already stored stays valid; finally
        // restarts it even when the step fails. It is a new object, so references taken earlier
        // point at the stopped server.
        server.stop();
        try {
            step.call();
        } finally {
            server = new MarketServer(URI.create(url()).getPort(), MarketServer.NOTICES_FILE);
            server.start();
        }
    }

    static String url() {
        return System.getProperty("market.url");
    }

    /** The phone number the app reads, with the permission to read it. */
    static void phone(String line1Number) {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted so the app can read the number; null leaves it without one.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(line1Number);
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 10 seconds, idling the main looper each time so work posted
        // from background threads runs.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        fail("timed out");
    }
}
