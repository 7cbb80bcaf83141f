package proxy;

import android.text.TextUtils;

/**
 * The HTTP proxy the app's own web clients go through, and the credentials it asks for, read from
 * the system proxy properties (http.proxyHost, http.proxyPort, http.proxyUser,
 * http.proxyPassword), the same ones ApplicationDelegate.isProxyAuthNeeded checks.
 */
public final class ProxyAuthManager {

    /** One proxy endpoint with its credentials; name and pass are null when none are set. */
    public static final class ProxyInfo {
        public final String proxy;
        public final int port;
        public final String name;
        public final String pass;

        ProxyInfo(String proxy, int port, String name, String pass) {
            this.proxy = proxy;
            this.port = port;
            this.name = name;
            this.pass = pass;
        }
    }

    private static final ProxyAuthManager INSTANCE = new ProxyAuthManager();

    private ProxyAuthManager() {
    }

    public static ProxyAuthManager getInstance() {
        return INSTANCE;
    }

    /**
     * Null when no proxy host is set. The properties are read on every call, so a proxy set later
     * applies to the next request.
     */
    public ProxyInfo getProxyInfo() {
        String host = System.getProperty("http.proxyHost");
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        int port;
        try {
            port = Integer.parseInt(System.getProperty("http.proxyPort", "80"));
        } catch (NumberFormatException e) {
            port = 80;
        }
        return new ProxyInfo(host, port, System.getProperty("http.proxyUser"), System.getProperty("http.proxyPassword"));
    }
}
