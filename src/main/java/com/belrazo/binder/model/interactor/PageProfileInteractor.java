package com.belrazo.binder.model.interactor;

import app.chat.settings.ActionDispatcher;

/**
 * Page-level interactor as the page, comment and settings presenters use it. It carries the
 * binder operations and the ActionListener of BinderInteractor5, and takes the chat action
 * dispatcher that PageProfileInteractorImpl hands comment actions to.
 */
public interface PageProfileInteractor extends BinderInteractor5 {
    void setListener(ActionDispatcher session);
}
