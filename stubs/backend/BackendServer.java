// Replacement of the SDK's backend server, which can't be had here: an HTTP server on 127.0.0.1
// that answers the calls of ba.BackendBridgeImpl (POST <base>/<Api> with {"<api>Request": …},
// answered {"<api>Response": {"status": {"code", "message"}, …}}), keeping its state in memory.
// Every answer is computed from the request and that state.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {
    /** Codes of 30000 and above are errors, as the SDK reads them. */
    public static final int UNKNOWN_DEVICE = 30100;
    public static final int WRONG_CODE = 30101;
    public static final int MISSING_FIELD = 30102;

    /** One device: registered, then confirmed with the code sent to its user. */
    private static final class Device {
        final String confirmationCode;
        boolean confirmed;
        JSONObject info;
        final List<JSONObject> messages = new ArrayList<>();
        final List<JSONObject> files = new ArrayList<>();

        Device(String confirmationCode) {
            this.confirmationCode = confirmationCode;
        }
    }

    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final List<JSONObject> offeredFiles = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    /** Starts on a free port of 127.0.0.1. */
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL the SDK is pointed at. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    /** The code the server sent to the user of this registration (by text message, say). */
    public String confirmationCode(String session) {
        Device device = devices.get(session);
        return device == null ? null : device.confirmationCode;
    }

    /** A file every confirmed device gets at its next sync. */
    public synchronized void offerFile(JSONObject fileUpdate) {
        offeredFiles.add(fileUpdate);
        for (Device device : devices.values()) {
            device.files.add(fileUpdate);
        }
    }

    /** The LC messages a device delivered. */
    public List<JSONObject> messagesOf(String session) {
        return devices.get(session).messages;
    }

    /** The device info a device sent last. */
    public JSONObject infoOf(String session) {
        return devices.get(session).info;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String api = exchange.getRequestURI().getPath().substring("/api/".length());
        String name = Character.toLowerCase(api.charAt(0)) + api.substring(1);
        JSONObject reply;
        try (InputStream body = exchange.getRequestBody()) {
            JSONObject request = new JSONObject(new String(body.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject(name + "Request");
            reply = new JSONObject().put(name + "Response", answer(name, request));
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject status(int code, String message) throws JSONException {
        return new JSONObject().put("status", new JSONObject().put("code", code).put("message", message));
    }

    private synchronized JSONObject answer(String api, JSONObject request) throws JSONException {
        if (api.equals("register")) {
            if (request.optString("registrationCode").isEmpty()) {
                return status(MISSING_FIELD, "registrationCode is required");
            }
            String session = UUID.randomUUID().toString();
            devices.put(session, new Device(String.format("%06d", random.nextInt(1_000_000))));
            return status(0, "confirmation code sent").put("session", session);
        }
        Device device = devices.get(request.optString("session"));
        if (device == null) {
            return status(UNKNOWN_DEVICE, "unknown device");
        }
        if (api.equals("confirm")) {
            if (!device.confirmationCode.equals(request.optString("code"))) {
                return status(WRONG_CODE, "wrong confirmation code");
            }
            device.confirmed = true;
            device.files.addAll(offeredFiles);
            return status(0, "registered").put("credential", UUID.randomUUID().toString());
        }
        if (!device.confirmed) {
            return status(UNKNOWN_DEVICE, "device not confirmed");
        }
        switch (api) {
            case "sync": {
                JSONArray messages = request.optJSONArray("messages");
                for (int i = 0; messages != null && i < messages.length(); i++) {
                    device.messages.add(messages.getJSONObject(i));
                }
                JSONArray files = new JSONArray(device.files);
                device.files.clear();
                return status(0, "synchronised " + files.length() + " files").put("files", files);
            }
            case "deviceInfo":
                device.info = request.getJSONObject("info");
                return status(0, "device info stored");
            case "unregister":
                devices.remove(request.getString("session"));
                return status(0, "unregistered");
            default:
                return status(MISSING_FIELD, "no such call " + api);
        }
    }
}
