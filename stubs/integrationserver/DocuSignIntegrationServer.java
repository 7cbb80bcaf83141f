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
 * The account's templates (documents and signer roles) are made at the integration's own site:
 * here {@link #addTemplate} puts one on the server, and a draft made from it takes its documents
 * and roles; a document's file is served to the client's download as it was given.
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

    /** The account's templates by id: name, account_id, documents (with their files) and signer roles. */
    private final Map<String, JsonObject> templates = new LinkedHashMap<>();

    /**
     * A template the account's user made at the integration's own site: its documents are the
     * given files, its signers the named roles.
     */
    public synchronized String addTemplate(String account, String name, java.io.File[] documents, String... roles) {
        String id = UUID.randomUUID().toString();
        JsonObject template = new JsonObject();
        template.addProperty("template_id", id);
        template.addProperty("name", name);
        template.addProperty("account_id", account);
        JsonArray docs = new JsonArray();
        for (int i = 0; i < documents.length; i++) {
            JsonObject doc = new JsonObject();
            doc.addProperty("document_id", String.valueOf(i + 1));
            doc.addProperty("name", documents[i].getName());
            doc.addProperty("path", documents[i].getPath());
            docs.add(doc);
        }
        template.add("documents", docs);
        JsonArray signers = new JsonArray();
        for (int i = 0; i < roles.length; i++) {
            JsonObject signer = new JsonObject();
            signer.addProperty("recipient_id", String.valueOf(i + 1));
            signer.addProperty("name", roles[i]);
            signers.add(signer);
        }
        template.add("signers", signers);
        templates.put(id, template);
        return id;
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
        } else if (method.equals("GET") && document(path.substring(PREFIX.length()).split("/"), "acct-" + auth.get("auth_id")) != null) {
            // A document's file, as it was given (the client downloads it).
            byte[] bytes = java.nio.file.Files.readAllBytes(document(path.substring(PREFIX.length()).split("/"), "acct-" + auth.get("auth_id")).toPath());
            exchange.sendResponseHeaders(200, bytes.length);
            try (java.io.OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
            return;
        } else {
            reply = docuSign(method, path.substring(PREFIX.length()).split("/"), body, "acct-" + auth.get("auth_id"));
        }
        if (reply == null) {
            status = status == 200 ? 404 : status;
            reply = code("RESPONSE_ERROR");
        }
        reply(exchange, status, reply);
    }

    /** The calls: userinfo, accounts, an account's auth, templates and envelopes, an envelope's recipients and documents. */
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
        if (path.length == 3 && path[2].equals("templates")) {
            JsonArray list = new JsonArray();
            for (JsonObject template : templates.values()) {
                if (account.equals(template.get("account_id").getAsString())) {
                    JsonObject item = new JsonObject();
                    item.add("template_id", template.get("template_id"));
                    item.add("name", template.get("name"));
                    list.add(item);
                }
            }
            JsonObject reply = code("RESPONSE_OK");
            reply.add("templates", list);
            return reply;
        }
        JsonObject template = path.length == 4 && path[2].equals("templates") ? templates.get(path[3]) : null;
        if (template != null && account.equals(template.get("account_id").getAsString())) {
            JsonObject recipients = new JsonObject();
            recipients.add("signers", template.get("signers"));
            JsonObject data = new JsonObject();
            data.add("documents", template.get("documents"));
            data.add("recipients", recipients);
            JsonObject reply = code("RESPONSE_OK");
            reply.add("data", data);
            return reply;
        }
        if (path.length == 3 && path[2].equals("envelopes") && method.equals("POST")) {
            String id = UUID.randomUUID().toString();
            JsonObject envelope = body.deepCopy();
            JsonObject from = body.has("template_id") ? templates.get(body.get("template_id").getAsString()) : null;
            if (from != null && !body.has("signers")) {
                // A draft of a template: its documents, and its roles as the signers to fill in.
                body = body.deepCopy();
                body.add("signers", from.get("signers"));
                envelope.add("documents", from.get("documents"));
            }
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
        if (path.length == 5 && path[4].equals("documents")) {
            JsonObject reply = code("RESPONSE_OK");
            reply.add("data", envelope.has("documents") ? envelope.get("documents") : new JsonArray());
            return reply;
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

    /** The file of a template's or an envelope's document (…/{templates|envelopes}/{id}/documents/{document id}[/pages/{n}]). */
    private synchronized java.io.File document(String[] path, String account) {
        if (path.length < 6 || !path[0].equals("accounts") || !path[1].equals(account) || !path[4].equals("documents")) {
            return null;
        }
        JsonObject owner = path[2].equals("templates") ? templates.get(path[3]) : path[2].equals("envelopes") ? envelopes.get(path[3]) : null;
        if (owner == null || !owner.has("documents") || !account.equals(owner.get("account_id").getAsString())) {
            return null;
        }
        for (JsonElement doc : owner.getAsJsonArray("documents")) {
            if (doc.getAsJsonObject().get("document_id").getAsString().equals(path[5])) {
                return new java.io.File(doc.getAsJsonObject().get("path").getAsString());
            }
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
