package com.belrazo.isdk;

/** Stand-in for the native client core's start-up settings. */
public class BinderSdkConfig {
    public BinderSdkCertConfig certConfig;
    public String appName;
    public String nativeLibraryDir;
    public String cachePath;
    public String domainUrl;
    public String domainWss;
}
