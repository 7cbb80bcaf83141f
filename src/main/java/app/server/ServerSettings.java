/*
 * Builds server addresses from either a bare host or an explicit web URI plus socket URI, and
 * exposes them through the inner provider that getValues returns. The constructor that is used
 * decides which fields are null. Each address getter checks the host first and falls back to the
 * URI fields when the host is empty.
 */
package app.server;

import android.net.Uri;
import android.text.TextUtils;

import app.ApplicationDelegate;
import app.BizServerFactory;
import app.ServerValuesProvider;

public class ServerSettings implements BizServerFactory {

    private final String host;
    private final String uri;
    private final String socketUri;

    private final ServerValuesProvider values = new ServerValues();

    public ServerSettings(String host) {
        this.host = host;
        this.uri = null;
        this.socketUri = null;
    }

    @Override
    public ServerValuesProvider getValues() {
        return values;
    }

    public ServerSettings(String uri, String socketUri) {
        this.host = null;
        this.uri = uri;
        this.socketUri = socketUri;
    }

    private class ServerValues implements ServerValuesProvider {

        @Override
        public String getHost() {
            if (!TextUtils.isEmpty(host)) {
                return host;
            } else if (!TextUtils.isEmpty(uri)) {
                // If the URI has no host part, for example a relative path, the default below is
                // returned.
                Uri u = Uri.parse(uri);
                if (!TextUtils.isEmpty(u.getHost())) {
                    return u.getHost();
                }
            }
            // Default host when neither a host nor a parsable URI was given
            return "chat.example";
        }

        @Override
        public String getSocketUrl() {
            if (!TextUtils.isEmpty(host)) {
                return host.startsWith("https://") ? host.replaceFirst("https://", "wss://") : "wss://" + host;
            } else {
                // With the two-argument constructor, the socket URI is returned exactly as given,
                // including null.
                return socketUri;
            }
        }

        @Override
        public String getUrl() {
            if (!TextUtils.isEmpty(host)) {
                return host.startsWith("https://") ? host : "https://" + host;
            } else {
                return uri;
            }
        }

        @Override
        public String getUserAgent() {
            String cachedName = ApplicationDelegate.getInstance().getCachedAppName();
            // Both a null and an empty cached name fall back to the fixed agent string.
            return TextUtils.isEmpty(cachedName) ? "Example Client" : cachedName;
        }

        @Override
        public int getVersion() {
            return 240927;
        }
    }
}
