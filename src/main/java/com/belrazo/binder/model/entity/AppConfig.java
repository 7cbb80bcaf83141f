/*
 * Holds a web app's client id, app id, name and universal flag in final fields that are set once
 * by the constructor and read through getters. toString prints all four, for logs.
 */
package com.belrazo.binder.model.entity;

/**
 * A web app's configuration as READ_APP_CONFIG returns it.
 */
public class AppConfig {
    private final String appClientId;
    private final String webAppId;
    private final String appName;
    private final boolean universal;

    public AppConfig(String appClientId, String webAppId, String appName, boolean universal) {
        this.appClientId = appClientId;
        this.webAppId = webAppId;
        this.appName = appName;
        this.universal = universal;
    }

    public String getAppClientId() {
        return appClientId;
    }

    public String getWebAppId() {
        return webAppId;
    }

    public String getAppName() {
        return appName;
    }

    public boolean isUniversal() {
        return universal;
    }

    @Override
    public String toString() {
        // Null fields print as the text null, since string concatenation converts them.
        return "AppConfig{appClientId=" + appClientId + ", webAppId=" + webAppId + ", appName=" + appName
                + ", universal=" + universal + "}";
    }
}
