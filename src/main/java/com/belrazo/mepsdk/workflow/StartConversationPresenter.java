/*
 * Starts a conversation for a user relation in two server steps. confirmRelationInternal yields a
 * chat id, and loadBinder then fetches the binder with that id and hands it to the view.
 * initialize must run first because it creates the interactor, and after cleanup startConversation
 * does nothing. Every callback checks the view, so results arriving after detachView are dropped.
 */
package com.belrazo.mepsdk.workflow;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserRelationInteractorImpl;
import com.belrazo.mepsdk.helpers.CommonUtils;
import com.belrazo.util.Log;

import app.binder.support.InteractorFactory;
import app.ui.Presenter;

public class StartConversationPresenter implements Presenter<StartConversationView, UserRelation> {

    private StartConversationView view;
    private UserRelation userRelation;

    private UserRelationInteractorImpl conversationInteractor;

    public void initialize(UserRelation userRelation) {
        this.userRelation = userRelation;
        conversationInteractor = new UserRelationInteractorImpl();
        // Binds the interactor to the SDK from SdkManager before any call is made.
        conversationInteractor.init(SdkManager.getSdk(), null);
    }

    public void attachView(StartConversationView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void cleanup() {
        if (conversationInteractor != null) {
            conversationInteractor.cleanup();
            conversationInteractor = null;
        }
    }

    public void startConversation(UserRelation relation) {
        if (conversationInteractor != null) {
            if (view != null) {
                // Progress is hidden by whichever callback ends the chain: the error path here, or
                // either outcome of loadBinder.
                view.showProgress();
            }
            conversationInteractor.confirmRelationInternal(relation, CommonUtils.getInvitationMessage(), false, new Callback<String>() {
                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (view != null) {
                        view.showConversationError();
                        view.hideProgress();
                    }
                }

                @Override
                public void onSuccess(String chatId) {
                    loadBinder(chatId);
                }
            });
        }
    }

    private void loadBinder(String chatId) {
        Log.i("StartConversationCardContract.Presenter", "queryBinder:chatID=" + chatId);
        InteractorFactory.getInstance()
                .getBinderInteractor()
                .fetchBinderById(chatId, new Callback<UserBinder>() {
                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        if (view != null) {
                            view.hideProgress();
                        }
                    }

                    @Override
                    public void onSuccess(UserBinder userBinder) {
                        // The binder is posted before the progress is hidden.
                        if (view != null) {
                            view.showBinder(userBinder);
                            view.hideProgress();
                        }
                    }
                });
    }
}
