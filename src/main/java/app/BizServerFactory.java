package app;

/**
 * Names the server that the SDK client talks to. Callers ask for the same values as the server
 * config, the server info or the biz server.
 */
public interface BizServerFactory {
    ServerValuesProvider getValues();

    default ServerValuesProvider getServerConfig() {
        return getValues();
    }

    default ServerValuesProvider getServerInfo() {
        return getValues();
    }

    default ServerValuesProvider getBizServer() {
        return getValues();
    }
}
