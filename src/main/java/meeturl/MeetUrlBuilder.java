package meeturl;

/**
 * Builds the link of a meet held on the org's own service: the server address followed by the
 * meet's session key, e.g. "https://acme.example.com/123456789". A server given without a scheme
 * gets https.
 */
public final class MeetUrlBuilder {

    private MeetUrlBuilder() {
    }

    public static String build(String sessionKey, String serverPath) {
        String base = serverPath == null ? "" : serverPath.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        if (!base.isEmpty() && !base.startsWith("http://") && !base.startsWith("https://")) {
            base = "https://" + base;
        }
        return base + "/" + (sessionKey == null ? "" : sessionKey);
    }
}
