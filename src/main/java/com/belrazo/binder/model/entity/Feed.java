/*
 * Reads a feed entry's creation time, base object, base object type and feed id, caching each
 * string once it is non-empty.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

public class Feed extends EntityBase {
    private String baseObjectType;
    private String baseObject;
    private String feedId;

    public Feed() {
    }

    public Feed(String id, String objectId) {
        super(id, objectId);
    }

    public long getCreatedTime() {
        return getLong2("created_time");
    }

    public String getBaseObject() {
        // Reads the property again on each call while the cached value is null or empty.
        if (TextUtils.isEmpty(baseObject)) {
            baseObject = getString("base_object");
        }

        return baseObject;
    }

    public String getBaseObjectType() {
        if (TextUtils.isEmpty(baseObjectType)) {
            baseObjectType = getString("base_object_type");
        }

        return baseObjectType;
    }

    public String getFeedId() {
        if (TextUtils.isEmpty(feedId)) {
            feedId = getString("feed");
        }

        return feedId;
    }
}
