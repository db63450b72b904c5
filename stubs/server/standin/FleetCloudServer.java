/*
 * Stand-in for the company's fleet cloud server (which cannot be had here): a small HTTP server on
 * 127.0.0.1 that answers the app's requests from stubs/data/fleet.json. Not part of the app; the
 * build adds it to the test sources, and the tests and the start (LaunchApp) run it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FleetCloudServer {
    public static final File DATA_DIR = new File("stubs/data");

    /** The data file as read; a test may change it before the requests it makes. */
    public final JSONObject data;
    private final HttpServer server;
    private final Set<String> sessions = new HashSet<String>();
    private String dvrAddress = "";

    /** Listens on 127.0.0.1:port (0 for any free port). */
    public FleetCloudServer(int port) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(new File(DATA_DIR, "fleet.json").toPath()),
                StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** host:port of the DVR stream stand-in, put where the data file says "dvr". */
    public void setDvrAddress(String hostPort) {
        dvrAddress = hostPort;
    }

    /** The address a user types in the login's custom server field. */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> form = readForm(exchange.getRequestBody());
            if (path.startsWith("/media/")) {
                File file = new File(DATA_DIR, path.substring("/media/".length()));
                if (!file.isFile() || path.contains("..")) {
                    send(exchange, 404, "");
                } else {
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                }
            } else if (path.equals("/cloudWeb/pushAction.do")) {
                JSONObject answer = new JSONObject();
                if ("VersionCheck".equals(form.get("method")) && "FFA".equals(form.get("versionType"))) {
                    answer.put("STATUS", "000").put("SERVERVERSION", data.getString("serverVersion"));
                } else {
                    answer.put("STATUS", "002");
                }
                send(exchange, 200, answer.toString());
            } else if (path.equals("/cloud/FleetCloudLogin.action")) {
                login(exchange, form);
            } else if (!sessions.contains(sessionOf(exchange))) {
                send(exchange, 200, new JSONObject().put("STATUS", "100").toString());
            } else if (path.equals("/cloud/getLiveInfoAjax.action")) {
                send(exchange, 200, liveInfo(form.get("deviceid")).toString());
            } else if (path.equals("/cloud/getVTPBCloudMP4GPS.action")) {
                send(exchange, 200, recording(form.get("filename")).toString());
            } else {
                send(exchange, 404, "");
            }
        } catch (JSONException e) {
            send(exchange, 500, e.toString());
        }
    }

    private void login(HttpExchange exchange, Map<String, String> form) throws IOException, JSONException {
        JSONObject accounts = data.getJSONObject("accounts");
        String acc = form.get("acc");
        String pwd = form.get("pwd");
        if (acc != null && pwd != null && accounts.has(acc) && accounts.getString(acc).equals(pwd)) {
            String session = UUID.randomUUID().toString().replace("-", "");
            sessions.add(session);
            exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
            send(exchange, 200, new JSONObject().put("STATUS", "000").toString());
        } else {
            send(exchange, 200, new JSONObject().put("STATUS", "001").toString());
        }
    }

    /** LIVE_URL for channel 1, LIVE_URL01 .. LIVE_URL07 for channels 2 to 8; a channel without a url has no key. */
    private JSONObject liveInfo(String deviceId) throws JSONException {
        JSONObject vehicles = data.getJSONObject("vehicles");
        if (deviceId == null || !vehicles.has(deviceId)) return new JSONObject().put("STATUS", "003");
        JSONArray channels = vehicles.getJSONObject(deviceId).getJSONArray("live");
        JSONObject answer = new JSONObject().put("STATUS", "000");
        for (int i = 0; i < channels.length() && i < 8; i++) {
            if (channels.getJSONObject(i).has("url")) answer.put(i == 0 ? "LIVE_URL" : String.format("LIVE_URL%02d", i), resolve(channels.getJSONObject(i).getString("url")));
        }
        return answer;
    }

    private JSONObject recording(String fileName) throws JSONException {
        JSONObject recordings = data.getJSONObject("recordings");
        if (fileName == null || !recordings.has(fileName)) return new JSONObject().put("STATUS", "004");
        JSONObject recording = recordings.getJSONObject(fileName);
        return new JSONObject().put("STATUS", "000")
                .put("URL", resolve(recording.getString("url")))
                .put("GPSDATA", recording.getJSONArray("gps").toString());
    }

    /** "dvr" is the DVR stand-in's host:port; a path is made a URL on this server. */
    private String resolve(String value) {
        if (value.equals("dvr")) return dvrAddress;
        if (value.startsWith("/")) return "http://" + address() + value;
        return value;
    }

    private static String sessionOf(HttpExchange exchange) {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie == null) return "";
        for (String part : cookie.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals("JSESSIONID")) return pair[1];
        }
        return "";
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) body.write(buf, 0, n);
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.toString("UTF-8").split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
