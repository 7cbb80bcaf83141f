/*
 * Defines the profile-screen contract for viewing another user or oneself: an abstract presenter,
 * the view interface it drives, and a shared comparator for related conversations. initialize must
 * run before attachView, because it stores the User2 that attachView and the other methods read,
 * builds the binder loader and the settings and relation interactors, and registers the chat,
 * state and group listeners. attachView sets the view, decides whether the call button is visible
 * and looks up the chat binder, which startMeet, canChat and external calls then use. Callbacks
 * check the view field, which detachView nulls, and cleanup undoes the registrations made in
 * initialize.
 */
package com.belrazo.mepsdk.profile;

import app.ui.BaseView;
import app.ui.Presenter;

import app.feed.AclManager;
import app.feed.ConversationManager;
import app.feed.CoreManager;
import app.feed.RelationManager;
import app.feed.RelationManager.RelationListener;
import app.livechat.MEPClientDelegate;
import binder.members.MemberInviter.InviteOptions;
import app.quicklink.QuickLinkHandlerFactory;
import app.resources.ChatCallbacks.UserAddedListener;
import app.resources.ChatCallbacks.UserRemovedListener;
import app.resources.ClientInternal;
import app.resources.MepClient;

import chat2.PrivateChatCreator;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.BinderLoader;
import com.belrazo.binder.model.interactor.BinderSettingsInteractor;
import com.belrazo.binder.model.interactor.BinderSettingsInteractor.StateListener;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MemberProfileInteractorImpl;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserBinderInteractor;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.interactor.UserTeamsInteractorImpl;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepsdk.binderlist.WebApp;
import com.belrazo.mepsdk.user.UserContactAdapter;
import com.belrazo.util.Log;

import app.callback.ResultCallback;
import app.ooo.ui.UserBinderPresenter;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public interface UserProfileContract {

    /**
     * Presenter instance
     */
    abstract class UserProfilePresenter implements Presenter<UserProfileView, User2>, UserBinderInteractor.BinderObserver {

        /**
         * Redraws with the signed-in member on load start, finish and cancel. It is registered
         * only when the profile is the user's own.
         */
        private final StateListener interactorListener = new StateListener() {
            @Override
            public void onLoadStarted() {
                if (view != null) {
                    view.refreshUserView(currentUser);
                }
            }

            @Override
            public void onLoadFinished() {
                if (view != null) {
                    view.refreshUserView(currentUser);
                }
            }

            @Override
            public void onLoadFailed() {

            }

            @Override
            public void onCancelled() {
                if (view != null) {
                    view.refreshUserView(currentUser);
                }
            }

            @Override
            public void onSaved() {

            }

            @Override
            public void onUpdated() {

            }

            @Override
            public void onDeleted() {

            }

            @Override
            public void onInfoChanged(BinderEntity binderEntity) {

            }

            @Override
            public void onClosed() {

            }
        };

        /**
         * Added in refreshUserRelation for a relation found for the profile user. A deletion tells
         * the view that the relation is gone; updates are ignored.
         */
        private final RelationListener relationListener = new RelationListener() {

            @Override
            public void onRelationUpdated(UserRelation relation) {
            }

            @Override
            public void onRelationDeleted(UserRelation relation) {
                // A null relation is logged as an empty string instead of having toString called
                // on it.
                Log.i("UserProfile", "onRelationDeleted(), userRelation: {}", (relation == null ? "" : relation.toString()));
                if (view != null) {
                    view.onRelationRemoved();
                }
            }
        };

        // UI of view model.
        UserProfileView view;

        // user model object
        User2 userObject;

        // current logged in user
        private Member currentUser;

        private BinderLoader userListInteractor;
        private BinderSettingsInteractor binderInteractor;
        private RelationManager relationInteractor;
        /**
         * Null until fetchChatBinder succeeds. canChat returns true once it is set, and meet calls
         * pass it along even when it is still null.
         */
        private UserBinder chatBinder;

        /**
         * Set only when the signed-in member and the profile user differ in their internal flag;
         * when set, startChat targets it instead of the User2.
         */
        private UserRelation userRelation;

        private UserBindersInteractorImpl chatSubscription;
        private ChatStateListener chatStateListener;

        /**
         * Fetch chat binder
         */
        private void fetchChatBinder(Callback<UserBinder> callback) {
            // Looks up the chat with the profile user by user id and a permission level derived
            // from the same user object; the callback receives that binder.
            CoreManager.getInstance().getSessionManager().queryUserBinder(userObject.getUserId(), ConversationManager.getPermissionLevel(userObject), callback);
        }

        /**
         * Start meet call
         */
        private void startMeetCall(final String topic) {
            // Only "SERVICE_DEFAULT" starts an in-app audio call through LiveMeetManager; any
            // other service type is handed to the view together with the chat binder and the user.
            final String meetServiceType = CoreManager.getInstance().getUserManager().getCurrentGroup().getSessionServiceType();

            Log.d("UserProfile", "doStartAudioCall: meetServiceType={}", meetServiceType);
            if ("SERVICE_DEFAULT".equals(meetServiceType)) {
                if (view != null) {
                    view.showLoading();
                }

                AclManager aclManager = CoreManager.getInstance().getBinderManager();
                boolean canRecord = aclManager.canRecordMeet();

                InviteOptions inviteOptions = new InviteOptions();
                // canEdit follows the recording permission. silent comes from isVideoCallAllowed,
                // which returns false, so silent is false here.
                inviteOptions.canEdit = canRecord;
                inviteOptions.binder = chatBinder;
                inviteOptions.silent = isVideoCallAllowed();
                // MeetStartCallback hides progress in both outcomes but hides loading only on
                // failure.
                LiveMeetManager.getInstance().startAudioCall(topic, new UserContactAdapter(userObject), inviteOptions, new MeetStartCallback(this));

            } else {
                if (view != null) {
                    view.startExternalCall(meetServiceType, chatBinder, userObject);
                }
            }
        }

        private boolean isVideoCallAllowed() {
            return false;
        }

        private void refreshUserRelation() {
            // A relation is looked up only when exactly one side is internal. For example, an
            // internal viewer with an external profile user triggers the lookup, while two
            // internal users leave userRelation null.
            if (binderInteractor.getSettings().isInternal() != userObject.isInternal()) {
                userRelation = CoreManager.getInstance().getSyncManager().getMember(userObject.getUserId());
                if (userRelation != null) {
                    relationInteractor.addRelationListener(userRelation, relationListener);
                }
            }
        }

        private void notifyUserUpdated() {
            if (view != null) {
                // For one's own profile the view gets the cached settings member instead of the
                // passed User2.
                view.refreshUserView(userObject.isMyself2() ? currentUser : userObject);
            }
        }

        /**
         * Reloads the related list once, on the first binder found with the profile user as a
         * participant, and then returns; if there is no match, nothing is reloaded.
         */
        private void checkRelationRemoved(List<UserBinder> binders) {
            for (UserBinder binder : binders) {
                for (BoardUser p : binder.getParticipants()) {
                    if (p.getUserId().equals(userObject.getUserId())) {
                        loadRelatedUsers();
                        return;
                    }
                }
            }
        }

        private void updateCallAvailability() {
            // Org admins always see the call button. Other users see it only if they manage at
            // least one team, so an empty team list or a failed query hides it.
            if (MyProfileInteractorImpl.getInstance().getSettings().isOrgAdmin()) {
                if (view != null) view.setCallButtonVisible(true);
            } else {
                UserTeamsInteractorImpl userTeamsInteractor = new UserTeamsInteractorImpl();
                userTeamsInteractor.retrieveManagedTeams(new Callback<Collection<UserTeam>>() {
                    @Override
                    public void onSuccess(Collection<UserTeam> result) {
                        if (view != null) {
                            view.setCallButtonVisible(result != null && !result.isEmpty());
                        }
                    }

                    @Override
                    public void onError3(int errorCode, String errorMsg) {
                        if (view != null) {
                            view.setCallButtonVisible(false);
                        }
                    }
                });
            }
        }

        @Override
        public void detachView() {
            Log.d("UserProfile", "onViewDestroy: ");
            // The state listener is only added for one's own profile, so it is only removed in
            // that case; cleanup runs the same removal again.
            if (userObject.isMyself2()) {
                binderInteractor.removeStateListener(interactorListener);
            }
            view = null;
        }

        /**
         * Load binders related to the user.
         */
        public void loadRelatedUsers() {
            // Throws before initialize and after cleanup, since cleanup sets the loader to null.
            if (userListInteractor == null) {
                throw new IllegalStateException("mInteractor must not be null");
            }

            userListInteractor.fetchUserBinders(new Callback<List<UserBinder>>() {
                @Override
                public void onSuccess(List<UserBinder> binders) {
                    Log.i("UserProfile", "onCompleted()");

                    // Sorts the returned list in place with the shared userComparator before
                    // showing it.
                    Collections.sort(binders, userComparator);

                    if (view != null) {
                        view.showRelatedUsers(binders);
                    }
                }

                @Override
                public void onError3(int errorCode, String errorMsg) {
                    Log.w("UserProfile", "onError(), errorCode={}, message={}", errorCode, errorMsg);
                    if (view != null) {
                        // show empty
                        view.showRelatedUsers(null);
                    }
                }
            });
        }

        @Override
        public void initialize(User2 intentExtras) {
            // Order matters: binderInteractor must be set before refreshUserRelation and the
            // currentUser read use it. chatSubscription registers this presenter as its observer
            // before listing binders.
            this.userObject = intentExtras;

            userListInteractor = new MemberProfileInteractorImpl();
            userListInteractor.attach(SdkManager.getSdk(), userObject);

            binderInteractor = MyProfileInteractorImpl.getInstance();

            relationInteractor = CoreManager.getInstance().getSyncStatus();

            chatSubscription = new UserBindersInteractorImpl();
            chatSubscription.addListener(this);
            chatSubscription.listBinders(true, null);

            if (userObject.isMyself2()) {
                binderInteractor.addStateListener(interactorListener);
            }

            refreshUserRelation();

            currentUser = binderInteractor.getSettings();

            chatStateListener = new ChatStateListener();
            CoreManager.getInstance().getBinderManager().addGroupListener(chatStateListener);

        }

        @Override
        public void onBindersLoaded(List<UserBinder> userBinders) {
        }

        @Override
        public void onBindersChanged(List<UserBinder> userBinders) {

            // For another user's profile, a changed binder that includes that user triggers a
            // reload of the related list.
            if (!userObject.isMyself2()) {
                checkRelationRemoved(userBinders);
            }
        }

        /**
         * Start meet
         */
        public void startMeet(final String topic) {
            // Returns without starting anything when initialize has not supplied a user.
            if (userObject == null) {
                Log.w("UserProfile", "startMeet: mUserObject is null!");
                return;
            }

            final Runnable task = () -> startMeetCall(topic);
            // The call starts whether the lookup succeeds or fails; on error the previous
            // chatBinder, possibly null, is used.
            fetchChatBinder(new Callback<UserBinder>() {
                @Override
                public void onSuccess(UserBinder binder) {
                    // saved chat binder
                    chatBinder = binder;
                    task.run();
                }

                @Override
                public void onError3(int errorCode, String message) {
                    task.run();
                }
            });
        }

        public boolean canStartMeet() {
            // Requires publish permission and a user without the social flag.
            return CoreManager.getInstance().getBinderManager().canPublish() && !userObject.hasSocial();
        }

        @Override
        public void onBindersAdded(List<UserBinder> userBinders) {
            // For another user's profile, any added binders reload the related list; one's own
            // profile is not reloaded.
            if (!userObject.isMyself2()) {
                loadRelatedUsers();
            }
        }

        @Override
        public void cleanup() {
            Log.d("UserProfile", "cleanup: ");
            if (userListInteractor != null) {
                userListInteractor.clear();
                userListInteractor = null;
            }
            if (userObject.isMyself2()) {
                binderInteractor.removeStateListener(interactorListener);
            }

            if (userRelation != null) {
                relationInteractor.removeRelationListener(userRelation, relationListener);
            }

            if (chatSubscription != null) {
                chatSubscription.reset();
                chatSubscription = null;
            }

            CoreManager.getInstance().getBinderManager().removeGroupListener(chatStateListener);
        }

        /**
         * Can chat with a target
         */
        public boolean canChat() {
            if (chatBinder != null) {
                return true;
            }
            return ClientInternal.isMeetAvailable() && !userObject.hasSocial();
        }

        /**
         * Start chat with a target
         */
        public void startChat() {
            Log.d("UserProfile", "startChat: ");
            if (view != null) {
                view.showProgress();
            }

            PrivateChatCreator chatCreator = new PrivateChatCreator(new ResultCallback<String>() {
                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (view != null) {
                        view.hideProgress();
                        view.showChatError(errorCode, errorMsg);
                    }
                }

                @Override
                public void onSuccess(String result) {
                    if (view != null) {
                        view.hideProgress();
                        view.openChatScreen(result);
                    }
                }
            });

            if (userRelation != null) {
                chatCreator.execute(userRelation);
            } else {
                chatCreator.execute(userObject);
            }
        }

        /**
         * On click call button
         */
        public boolean onCallButtonClicked() {
            UserRemovedListener userRemovedListener = ((MEPClientDelegate) MepClient.getClientDelegate()).getChatActionListener();
            if (userRemovedListener != null && userObject != null) {
                Log.i("UserProfile", "Click call button: notify callback");
                userRemovedListener.onUserRemoved(null, new UserContactAdapter(userObject));
                return true;
            }

            UserAddedListener userAddedListener = ((MEPClientDelegate) MepClient.getClientDelegate()).getUserBinderListener();
            if (userAddedListener != null) {
                Log.i("UserProfile", "notifyCallButtonClicked: didTapMeetNow");
                userAddedListener.onUserAdded(null, new UserContactAdapter(userObject));
                return true;
            }

            return false;
        }

        public void openQuickLink(WebApp link, ResultCallback<String> callback) {
            // The factory picks a handler for the link, and the generated link string comes back
            // through callback.
            QuickLinkHandlerFactory.createHandler(link).generateLink(link, callback);
        }

        @Override
        public void attachView(UserProfileView view) {
            // Draws the user immediately and draws again once the chat binder arrives; a failed
            // lookup is only logged and keeps the first drawing.
            this.view = view;

            updateCallAvailability();

            final Runnable task = () -> notifyUserUpdated();
            task.run();

            fetchChatBinder(new Callback<UserBinder>() {
                @Override
                public void onSuccess(UserBinder binder) {
                    // saved chat binder
                    chatBinder = binder;
                    task.run();
                }

                @Override
                public void onError3(int errorCode, String message) {
                    Log.e("UserProfile", "checkExistingChat: errorCode={}, message={}", errorCode, message);
                }
            });
        }


        /**
         * Any group change tells the view that presence may have changed. It is registered in
         * initialize and removed in cleanup.
         */
        private class ChatStateListener implements AclManager.ChangeListener {

            @Override
            public void onChanged() {
                if (view != null) {
                    view.onPresenceChanged();
                }
            }
        }
    }

    interface UserProfileView extends BaseView {

        void refreshUserView(User2 userObject);

        /**
         * Receives null when the related list could not be fetched; the presenter passes null to
         * mean an empty list.
         */
        void showRelatedUsers(List<UserBinder> binders);

        void showLoading();

        void onPresenceChanged();

        void hideLoading();

        void setCallButtonVisible(boolean show);

        /**
         * Used for any meet service type other than "SERVICE_DEFAULT"; chatBinder may be null when
         * the lookup failed.
         */
        void startExternalCall(String meetServiceType, UserBinder chatBinder, User2 userObject);

        void onMeetCreated(User2 userObject);

        void onRelationRemoved();

        /**
         * Receives the string that PrivateChatCreator returns on success.
         */
        void openChatScreen(String binderId);

        void showChatError(int errorCode, String message);
    }

    /**
     * Ordering is delegated entirely to UserBinderPresenter's (conversations, then relations, newest first).
     */
    Comparator<UserBinder> userComparator = (u1, u2) -> {
        // As an interface field this comparator is implicitly static and shared by all presenters;
        // loadRelatedUsers sorts with it.
        return UserBinderPresenter.compareBinders(u1, u2);
    };
}
