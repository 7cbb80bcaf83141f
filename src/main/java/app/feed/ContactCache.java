/*
 * Holds the user's contacts in memory as an ObjectRepository subclass, indexed both by entry id
 * and by user id. newSubscribeRequest asks for the current user's contacts property, and
 * extractChanges pulls the contacts list out of a response. convertItems rebuilds both maps from a
 * full list, while classifyChanges applies ADD, UPDATE and DELETE records to them. The two maps
 * are updated together so that findByUserId sees the same entries as loadCachedItems.
 */
package app.feed;

import android.text.TextUtils;

import apimodel.ApiRequest;
import apimodel.ResponseData;

import com.belrazo.binder.model.entity.ResourceEntry;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import rpc.BinderService;

/**
 * Keep track of contacts in memory.
 */
final class ContactCache extends ObjectRepository<ResourceEntry> {

    // List of all contacts. key is itemEntity id
    private final HashMap<String, ResourceEntry> itemsById;

    // List of all contacts. key is user id
    private final HashMap<String, ResourceEntry> itemsByUserId;

    ContactCache(BinderService _client) {
        super(_client);

        tag = ContactCache.class.getSimpleName();
        itemsByUserId = new HashMap<>();
        itemsById = new HashMap<>();

        addListener(null);
    }

    @Override
    protected ApiRequest newSubscribeRequest() {
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setTargetId(client.getUserId());
        request.addParam("property", "contacts");
        request.addBooleanParam("is_initall_contact", true);
        return request;
    }

    /**
     * Returns a new list, so callers can change it without touching the cache. Its order follows
     * HashMap iteration and is not stable.
     */
    @Override
    protected Collection<ResourceEntry> loadCachedItems() {
        return new ArrayList<>(itemsById.values());
    }

    @Override
    protected void clearCache() {
        clearMaps();
    }

    @Override
    protected Collection<ResponseData> extractChanges(ResponseData _resp) {
        // A null response, or one without a contacts list, yields an empty list rather than null,
        // so the change loops simply do nothing.
        List<ResponseData> items = _resp != null ? _resp.getList("contacts") : null;
        return items == null ? Collections.<ResponseData>emptyList() : items;
    }

    @Override
    protected Collection<ResourceEntry> convertItems(Collection<ResponseData> items) {
        // A full list replaces everything: both maps are emptied first and records with an empty
        // id are dropped. A repeated id or user id keeps the last record seen.
        clearMaps();
        for (ResponseData item: items) {
            ResourceEntry contact = parseContact(item, client.getUserId());
            if (contact == null) continue;
            itemsById.put(contact.getId(), contact);
            itemsByUserId.put(contact.getUserId(), contact);
        }
        return new ArrayList<>(itemsById.values());
    }

    @Override
    protected void classifyChanges(Collection<ResponseData> items,
                                   Collection<ResourceEntry> toAdd, Collection<ResourceEntry> toUpdate, Collection<ResourceEntry> toDelete) {
        for (ResponseData item: items) {
            ResourceEntry contact = parseContact(item, client.getUserId());
            if (contact == null) continue;

            String itemId = contact.getId();
            ResourceEntry oldContact = itemsById.get(itemId);
            String operation = item.getString(
                    "operation");
            // ADD on a known id is treated as an update. The stored entry is kept, and the old
            // instance, not the newly parsed one, is reported.
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                if (oldContact == null) {
                    itemsById.put(itemId, contact);
                    itemsByUserId.put(contact.getUserId(), contact);
                    toAdd.add(contact);
                } else {
                    toUpdate.add(oldContact);
                }
            } else if ("DELETE".equals(operation)) {
                // The user-id entry is removed through the stored entry's user id, so both maps
                // lose the same contact. A DELETE for an unknown id is ignored.
                if (oldContact != null) {
                    itemsById.remove(itemId);
                    itemsByUserId.remove(oldContact.getUserId());
                    toDelete.add(oldContact);
                }
            }
            // The counts differ when two entries share a user id, because the user-id map then
            // holds only one of them. The check only logs and changes nothing.
            if (itemsByUserId.size() != itemsById.size())
                Log.w(tag, "Unmatched cache size: userId={}, itemId={}", itemsByUserId.size(), itemsById.size());
        }
    }

    ResourceEntry findByUserId(String _userId) {
        return itemsByUserId.get(_userId);
    }

    private void clearMaps() {
        itemsById.clear();
        itemsByUserId.clear();
    }

    /**
     * Returns null for a missing or empty id so callers skip the record. Only the id is read from
     * the record; the rest of the entry comes from the given user id.
     */
    private static ResourceEntry parseContact(ResponseData _resp, String _binderId) {
        String itemId = _resp.getString("id");
        if (TextUtils.isEmpty(itemId)) return null;

        return new ResourceEntry(_binderId, itemId);
    }
}
