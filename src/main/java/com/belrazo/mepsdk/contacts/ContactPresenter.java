package com.belrazo.mepsdk.contacts;

import app.ui.Presenter;

import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.BinderEntity;

import java.util.List;

/**
 * Drives a ContactListView for one BinderEntity: loads its contacts and fetches presence when asked.
 */
public interface ContactPresenter extends Presenter<ContactListView, BinderEntity>  {
    void setExcludeBots(boolean excludeBots);

    void setFetchPresence(boolean fetchPresence);

    void queryPresence(List<BoardUser> items);
}
