package integrationserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the outside envelope-signing integration (the client's DocuSignApi calls under
 * integration/docusign/), which can't be had here: a small HTTP server on the loopback address
 * that keeps the envelopes made through it, with their signers, from the calls' own parameters.
 *
 * Sign-in is a plain stand-in: a call whose "Integration access_token=..., auth_id=..." header
 * carries both is a signed-in user of the account acct-{auth_id} (userinfo names it); calls on
 * another account's envelopes, or without both, are refused.
 *
 * The client core stand-in (upload.UploadService) forwards the SDK's HTTP requests here when the
 * setting integration.server (a system property, the server's base URL) names it;
 * {@link #main} serves it on a port of this machine.
 */
public class DocuSignIntegrationServer extends JsonHttpServer {
    private static final String PREFIX = "/integration/docusign/";
    /** Envelopes by id: the create call's body, with account_id, status and signers by recipient id. */
    private final Map<String, JsonObject> envelopes = new LinkedHashMap<>();

    public DocuSignIntegrationServer(int port) throws IOException {
        super(port);
    }

    /** The envelopes kept, by id. */
    public synchronized Map<String, JsonObject> envelopes() {
        return new LinkedHashMap<>(envelopes);
    }

    public static void main(String[] args) throws IOException {
        DocuSignIntegrationServer server = new DocuSignIntegrationServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("-Dintegration.server=" + server.url());
    }

    @Override
    protected synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> auth = auth(exchange.getRequestHeaders().getFirst("Authorization"));
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject body = text.isEmpty() ? new JsonObject() : gson.fromJson(text, JsonObject.class);
        JsonElement reply;
        int status = 200;
        if (!path.startsWith(PREFIX)) {
            reply = null;
        } else if (auth.get("access_token") == null || auth.get("auth_id") == null) {
            status = 401;
            reply = code("RESPONSE_ERROR_CENTRAL_OAUTH2");
        } else {
            reply = docuSign(method, path.substring(PREFIX.length()).split("/"), body, "acct-" + auth.get("auth_id"));
        }
        if (reply == null) {
            status = status == 200 ? 404 : status;
            reply = code("RESPONSE_ERROR");
        }
        reply(exchange, status, reply);
    }

    /** The calls: userinfo, accounts, an account's auth and envelopes, an envelope's recipients. */
    private JsonElement docuSign(String method, String[] path, JsonObject body, String account) {
        if (path.length == 1 && path[0].equals("userinfo")) {
            JsonObject user = new JsonObject();
            user.addProperty("id", "user-" + account);
            JsonObject reply = new JsonObject();
            reply.addProperty("account_id", account);
            reply.addProperty("base_uri", url());
            reply.add("user", user);
            return reply;
        }
        if (path.length < 2 || !path[0].equals("accounts") || !path[1].equals(account)) {
            return null;
        }
        if (path.length == 3 && path[2].equals("auth")) {
            return code("RESPONSE_OK");
        }
        if (path.length == 3 && path[2].equals("envelopes") && method.equals("POST")) {
            String id = UUID.randomUUID().toString();
            JsonObject envelope = body.deepCopy();
            envelope.addProperty("envelope_id", id);
            envelope.addProperty("account_id", account);
            envelope.addProperty("status", "created");
            JsonObject signers = new JsonObject();
            JsonObject recipientIds = new JsonObject();
            JsonArray given = body.has("signers") ? body.getAsJsonArray("signers") : new JsonArray();
            for (int i = 0; i < given.size(); i++) {
                JsonObject signer = given.get(i).getAsJsonObject().deepCopy();
                String recipientId = signer.has("recipient_id") ? signer.get("recipient_id").getAsString() : String.valueOf(i + 1);
                signer.addProperty("recipient_id", recipientId);
                signer.addProperty("routing_order", i + 1);
                signers.add(recipientId, signer);
                recipientIds.addProperty(String.valueOf(i + 1), recipientId);
            }
            envelope.add("signers", signers);
            envelopes.put(id, envelope);
            JsonObject data = new JsonObject();
            data.addProperty("envelope_id", id);
            data.add("recipient_ids", recipientIds);
            JsonObject reply = code("RESPONSE_OK");
            reply.addProperty("envelope_id", id);
            reply.add("data", data);
            return reply;
        }
        JsonObject envelope = path.length >= 4 && path[2].equals("envelopes") ? envelopes.get(path[3]) : null;
        if (envelope == null || !account.equals(envelope.get("account_id").getAsString())) {
            return null;
        }
        JsonObject signers = envelope.getAsJsonObject("signers");
        if (path.length == 4 && method.equals("PUT")) {
            // Giving a draft its title and description sends it to its signers.
            for (String key : body.keySet()) {
                envelope.add(key, body.get(key));
            }
            envelope.addProperty("status", "sent");
            return code("RESPONSE_OK");
        }
        if (path.length == 4 && method.equals("DELETE")) {
            envelopes.remove(path[3]);
            return code("RESPONSE_OK");
        }
        if (path.length == 5 && path[4].equals("recipients")) {
            if (method.equals("GET")) {
                JsonArray items = new JsonArray();
                for (String id : signers.keySet()) {
                    items.add(signers.get(id));
                }
                JsonObject data = new JsonObject();
                data.add("items", items);
                data.add("pinned_items", new JsonArray());
                JsonObject reply = code("RESPONSE_OK");
                reply.addProperty("status", envelope.get("status").getAsString());
                reply.add("data", data);
                return reply;
            }
            for (String kind : new String[]{"signers", "carbon_copies"}) {
                JsonArray given = body.has(kind) ? body.getAsJsonArray(kind) : new JsonArray();
                for (JsonElement element : given) {
                    JsonObject recipient = element.getAsJsonObject().deepCopy();
                    String id = recipient.get("recipient_id").getAsString();
                    if (method.equals("DELETE")) {
                        signers.remove(id);
                    } else if (method.equals("PUT")) {
                        recipient.addProperty("is_carbon_copy", kind.equals("carbon_copies"));
                        signers.add(id, recipient);
                    }
                }
            }
            return code("RESPONSE_OK");
        }
        return null;
    }

    /** The fields of an "Integration access_token=..., auth_id=..." header; empty and "null" ones left out. */
    private static Map<String, String> auth(String header) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (header != null) {
            for (String part : header.replaceFirst("^Integration\\s+", "").split(",")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && !kv[1].isEmpty() && !kv[1].equals("null")) {
                    fields.put(kv[0], kv[1]);
                }
            }
        }
        return fields;
    }
}
