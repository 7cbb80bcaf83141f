package com.belrazo.mxtp;

/**
 * Stand-in for the maker's network transport library's proxy: the proxy a co-browse connection
 * goes through. Only its type is used here.
 */
public class NetworkProxy {
}
