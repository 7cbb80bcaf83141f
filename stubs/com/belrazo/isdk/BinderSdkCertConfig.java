package com.belrazo.isdk;

/** Stand-in for the native client core's certificate settings. */
public class BinderSdkCertConfig {
    public boolean ignorBadCert;
}
