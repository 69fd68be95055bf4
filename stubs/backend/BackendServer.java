// Stand-in for the game's backend servers (api.example, report.example, cdn.example) on 127.0.0.1:443.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One HTTPS server for every host the app names; the path picks the answer. Key store:
 * System.getProperty("backend.keystore") (password changeit). Data files broadcast.json and
 * game-config.json are read from System.getProperty("backend.data", "stubs/backend"), relative to
 * the working directory; leading lines starting with // are dropped.
 */
public final class BackendServer {
    /** One recorded request: method, path with query, body. */
    public static final class Request {
        public final String method, path, body;

        Request(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + body;
        }
    }

    private static final List<Request> requests = new CopyOnWriteArrayList<>();
    private static final Set<String> failing = ConcurrentHashMap.newKeySet();
    private static volatile String gameConfig, broadcast;
    private static HttpsServer server;

    private BackendServer() {
    }

    /** Starts the server once; later calls do nothing. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            char[] pw = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance(new File(System.getProperty("backend.keystore")), pw);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend");
                t.setDaemon(true);
                return t;
            }));
            s.createContext("/", BackendServer::handle);
            s.start();
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in did not start", e);
        }
    }

    /** Live list of the requests so far; a test may read and clear it. */
    public static List<Request> requests() {
        return requests;
    }

    /** While on, the path (without query, e.g. "/einit") answers HTTP 500. */
    public static void setFailing(String path, boolean fail) {
        if (fail) failing.add(path); else failing.remove(path);
    }

    /** Replaces the game config served; null serves game-config.json again. */
    public static void setGameConfig(String json) {
        gameConfig = json;
    }

    /** Replaces the broadcast list (a JSON array) served; null serves broadcast.json again. */
    public static void setBroadcast(String jsonArray) {
        broadcast = jsonArray;
    }

    /** Clears the requests, fail switches and replaced data. */
    public static void reset() {
        requests.clear();
        failing.clear();
        gameConfig = null;
        broadcast = null;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(new Request(ex.getRequestMethod(), query == null ? path : path + "?" + query, body));
        String answer = null;
        if (!failing.contains(path)) {
            switch (path) {
                case "/api/v2/broadcast":
                    Matcher m = Pattern.compile("(?:^|&)pageSize=(\\d+)").matcher(query == null ? "" : query);
                    List<String> all = elements(broadcast != null ? broadcast : data("broadcast.json"));
                    int n = Math.min(all.size(), m.find() ? Integer.parseInt(m.group(1)) : all.size());
                    answer = "{\"code\":0,\"msg\":\"\",\"data\":[" + String.join(",", all.subList(0, n)) + "]}";
                    break;
                case "/config/game/game-config.json":
                    answer = gameConfig != null ? gameConfig : data("game-config.json");
                    break;
                case "/evt/":
                case "/batch":
                    answer = "{\"ret\":200}";
                    break;
                case "/einit":
                    answer = "{\"ret\":200,\"data\":{\"ma\":\"media-1\",\"channel\":\"test\",\"cpid\":\"cp-1\","
                            + "\"aid\":\"app-1\",\"cid\":\"ch-1\",\"content\":\"{}\"}}";
                    break;
                case "/ibu":
                    answer = "{\"ret\":200,\"data\":{\"result\":1,\"iss\":0}}";
                    break;
                default:
            }
        }
        byte[] out = (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(failing.contains(path) ? 500 : answer == null ? 404 : 200, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static String data(String name) throws IOException {
        String dir = System.getProperty("backend.data", "stubs/backend");
        String text = new String(Files.readAllBytes(Paths.get(dir, name)), StandardCharsets.UTF_8);
        return text.replaceFirst("^(\\s*//[^\\n]*\\n)+", "").trim();
    }

    /** The top-level elements of a JSON array, as text. */
    static List<String> elements(String array) {
        List<String> out = new ArrayList<>();
        int depth = 0, start = -1;
        boolean inString = false, escaped = false;
        for (int i = 0; i < array.length(); i++) {
            char c = array.charAt(i);
            if (inString) {
                if (escaped) escaped = false;
                else if (c == '\\') escaped = true;
                else if (c == '"') inString = false;
                continue;
            }
            if (depth == 1 && start < 0 && c != ',' && c != ']' && !Character.isWhitespace(c)) start = i;
            if (c == '"') inString = true;
            else if (c == '[' || c == '{') depth++;
            else if (c == ']' || c == '}') depth--;
            if (start >= 0 && (depth == 1 && c == ',' || depth == 0)) {
                out.add(array.substring(start, i).trim());
                start = -1;
            }
        }
        return out;
    }
}
