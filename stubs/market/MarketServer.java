// Plain replacement for the market's PHP backend, which can't be had here: lib/beacon.php,
// lib/alert/putuser.php, lib/alert/chkuser.php and lib/alert/toggle.php under /m/, served on this
// machine by the JDK's HTTP server. Users (by mobile number) are kept in memory; beacon notices are
// read from beacon-notices.json beside this file. Start it alone with
// mvn -q compile exec:java -Dexec.mainClass=market.MarketServer [-Dmarket.port=8080]
package market;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class MarketServer {
    public static final String NOTICES_FILE = "stubs/market/beacon-notices.json";

    /** One app user: the push id it registered, and whether push is on ("Y") or off ("N"). */
    public static class User {
        public final String pushId;
        public volatile String use = "Y";

        User(String pushId) {
            this.pushId = pushId;
        }
    }

    /** Beacon notices by beacon UUID, as the data file holds them. */
    public final Map<String, JsonObject> notices = new ConcurrentHashMap<>();
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
    private final HttpServer server;

    public MarketServer(int port, String noticesFile) throws IOException {
        String data = new String(Files.readAllBytes(Paths.get(noticesFile)), StandardCharsets.UTF_8);
        JsonObject all = new JsonParser().parse(data).getAsJsonObject();
        for (Map.Entry<String, com.google.gson.JsonElement> entry : all.entrySet()) {
            notices.put(entry.getKey(), entry.getValue().getAsJsonObject());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        route("lib/beacon.php", new Page() {
            @Override
            public String answer(Map<String, String> form) {
                if (!"isBeacon".equals(form.get("qaSweDrfG"))) {
                    return null;
                }
                JsonObject notice = notices.get(String.valueOf(form.get("getBeaconUUID")));
                return notice == null ? null : notice.toString();
            }
        });
        route("lib/alert/putuser.php", new Page() {
            @Override
            public String answer(Map<String, String> form) {
                User user = new User(form.get("pushID"));
                users.put(mobile(form), user);
                return use(user.use);
            }
        });
        route("lib/alert/chkuser.php", new Page() {
            @Override
            public String answer(Map<String, String> form) {
                User user = users.get(mobile(form));
                return use(user == null ? "N" : user.use);
            }
        });
        route("lib/alert/toggle.php", new Page() {
            @Override
            public String answer(Map<String, String> form) {
                User user = users.get(mobile(form));
                if (user == null) {
                    return use("E");
                }
                user.use = "Y".equals(user.use) ? "N" : "Y";
                return use(user.use);
            }
        });
    }

    /** Starts serving; answers the base URL that the app's pages and lib/ hang under. */
    public String start() {
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/m/";
    }

    public void stop() {
        server.stop(0);
    }

    public User user(String mobile) {
        return users.get(mobile);
    }

    /** How many requests the page (as "lib/beacon.php") has had. */
    public int requests(String page) {
        AtomicInteger count = requests.get(page);
        return count == null ? 0 : count.get();
    }

    private interface Page {
        /** The JSON answer to the posted form, or null for a request it can't answer. */
        String answer(Map<String, String> form);
    }

    private static String mobile(Map<String, String> form) {
        String mobile = form.get("mobile");
        return mobile == null ? "" : mobile;
    }

    private static String use(String use) {
        JsonObject json = new JsonObject();
        json.addProperty("use", use);
        return json.toString();
    }

    private void route(final String page, final Page handler) {
        requests.put(page, new AtomicInteger());
        server.createContext("/m/" + page, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.get(page).incrementAndGet();
                String answer = handler.answer(form(exchange.getRequestBody()));
                byte[] body = (answer == null ? "{}" : answer).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                form.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? null : decode(pair.substring(eq + 1)));
            }
        }
        return form;
    }

    private static String decode(String text) throws UnsupportedEncodingException {
        return URLDecoder.decode(text, "UTF-8");
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Market server at " + new MarketServer(Integer.getInteger("market.port", 8080), NOTICES_FILE).start());
    }
}
