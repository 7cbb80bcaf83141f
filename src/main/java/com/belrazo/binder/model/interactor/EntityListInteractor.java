/*
 * Declares how a list of BinderTemplate items is subscribed to, retrieved and torn down. init
 * takes a terms string and the listener that receives batches of added, updated and deleted
 * templates.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderTemplate;

import java.util.List;

public interface EntityListInteractor {

    void subscribe(Callback<List<BinderTemplate>> callback);

    void unsubscribe();

    /** The teardown name the presenters call; hands on to unsubscribe(). */
    default void cleanup() {
        unsubscribe();
    }

    void retrieveChannels(Callback<List<BinderTemplate>> callback);

    interface EntityListListener {
        void onItemsAdded(List<BinderTemplate> entity);

        void onItemsUpdated(List<BinderTemplate> entity);

        void onItemsDeleted(List<BinderTemplate> entity);
    }

    void init(String terms, EntityListListener listener);

}
