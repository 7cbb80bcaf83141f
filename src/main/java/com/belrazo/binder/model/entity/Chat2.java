/*
 * Wraps a chat binder entity. It reads the topic and meeting key from stored properties and holds
 * flagged, page and unread counts that callers set. hasCallTag sends a RETRIEVE_LIST request for
 * the tags property. It then blocks the calling thread on a latch until the response callback has
 * run checkCallTag, and returns what that scan found.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;

public class Chat2 extends BinderEntity {
    /**
     * Caches meet_key once it has been read. The AtomicReference lets a value set on one thread be
     * seen on another.
     */
    private AtomicReference<String> meetKey = new AtomicReference<>(null);
    private boolean isFlagged;
    private int pageCount;
    private int unreadCount;

    public Chat2(String objectId) {
        super(objectId);
    }

    /**
     * Sets result to true when a returned tag has key API_MXCallFlag and value "true". A failed
     * response, null data or a null tags list leaves result untouched, so the caller's false
     * stands. The type argument is not read.
     */
    private void checkCallTag(AtomicBoolean result, ApiResponse resp, String type) {
        if (resp.isSuccess()) {
            ResponseData data = resp.getData();
            if (data != null) {
                List<ResponseData> list = data.getList("tags");
                if (list != null) {
                    for (ResponseData elem : list) {
                        KeyValue tag = new KeyValue();
                        tag.setId(elem.getString("id"));
                        tag.setObjectId(getObjectId());
                        if ("API_MXCallFlag".equals(tag.getKey())
                                && Boolean.TRUE.toString().equals(tag.getValue())) {
                            result.set(true);
                        }
                    }
                }
            }
        }
    }

    public String getTopic() {
        return getString("topic");
    }

    public String getMeetKey() {
        // Reads meet_key while the cache is null or empty; once a non-empty value is held it is
        // returned without reading again.
        if (TextUtils.isEmpty(meetKey.get())) {
            meetKey.set(getString("meet_key"));
        }

        return meetKey.get();
    }

    public boolean isOpen() {
        return isFlagged;
    }

    public boolean hasCallTag() {
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(getObjectId());
        request.addParam("property", "tags");

        AtomicBoolean result = new AtomicBoolean(false);
        // The latch is what lets this method return a value. countDown sits in finally so that a
        // throwing checkCallTag still releases the waiting thread.
        CountDownLatch done = new CountDownLatch(1);
        client.startRequestAsync(request, (resp, type) -> {
            try {
                checkCallTag(result, resp, type);
            } finally {
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and falls through to return whatever result holds, which
            // is false if the callback has not set it.
            Thread.currentThread().interrupt();
        }
        return result.get();
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public void setFlagged(boolean flagged) {
        isFlagged = flagged;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }
}
