/*
 * Keeps the subset of cached contacts that count as collaborators in a map keyed by contact id,
 * and reports changes to that subset to its own listeners. A contact qualifies when the relation
 * cache has no relation for its user id and either the current profile settings or the contact
 * reports isBot. The constructor subscribes to the contact and relation caches and fills the map.
 * Each later cache callback re-checks the affected contacts and emits created, updated or deleted
 * batches. release undoes the subscriptions and empties all state.
 */
package app.feed;

import util.ListenerSet;
import app.util.CollectionUtils;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.ResourceEntry;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Repository component that maintains the collaborator list of the current user.
 */
final class CollaboratorRepository {

    private static final String TAG = "a";
    /**
     * Keyed by contact id, not user id; lookups by user id first resolve the contact through the
     * contact cache.
     */
    private final HashMap<String, ResourceEntry> contactsById = new HashMap<>();
    private final ListenerSet<RepositoryListener<ResourceEntry>> listeners = new ListenerSet<>();
    /**
     * Set at the end of the initial load and cleared by release; a new listener gets a snapshot
     * only while it is true.
     */
    private boolean loaded = false;

    private final RelationCache relationRepository;
    private final ContactCache contactRepository;

    CollaboratorRepository(RelationCache relations, ContactCache contacts) {
        contactRepository = contacts;
        relationRepository = relations;
        loadInitial();
    }

    /**
     * Any relation for the contact's user id hides the contact, regardless of the isBot flags.
     */
    private boolean isVisible(ResourceEntry contact) {
        UserRelation relation = relationRepository.findByUserId(contact.getUserId());
        if (relation != null) {
            return false;
        }

        return MyProfileInteractorImpl.getInstance().getSettings().isBot() || contact.isBot();
    }

    private void notifyCollaboratorsCreated(Collection<ResourceEntry> created) {
        if (CollectionUtils.isEmpty(created)) {
            return;
        }

        // Iterates over a copy so listeners may unregister during the callback; each listener gets
        // its own copy of the batch.
        List<ListListener<ResourceEntry>> listeners = new ArrayList<>(this.listeners);
        for (ListListener<ResourceEntry> listener : listeners) {
            listener.onCreated(new ArrayList<>(created));
        }
    }

    private void notifyCollaboratorsUpdated(Collection<ResourceEntry> updated) {
        if (CollectionUtils.isEmpty(updated)) {
            return;
        }

        List<ListListener<ResourceEntry>> listeners = new ArrayList<>(this.listeners);
        for (ListListener<ResourceEntry> listener : listeners) {
            listener.onUpdated(new ArrayList<>(updated));
        }
    }

    private void notifyCollaboratorsDeleted(Collection<ResourceEntry> deleted) {
        if (CollectionUtils.isEmpty(deleted)) {
            return;
        }

        List<ListListener<ResourceEntry>> listeners = new ArrayList<>(this.listeners);
        for (ListListener<ResourceEntry> listener : listeners) {
            listener.onDeleted(new ArrayList<>(deleted));
        }
    }

    private void loadInitial() {
        // Subscribes before reading the items; both onItemsLoaded callbacks are empty, so the
        // initial content comes only from getItems below.
        contactRepository.addListener(contactListener);
        relationRepository.addListener(relationListener);

        Collection<ResourceEntry> contacts = contactRepository.getItems();
        for (ResourceEntry contact : contacts) {
            if (isVisible(contact)) {
                contactsById.put(contact.getId(), contact);
            }
        }
        loaded = true;
    }

    /**
     * Null when the contact cache has no contact for the user id, or when that contact's id is not
     * in the map.
     */
    ResourceEntry getCollaborator(String userId) {
        EntityBase contact = contactRepository.findByUserId(userId);
        return (contact == null) ? null : contactsById.get(contact.getId());
    }

    boolean isCollaborator(User2 user) {
        return getCollaborator(user.getUserId()) != null;
    }

    /**
     * Also disposes the contact cache; afterwards addListener registers without a snapshot because
     * loaded is false.
     */
    void release() {
        relationRepository.removeListener(relationListener);
        contactRepository.removeListener(contactListener);
        contactRepository.dispose();

        contactsById.clear();
        listeners.clear();

        loaded = false;
    }

    /**
     * A listener added after the initial load gets the current collaborators at once.
     */
    void addListener(RepositoryListener<ResourceEntry> listener) {
        // Null listeners and ones the set does not accept get nothing; before loading or after
        // release a listener is only registered.
        if (listener != null && listeners.add(listener) && loaded) {
            listener.onItemsLoaded(new ArrayList<>(contactsById.values()));
        }
    }

    void removeListener(RepositoryListener<ResourceEntry> listener) {
        listeners.remove(listener);
    }

    private final RepositoryListener<UserRelation> relationListener = new RepositoryListener<UserRelation>() {
        @Override
        public void onDeleted(Collection<UserRelation> deleted2) {
            List<ResourceEntry> newCollaborators = new ArrayList<>(deleted2.size());
            // Contacts missing from the cache, still hidden or already collaborators yield no
            // event, so one contact is never reported as created twice here.
            for (User2 relation : deleted2) {
                ResourceEntry contact = contactRepository.findByUserId(relation.getUserId());
                if (contact == null) {
                    continue;
                }

                if (!isVisible(contact)) {
                    continue;
                }

                if (contactsById.containsKey(contact.getId())) {
                    continue;
                }

                contactsById.put(contact.getId(), contact);
                newCollaborators.add(contact);
            }

            Log.d(TAG, "Relations deleted, collaborators created={}", CollectionUtils.describe(newCollaborators));
            notifyCollaboratorsCreated(newCollaborators);
        }

        // Ignored, because visibility depends only on whether a relation exists.
        @Override
        public void onUpdated(Collection<UserRelation> changed3) {
        }

        @Override
        public void onCreated(Collection<UserRelation> created2) {
            List<ResourceEntry> deletedCollaborators = new ArrayList<>(created2.size());
            for (User2 relation : created2) {
                ResourceEntry contact = contactRepository.findByUserId(relation.getUserId());
                if (contact == null) {
                    continue;
                }

                // Removal doubles as the membership test; isVisible is not consulted, since a new
                // relation always hides the contact.
                if (contactsById.remove(contact.getId()) == null) {
                    continue;
                }
                deletedCollaborators.add(contact);
            }

            Log.d(TAG, "Relations created, collaborators deleted={}", CollectionUtils.describe(deletedCollaborators));
            notifyCollaboratorsDeleted(deletedCollaborators);
        }

        @Override
        public void onItemsLoaded(Collection<UserRelation> items) {
        }
    };

    private final RepositoryListener<ResourceEntry> contactListener = new RepositoryListener<ResourceEntry>() {
        @Override
        public void onCreated(Collection<ResourceEntry> created2) {
            List<ResourceEntry> collaborators = new ArrayList<>(created2.size());
            for (ResourceEntry contact : created2) {
                if (!isVisible(contact)) {
                    continue;
                }

                // Stored without checking for an existing entry, so a contact delivered as created
                // twice is reported twice.
                contactsById.put(contact.getId(), contact);
                collaborators.add(contact);
            }

            Log.d(TAG, "Contacts created, collaborators created={}", CollectionUtils.describe(collaborators));
            notifyCollaboratorsCreated(collaborators);
        }

        @Override
        public void onUpdated(Collection<ResourceEntry> changed3) {
            List<ResourceEntry> created = new ArrayList<>(changed3.size());
            List<ResourceEntry> updated = new ArrayList<>(changed3.size());
            List<ResourceEntry> deleted = new ArrayList<>(changed3.size());
            for (ResourceEntry contact : changed3) {
                boolean visible = isVisible(contact);
                // Membership goes through isCollaborator, which resolves the user id via the
                // contact cache. Example: a collaborator whose user gained a relation exists but
                // is not visible, so it is removed and reported deleted; a hidden contact that
                // becomes visible is added and reported created.
                boolean exists = isCollaborator(contact);
                if (exists) {
                    if (visible) {
                        contactsById.put(contact.getId(), contact);
                        updated.add(contact);
                    } else {
                        contactsById.remove(contact.getId());
                        deleted.add(contact);
                    }
                } else if (visible) {
                    contactsById.put(contact.getId(), contact);
                    created.add(contact);
                }
            }
            Log.d(TAG, "Contacts updated, collaborators created={}, updated={}, deleted={}",
                    CollectionUtils.describe(created), CollectionUtils.describe(updated), CollectionUtils.describe(deleted));

            // Listeners hear created, then updated, then deleted; empty batches are skipped.
            notifyCollaboratorsCreated(created);
            notifyCollaboratorsUpdated(updated);
            notifyCollaboratorsDeleted(deleted);
        }

        @Override
        public void onDeleted(Collection<ResourceEntry> deleted2) {
            List<ResourceEntry> collaborators = new ArrayList<>(deleted2.size());
            for (ResourceEntry contact : deleted2) {
                // The removed map value is reported, not the incoming entry; contacts that were
                // never collaborators are dropped.
                ResourceEntry collaborator = contactsById.remove(contact.getId());
                if (collaborator != null) {
                    collaborators.add(collaborator);
                }
            }

            Log.d(TAG, "Contacts deleted, collaborators deleted={}", CollectionUtils.describe(collaborators));
            notifyCollaboratorsDeleted(collaborators);
        }

        @Override
        public void onItemsLoaded(Collection<ResourceEntry> items) {
        }
    };

    /**
     * A fresh list each call, detached from the map.
     */
    List<ResourceEntry> getAll() {
        return new ArrayList<>(contactsById.values());
    }
}
