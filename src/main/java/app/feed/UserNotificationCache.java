/*
 * Holds the user's notifications in memory as an ObjectRepository subclass, keyed by entry id
 * only. newSubscribeRequest asks for the current user's user_notifications property, and
 * extractChanges pulls that list from a response. convertItems replaces the map's contents with a
 * full list, and classifyChanges applies ADD, UPDATE and DELETE deltas to it.
 */
package app.feed;

import android.text.TextUtils;

import apimodel.ApiRequest;
import apimodel.ResponseData;

import com.belrazo.binder.model.entity.UserNotification;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import rpc.BinderService;

/**
 * Keep track of notification in memory.
 */
class UserNotificationCache extends ObjectRepository<UserNotification> {

    /**
     * Sole store behind loadCachedItems, convertItems and classifyChanges. Both a full load and
     * clearCache empty it.
     */
    private final HashMap<String, UserNotification> notificationsById;

    UserNotificationCache(BinderService _client) {
        super(_client);

        tag = UserNotificationCache.class.getSimpleName();
        notificationsById = new HashMap<>();
    }

    @Override
    protected ApiRequest newSubscribeRequest() {
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setTargetId(client.getUserId());
        request.addParam("property", "user_notifications");
        return request;
    }

    @Override
    protected Collection<UserNotification> loadCachedItems() {
        // A new list each call, so changes to it do not reach the map. The order is HashMap order.
        return new ArrayList<>(notificationsById.values());
    }

    @Override
    protected void clearCache() {
        clearNotifications();
    }

    @Override
    protected Collection<ResponseData> extractChanges(ResponseData _resp) {
        // A null response, or one without the list, becomes an empty list so the loops below
        // simply skip.
        List<ResponseData> items = _resp != null ? _resp.getList("user_notifications") : null;
        return items == null ? Collections.<ResponseData>emptyList() : items;
    }

    @Override
    protected Collection<UserNotification> convertItems(Collection<ResponseData> items) {
        // A full list replaces the map. Records with an empty id are dropped, and a repeated id
        // keeps the last record.
        clearNotifications();
        for (ResponseData item: items) {
            UserNotification notification = parseNotification(item, client.getUserId());
            if (notification == null) continue;
            notificationsById.put(notification.getId(), notification);
        }
        return new ArrayList<>(notificationsById.values());
    }

    @Override
    protected void classifyChanges(Collection<ResponseData> items,
                                   Collection<UserNotification> toAdd, Collection<UserNotification> toUpdate, Collection<UserNotification> toDelete) {
        for (ResponseData item: items) {
            UserNotification notification = parseNotification(item, client.getUserId());
            if (notification == null) continue;

            String itemId = notification.getId();
            UserNotification oldNotification = notificationsById.get(itemId);
            String operation = item.getString(
                    "operation");
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                // An ADD for a known id is reported as an update with the stored instance, which
                // is not replaced by the new record.
                if (oldNotification == null) {
                    notificationsById.put(itemId, notification);
                    toAdd.add(notification);
                } else {
                    toUpdate.add(oldNotification);
                }
            } else if ("DELETE".equals(operation)) {
                // Only known ids are removed and reported. Unknown ids and other operation values
                // leave the map as it is.
                if (oldNotification != null) {
                    notificationsById.remove(itemId);
                    toDelete.add(oldNotification);
                }
            }
        }
    }

    private void clearNotifications() {
        notificationsById.clear();
    }

    /**
     * Returns null for a missing or empty id so both callers skip the record. Only the id is read;
     * the rest comes from the given user id.
     */
    private static UserNotification parseNotification(ResponseData _resp, String _binderId) {
        String itemId = _resp.getString("id");
        if (TextUtils.isEmpty(itemId)) return null;

        return new UserNotification(_binderId, itemId);
    }
}
