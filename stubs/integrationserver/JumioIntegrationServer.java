package integrationserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the outside ID verification service (the client's JumioApi calls under
 * integration/apps/jumio/), which can't be had here: a small HTTP server on the loopback address.
 *
 * The account check is a plain stand-in: a transaction call (apis/transaction/invoke) whose inputs
 * carry a non-empty client_id and client_secret opens an account, and its answer gives back the
 * inputs with each secret value replaced by the account's token; without both it is refused as an
 * invalid token. An action call (apis/action/invoke) with inputs that hold an account's token
 * starts a verification for the step's action and answers its link; opening the link (GET) is the
 * verification, which ends verified and is reported to the server (upload.UploadService), which
 * completes its step; {@link #verifications} reports each one's status.
 *
 * The client core stand-in (upload.UploadService) forwards the SDK's HTTP requests here when the
 * setting integration.server (a system property, the server's base URL) names it;
 * {@link #main} serves it on a port of this machine.
 */
public class JumioIntegrationServer extends JsonHttpServer {
    private static final String PREFIX = "/integration/apps/jumio/apis/";
    /** Accounts by token: the client id each was opened with. */
    private final Map<String, String> accounts = new LinkedHashMap<>();
    /** Verifications by id: the action call's body, with its account and status. */
    private final Map<String, JsonObject> verifications = new LinkedHashMap<>();

    public JumioIntegrationServer(int port) throws IOException {
        super(port);
    }

    /** The verifications started, by id. */
    public synchronized Map<String, JsonObject> verifications() {
        return new LinkedHashMap<>(verifications);
    }

    public static void main(String[] args) throws IOException {
        JumioIntegrationServer server = new JumioIntegrationServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("-Dintegration.server=" + server.url());
    }

    @Override
    protected synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject body = text.isEmpty() ? new JsonObject() : gson.fromJson(text, JsonObject.class);
        JsonObject reply;
        if (path.equals(PREFIX + "transaction/invoke")) {
            reply = openAccount(body.getAsJsonObject("inputs"));
        } else if (path.equals(PREFIX + "action/invoke")) {
            reply = startVerification(body);
        } else if (path.startsWith("/verify/") && verifications.containsKey(path.substring("/verify/".length()))) {
            JsonObject verification = verifications.get(path.substring("/verify/".length()));
            verification.addProperty("status", "VERIFIED");
            // The service reports the finished check to the server, which completes its step.
            upload.UploadService.checkVerified(verification.get("board_id").getAsString(), verification.get("transaction_sequence").getAsLong(),
                    verification.get("step_id").getAsString(), verification.get("action_id").getAsString());
            reply = status("RESPONSE_OK");
            reply.add("data", verification);
        } else {
            reply = status("RESPONSE_ERROR_NOT_FOUND");
        }
        reply(exchange, reply.get("status").getAsString().equals("RESPONSE_ERROR_NOT_FOUND") ? 404 : 200, reply);
    }

    /** Opens an account for the inputs' client credentials; the answer's inputs hold its token in place of the secrets. */
    private JsonObject openAccount(JsonObject inputs) {
        String clientId = value(inputs, "client_id");
        if (clientId.isEmpty() || value(inputs, "client_secret").isEmpty()) {
            JsonObject reply = status("RESPONSE_ERROR_JUMIO_TOKEN_INVALID");
            reply.addProperty("message", "client_id and client_secret are required");
            return reply;
        }
        String token = "jumio-account-" + (accounts.size() + 1);
        accounts.put(token, clientId);
        JsonObject kept = inputs.deepCopy();
        for (Map.Entry<String, JsonElement> input : kept.entrySet()) {
            JsonObject field = input.getValue().getAsJsonObject();
            if (field.has("is_secret") && field.get("is_secret").getAsBoolean()) {
                field.addProperty("value", token);
            }
        }
        JsonObject data = new JsonObject();
        data.add("inputs", kept);
        JsonObject reply = status("RESPONSE_OK");
        reply.add("data", data);
        return reply;
    }

    /** Starts a verification for the step's action, when the inputs hold an account's token; the answer is its link. */
    private JsonObject startVerification(JsonObject request) {
        String inputs = request.has("inputs") ? request.get("inputs").getAsString() : "";
        JsonObject fields = inputs.isEmpty() ? new JsonObject() : gson.fromJson(inputs, JsonObject.class);
        String token = value(fields.has("inputs") ? fields.getAsJsonObject("inputs") : fields, "client_id");
        if (!accounts.containsKey(token)) {
            return status("RESPONSE_ERROR_JUMIO_TOKEN_INVALID");
        }
        String id = "verification-" + (verifications.size() + 1);
        JsonObject verification = request.deepCopy();
        verification.addProperty("account", token);
        verification.addProperty("status", "PENDING");
        verifications.put(id, verification);
        JsonObject link = new JsonObject();
        link.addProperty("url", url() + "/verify/" + id);
        JsonArray links = new JsonArray();
        links.add(link);
        JsonObject data = new JsonObject();
        data.add("links", links);
        JsonObject reply = status("RESPONSE_OK");
        reply.add("data", data);
        return reply;
    }

    private static String value(JsonObject inputs, String name) {
        JsonElement field = inputs == null ? null : inputs.get(name);
        JsonElement value = field != null && field.isJsonObject() ? field.getAsJsonObject().get("value") : null;
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject status(String status) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        return reply;
    }
}
