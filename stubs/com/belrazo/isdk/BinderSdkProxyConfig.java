package com.belrazo.isdk;

/** Stand-in for the native client core's proxy settings. */
public class BinderSdkProxyConfig {
}
