/*
 * Holds the user's relations in memory as an ObjectRepository subclass, with one map keyed by
 * entry id and one keyed by user id. newSubscribeRequest targets the current user's relations
 * property, and extractChanges reads the relations list from a response. convertItems rebuilds
 * both maps from a full list, and classifyChanges applies ADD, UPDATE and DELETE deltas.
 * findByUserId answers from the user-id map, which each change keeps paired with the id map.
 */
package app.feed;

import android.text.TextUtils;

import apimodel.ApiRequest;
import apimodel.ResponseData;

import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import rpc.BinderService;

/**
 * Keep track of relations in memory.
 */
final class RelationCache extends ObjectRepository<UserRelation> {

    // List of all relations. key is itemEntity id
    private final HashMap<String, UserRelation> itemsById;

    // List of all relations. key is user id
    private final HashMap<String, UserRelation> itemsByUserId;

    RelationCache(BinderService _client) {
        super(_client);

        tag = RelationCache.class.getSimpleName();
        itemsByUserId = new HashMap<>();
        itemsById = new HashMap<>();

        addListener(null);
    }

    @Override
    protected ApiRequest newSubscribeRequest() {
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setTargetId(client.getUserId());
        request.addParam("property", "relations");
        return request;
    }

    @Override
    protected Collection<UserRelation> loadCachedItems() {
        return new ArrayList<>(itemsById.values());
    }

    @Override
    protected void clearCache() {
        clearCaches();
    }

    @Override
    protected Collection<ResponseData> extractChanges(ResponseData _resp) {
        // Missing response or missing relations list both become an empty list, never null.
        List<ResponseData> items = _resp != null ? _resp.getList("relations") : null;
        return items == null ? Collections.<ResponseData>emptyList() : items;
    }

    @Override
    protected Collection<UserRelation> convertItems(Collection<ResponseData> items) {
        // A full list starts from empty maps. Records without an id are skipped, and when two
        // records share an id or a user id, the later one wins.
        clearCaches();
        for (ResponseData item: items) {
            UserRelation relation = parseRelation(item, client.getUserId());
            if (relation == null) continue;
            itemsById.put(relation.getId(), relation);
            itemsByUserId.put(relation.getUserId(), relation);
        }
        return new ArrayList<>(itemsById.values());
    }

    @Override
    protected void classifyChanges(Collection<ResponseData> items,
                                   Collection<UserRelation> toAdd, Collection<UserRelation> toUpdate, Collection<UserRelation> toDelete) {
        for (ResponseData item: items) {
            UserRelation relation = parseRelation(item, client.getUserId());
            if (relation == null) continue;

            String itemId = relation.getId();
            UserRelation oldRelation = itemsById.get(itemId);
            String operation = item.getString(
                    "operation");
            // An ADD for an id already held counts as an update. The stored relation stays, and it
            // is that older instance that goes into toUpdate.
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                if (oldRelation == null) {
                    itemsById.put(itemId, relation);
                    itemsByUserId.put(relation.getUserId(), relation);
                    toAdd.add(relation);
                } else {
                    toUpdate.add(oldRelation);
                }
            } else if ("DELETE".equals(operation)) {
                // Removal uses the stored relation's user id so both maps drop the same entry. A
                // DELETE for an id not held, or any other operation, changes nothing.
                if (oldRelation != null) {
                    itemsById.remove(itemId);
                    itemsByUserId.remove(oldRelation.getUserId());
                    toDelete.add(oldRelation);
                }
            }
            // Two relations with the same user id leave the user-id map one short, which this only
            // logs.
            if (itemsByUserId.size() != itemsById.size())
                Log.w(tag, "Unmatched cache size: userId={}, itemId={}", itemsByUserId.size(), itemsById.size());
        }
    }

    UserRelation findByUserId(String _userId) {
        return itemsByUserId.get(_userId);
    }

    private void clearCaches() {
        itemsById.clear();
        itemsByUserId.clear();
    }

    /**
     * An empty or missing id gives null, which both callers treat as "skip this record". The
     * relation is built from the supplied user id and the record's id alone.
     */
    private static UserRelation parseRelation(ResponseData _resp, String _binderId) {
        String itemId = _resp.getString("id");
        if (TextUtils.isEmpty(itemId)) return null;

        return new UserRelation(_binderId, itemId);
    }
}
