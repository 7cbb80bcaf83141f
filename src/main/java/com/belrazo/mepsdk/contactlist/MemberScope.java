/*
 * Names three member scopes: all, external and internal; the enum holds no behaviour.
 */
package com.belrazo.mepsdk.contactlist;

public enum MemberScope {
    ALL,
    EXTERNAL,
    INTERNAL
}
