package integrationserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the outside video-meeting integration (the client's ZoomApi and OAuthService
 * calls), which can't be had here: a small HTTP server on the loopback address that keeps the
 * meetings made through it, from the calls' own parameters.
 *
 * Sign-in is a plain stand-in: any non-empty access token is a signed-in user, who is granted one
 * client token for the service at the first ask (GET /v1/oauth2/client_tokens) until it is
 * revoked. The meeting calls (integration/zoom/*) take that token as auth_id in their
 * "Integration access_token=..., auth_id=..." header; a header without a granted token is refused.
 *
 * The client core stand-in (upload.UploadService) forwards the SDK's HTTP requests here when the
 * setting integration.server (a system property, the server's base URL) names it;
 * {@link #main} serves it on a port of this machine.
 */
public class ZoomIntegrationServer extends JsonHttpServer {
    /** Granted client tokens by auth id: the access token (user) each was granted to. */
    private final Map<String, String> grants = new LinkedHashMap<>();
    private final Map<String, Long> grantTimes = new LinkedHashMap<>();
    /** Meetings by room id. */
    private final Map<String, JsonObject> meetings = new LinkedHashMap<>();
    private long sequence = 81000000000L;

    public ZoomIntegrationServer(int port) throws IOException {
        super(port);
    }

    /** The meetings kept, by room id. */
    public synchronized Map<String, JsonObject> meetings() {
        return new LinkedHashMap<>(meetings);
    }

    public static void main(String[] args) throws IOException {
        ZoomIntegrationServer server = new ZoomIntegrationServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("-Dintegration.server=" + server.url());
    }

    @Override
    protected synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        JsonObject reply;
        int status = 200;
        if (path.equals("/v1/oauth2/client_tokens") && method.equals("GET")) {
            reply = clientTokens(query.get("access_token"));
        } else if (path.startsWith("/v1/oauth2/client_tokens/") && method.equals("DELETE")) {
            String authId = path.substring("/v1/oauth2/client_tokens/".length());
            boolean revoked = grants.remove(authId) != null;
            reply = code(revoked ? "RESPONSE_SUCCESS" : "RESPONSE_ERROR_NOT_FOUND");
        } else if (path.startsWith("/integration/zoom/")) {
            String authId = authId(exchange.getRequestHeaders().getFirst("Authorization"));
            if (authId == null || !grants.containsKey(authId)) {
                status = 401;
                reply = code("RESPONSE_ERROR_INVALID_TOKEN");
            } else {
                reply = zoom(method, path.substring("/integration/zoom/".length()), body(exchange.getRequestBody()), authId);
            }
        } else if (path.startsWith("/j/") && meetings.containsKey(path.substring("/j/".length()))) {
            // Opening a meeting's link (in a browser) starts the meeting.
            meetings.get(path.substring("/j/".length())).addProperty("status", "started");
            reply = code("RESPONSE_OK");
        } else {
            status = 404;
            reply = code("RESPONSE_ERROR_NOT_FOUND");
        }
        if (reply == null) {
            status = 404;
            reply = code("RESPONSE_ERROR_NOT_FOUND");
        }
        reply(exchange, status, reply);
    }

    /** The user's granted tokens; a user who has none is granted one. */
    private JsonObject clientTokens(String accessToken) {
        if (accessToken == null || accessToken.isEmpty()) {
            return code("RESPONSE_ERROR_INVALID_TOKEN");
        }
        if (!grants.containsValue(accessToken)) {
            String authId = "zoom-auth-" + (++sequence);
            grants.put(authId, accessToken);
            grantTimes.put(authId, System.currentTimeMillis());
        }
        List<JsonObject> tokens = new ArrayList<>();
        for (Map.Entry<String, String> grant : grants.entrySet()) {
            if (grant.getValue().equals(accessToken)) {
                JsonObject token = new JsonObject();
                token.addProperty("token", grant.getKey());
                token.addProperty("credential", accessToken + "@zoom.invalid");
                token.addProperty("ownerName", accessToken);
                token.addProperty("timestamp", grantTimes.get(grant.getKey()));
                token.addProperty("valid", true);
                tokens.add(token);
            }
        }
        JsonObject reply = code("RESPONSE_SUCCESS");
        reply.add("tokens", gson.toJsonTree(tokens));
        return reply;
    }

    /** The meeting calls: create, update, delete a meeting, and the user's settings (me). */
    private JsonObject zoom(String method, String path, JsonObject body, String authId) {
        if (path.equals("me") && method.equals("GET")) {
            JsonObject recording = new JsonObject();
            recording.addProperty("local_recording", true);
            recording.addProperty("cloud_recording", true);
            recording.addProperty("auto_recording", "none");
            JsonObject data = new JsonObject();
            data.add("recording", recording);
            JsonObject reply = code("RESPONSE_OK");
            reply.add("data", data);
            return reply;
        }
        if (path.equals("meetings") && method.equals("POST")) {
            String roomId = String.valueOf(++sequence);
            body.addProperty("host", grants.get(authId));
            meetings.put(roomId, body);
            JsonObject meeting = new JsonObject();
            meeting.addProperty("roomId", roomId);
            meeting.addProperty("subject", body.has("topic") ? body.get("topic").getAsString() : "");
            meeting.addProperty("joinUrl", url() + "/j/" + roomId);
            meeting.addProperty("startUrl", url() + "/s/" + roomId);
            meeting.addProperty("invitation", "Join " + meeting.get("subject").getAsString() + ": " + url() + "/j/" + roomId);
            JsonObject reply = code("RESPONSE_OK");
            reply.add("meeting", meeting);
            return reply;
        }
        if (path.startsWith("meetings/")) {
            String roomId = path.substring("meetings/".length());
            JsonObject meeting = meetings.get(roomId);
            if (meeting == null) {
                return null;
            }
            if (method.equals("PUT")) {
                for (String key : body.keySet()) {
                    meeting.add(key, body.get(key));
                }
                return code("RESPONSE_OK");
            }
            if (method.equals("DELETE")) {
                meetings.remove(roomId);
                return code("RESPONSE_OK");
            }
        }
        return null;
    }

    /** auth_id of an "Integration access_token=..., auth_id=..." header. */
    private static String authId(String header) {
        if (header == null) {
            return null;
        }
        for (String part : header.replaceFirst("^Integration\\s+", "").split(",")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("auth_id") && !kv[1].isEmpty() && !kv[1].equals("null")) {
                return kv[1];
            }
        }
        return null;
    }

    private JsonObject body(InputStream in) throws IOException {
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        JsonObject body = text.isEmpty() ? null : gson.fromJson(text, JsonObject.class);
        return body != null ? body : new JsonObject();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }
}
