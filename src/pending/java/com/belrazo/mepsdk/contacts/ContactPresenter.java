package com.belrazo.mepsdk.contacts;

import app.ui.Presenter;

import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Binder2;

import java.util.List;

/**
 * Drives a ContactListView for one Binder2: loads its contacts and fetches presence when asked.
 */
public interface ContactPresenter extends Presenter<ContactListView, Binder2>  {
    void setExcludeBots(boolean excludeBots);

    void setFetchPresence(boolean fetchPresence);

    void queryPresence(List<BoardUser> items);
}
