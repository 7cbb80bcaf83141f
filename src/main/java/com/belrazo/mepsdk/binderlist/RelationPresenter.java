package com.belrazo.mepsdk.binderlist;

import com.belrazo.binder.model.entity.BinderTemplate;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.channel.repo.ChannelRepository;
import callbacks.ChangeListener;
import app.feed.CoreManager;
import app.feed.ListListener;

/**
 * Links channel templates to chat binders by board id and forwards repository changes to the view.
 */
public class RelationPresenter implements RelationContract, ChangeListener<BinderTemplate> {

    private RelationView view;
    private ChannelRepository repository;

    /**
     * Only a created binder re-links the templates. Deletes and updates send null to the view
     * without matching again.
     */
    ListListener<UserBinder> binderListener = new ListListener<UserBinder>() {
        @Override
        public void onDeleted(Collection<UserBinder> items) {
            if (view != null) {
                view.showUpdatedRelations(null);
            }
        }

        @Override
        public void onCreated(Collection<UserBinder> items) {
            bindRelationBinders();
        }

        @Override
        public void onUpdated(Collection<UserBinder> items) {
            if (view != null) {
                view.showUpdatedRelations(null);
            }
        }
    };

    @Override
    public void attachView(RelationView view) {
        this.view = view;
        bindRelationBinders();
    }

    /**
     * Does nothing before init. repository.getChannels() must not return null, because isEmpty is
     * called on it. If the binder list is null, templates are shown without linking.
     */
    private void bindRelationBinders() {
        if (repository != null) {
            List<UserBinder> binders = CoreManager.getInstance().getChatRepository().retrieve();
            List<BinderTemplate> relations = repository.getChannels();
            if (binders != null && !relations.isEmpty()) {
                Map<String, UserBinder> map = new HashMap<>();
                for (UserBinder binder : binders) {
                    // If two binders share a board id, the later one wins.
                    map.put(binder.getBoardId(), binder);
                }
                for (BinderTemplate relation : relations) {
                    String binderId = relation.getBinderId();
                    UserBinder binder = map.get(binderId);
                    // A template with no matching binder keeps whatever binder it already had.
                    if (binder != null) {
                        relation.setBinder(binder);
                    }
                }

            }
            if (view != null) {
                view.showLoadedRelations(relations);
            }
        }
    }

    @Override
    public void detachView() {
        view = null;

    }

    @Override
    public void initialize(Void opts) {
        repository = new ChannelRepository();
        repository.setChangeListener(this);
        CoreManager.getInstance().getChatRepository().addListener(binderListener);
    }

    @Override
    public void cleanup() {
        // The repository is released but its reference is kept, so a later bindRelationBinders
        // would still use it.
        if (repository != null) {
            repository.release();
        }

        CoreManager.getInstance().getChatRepository().removeListener(binderListener);
    }

    @Override
    public void onRelationsAdded(List<BinderTemplate> list) {
        if (view != null) {
            view.showAddedRelations(list);
        }
    }

    @Override
    public void onRelationsRemoved(List<BinderTemplate> list) {
        if (view != null) {
            view.showRemovedRelations(list);
        }
    }

    @Override
    public void onRelationsUpdated(List<BinderTemplate> list) {
        if (view != null) {
            view.showUpdatedRelations(list);
        }
    }
}
