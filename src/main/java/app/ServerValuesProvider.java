package app;

import java.util.Locale;

/**
 * The values of one server: its host, https and wss addresses, and the user agent and version
 * that the client reports to it.
 */
public interface ServerValuesProvider {
    String getHost();

    String getSocketUrl();

    String getUrl();

    String getUserAgent();

    int getVersion();

    default String getServerName() {
        return getHost();
    }

    default String getDomainUrl() {
        return getUrl();
    }

    default String getDomainWss() {
        return getSocketUrl();
    }

    default String getAppName() {
        return getUserAgent();
    }

    default String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
