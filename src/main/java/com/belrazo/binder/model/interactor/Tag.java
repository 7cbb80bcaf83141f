/*
 * Exposes a tag as an EntityBase whose key, value and update time are read from its stored
 * attributes by name; toString prints the key and value but not the time.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.EntityBase;

public class Tag extends EntityBase {
    private long timestamp = 0l;

    public String getKey() {
        return this.getString("key");
    }

    public String getValue() {
        return this.getString("value");
    }

    public long getUpdatedTime() {
        return this.getLong2("updated_time");
    }

    @Override
    public String toString() {
        return "MxTag{" +
                "key=" + getKey() +
                ", value=" + getValue() +
                '}';
    }
}
