/*
 * Read-only accessors over an entity's stored fields: a key, its string value, and a numeric value
 * read as a long.
 */
package com.belrazo.binder.model.entity;

public class KeyValue extends EntityBase {
    public String getKey() {
        return getString("key");
    }

    public long getIntValue() {
        return getLong("int_value");
    }

    public String getValue() {
        return getString("value");
    }
}
