/*
 * Lists the two view modes, tile and list, with no behaviour.
 */
package com.belrazo.binder.model;

public enum ViewMode {
    TILE,
    LIST
}
