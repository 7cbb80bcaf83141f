/*
 * Opens a one-to-one chat with a contact and reports the chat's board id through the inherited
 * callback. execute first asks for an existing user binder for the contact, and startChat runs
 * whether that lookup succeeds or fails. A found binder short-circuits to its board id. Otherwise
 * the route is a local board when the local-chat flag is on, a relation plus confirmation for
 * bots, or a newly created binder holding both participants. The userBinder field carries the
 * lookup result from the asynchronous query into startChat.
 */
package chat2;

import android.text.TextUtils;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.BinderFeedsInteractor;
import com.belrazo.binder.model.interactor.BinderFeedsInteractorImpl;
import com.belrazo.binder.model.interactor.BinderSettingsInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.RelationInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.interactor.UserRelationInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.util.Log;

import app.util.LocalBoardUtils;

import app.callback.ResultCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.feed.ConversationManager;
import app.feed.CoreManager;
import app.feed.RelationManager;

import app.livechat.MEPClientDelegate;

import app.resources.ChatFeature;
import app.resources.ClientInternal;

import app.flags.FlagManager;

public class PrivateChatCreator extends ChatTask<User2, ResultCallback<String>> {
    private UserBinder userBinder;
    private RelationManager service = CoreManager.getInstance().getSyncStatus();
    /**
     * Relation service for the bot route, which first creates and then confirms a relation; each
     * instance creates and initializes its own in the constructor with the current SDK.
     */
    private RelationInteractor chatService;

    public PrivateChatCreator(ResultCallback<String> callback) {
        super(callback);
        chatService = new UserRelationInteractorImpl();
        chatService.init(SdkManager.getSdk(), null);
    }

    private void fetchUserBinder(User2 contact, Callback<UserBinder> callback) {
        // Looks up an existing binder by user id at the permission level derived from the contact;
        // the result arrives asynchronously through callback.
        CoreManager.getInstance().getSessionManager().queryUserBinder(contact.getUserId(), ConversationManager.getPermissionLevel(contact), callback);
    }

    private void startChat(User2 contact) {
        // A binder found by the lookup takes precedence over every creation route, so no new chat
        // is made when one already exists.
        if (userBinder != null) {
            if (callback != null) {
                callback.onSuccess(userBinder.getBoardId());
            }
            return;
        }

        // The feature flag is checked before the bot test, so with local chat on even bot contacts
        // get a local board.
        if (FlagManager.getInstance().isEnabled(ChatFeature.LOCAL_CHAT)) {
            createLocalChat(contact);
        } else if (contact.isBot()) {
            createRelation(contact);
        } else {
            // The message is null here, so the forwarding step after creation is skipped on this
            // path.
            startPrivateChat(contact, null);
        }
    }

    private void startPrivateChat(User2 contact, String message) {
        InviteesVO invitees = new InviteesVO();
        String email = contact.getEmail();
        String userId = contact.getUserId();
        // User id takes precedence over email, so exactly one invitee list is filled when at least
        // one of them is present.
        if (!TextUtils.isEmpty(userId)) {
            invitees.setUserIds(new ArrayList<>());
            invitees.getUserIds().add(userId);
        } else if (!TextUtils.isEmpty(email)) {
            invitees.setEmails(new ArrayList<>());
            invitees.getEmails().add(email);
        }

        BinderSettingsInteractor settingsInteractor = MyProfileInteractorImpl.getInstance();
        String account = settingsInteractor.getSettings().getEmail();
        String myUserId = settingsInteractor.getSettings().getUserId();
        List<String> emails = invitees.getEmails();
        // The current account's email is appended unless it is already present, so the list
        // normally holds the contact plus the current user.
        if (emails != null && !emails.isEmpty()) {
            boolean found = false;
            Iterator<String> it = emails.iterator();
            while (it.hasNext()) {
                if (it.next().equals(account)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                emails.add(account);
            }
            // Example: contact email A and account email B give [A, B] with size 2, which passes.
            // If the contact's email equals the account's, nothing is appended, the size stays 1,
            // and error 500 is reported with a null message.
            if (emails.size() <= 1) {
                Log.e("CreatePrivateChat", "Error startPrivateChat emails is less than one");
                if (callback != null) {
                    callback.onError(500, null);
                }
                return;
            }
        } else {
            // Same append-unless-present rule as the email branch, applied to user ids; a contact
            // whose id equals the current user's id stays at size one and fails with 500.
            boolean found = false;
            List<String> userIds = invitees.getUserIds();
            Iterator<String> it = userIds.iterator();
            while (it.hasNext()) {
                if (it.next().equals(myUserId)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                userIds.add(myUserId);
            }
            if (userIds.size() <= 1) {
                Log.e("CreatePrivateChat", "Error startPrivateChat user ids is less than one");
                if (callback != null) {
                    callback.onError(500, null);
                }
                return;
            }
        }

        UserBindersInteractorImpl interactor = new UserBindersInteractorImpl();
        // On success, the new binder's board id is the value reported to the caller.
        interactor.createBinder2(invitees, false, new Callback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                // A non-blank message is trimmed and forwarded into the new board. Success is
                // reported right after starting the forward without waiting for it, and the
                // forward's outcome is only logged.
                if (message != null && !TextUtils.isEmpty(message.trim())) {
                    BinderFeedsInteractor feedsInteractor = new BinderFeedsInteractorImpl();
                    BinderEntity binderEntity = new BinderEntity();
                    binderEntity.setObjectId(binder.getBoardId());
                    // Listeners are attached before forwarding so the feeds interactor is bound to
                    // the new board id set on the entity above.
                    feedsInteractor.addItemsListener(binderEntity, null);
                    feedsInteractor.addEventListener(MEPClientDelegate.getChatContentHandler());
                    feedsInteractor.forwardTextMessage(message.trim(), null, null, null, null, new Callback<Void>() {

                        @Override
                        public void onSuccess(Void data) {
                            Log.i("CreatePrivateChat", "forwardTextMessage: success");
                        }

                        @Override
                        public void onError3(int errorCode, String message) {
                            Log.e("CreatePrivateChat", "forwardTextMessage: errorCode={}, message={}", errorCode, message);
                        }

                    });
                }
                if (callback != null) {
                    callback.onSuccess(binder.getBoardId());
                }
            }

            @Override
            public void onError3(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }

    private void createRelation(User2 peerUser) {
        // A null contact is only logged, and the callback is not invoked on this path.
        if (peerUser == null) {
            Log.w("CreatePrivateChat", "createRelation: no peer user!");
            return;
        }
        if (chatService != null) {
            // The relation is built from the contact's email and name fields; on success it goes
            // to the confirmation step, which produces the chat id.
            chatService.createRelationByEmail(null, peerUser.getEmail(), null, peerUser.getFirstName(), peerUser.getLastName(), peerUser.getDisplayName(), null, new Callback<UserRelation>() {
                @Override
                public void onSuccess(UserRelation relation) {
                    Log.i("CreatePrivateChat", "createRelation: success");
                    createBelrazoChannel(relation);
                }

                @Override
                public void onError3(int err, String errMsg) {
                    Log.e("CreatePrivateChat", "createRelation: errorCode={}, message={}", err, errMsg);
                    if (callback != null) {
                        callback.onError(err, errMsg);
                    }
                }
            });
        }
    }

    private void createLocalChat(User2 contact) {
        // Group clients get a direct local board, and other clients get a board created for the
        // binder; both pass the board id or error straight through.
        if (ClientInternal.isGroupClient()) {
            Log.d("CreatePrivateChat", "createLocalChat: create direct conversation");
            LocalBoardUtils.createLocalBoard(contact, false, true, new Callback<String>() {
                @Override
                public void onSuccess(String boardId) {
                    if (callback != null) {
                        callback.onSuccess(boardId);
                    }
                }

                @Override
                public void onError3(int errorCode, String message) {
                    if (callback != null) {
                        callback.onError(errorCode, message);
                    }
                }
            });
        } else {
            LocalBoardUtils.createBoardForBinder(contact, new Callback<String>() {
                @Override
                public void onSuccess(String boardId) {
                    if (callback != null) {
                        callback.onSuccess(boardId);
                    }
                }

                @Override
                public void onError3(int errorCode, String message) {
                    if (callback != null) {
                        callback.onError(errorCode, message);
                    }
                }
            });
        }
    }

    private void createBelrazoChannel(UserRelation relation) {
        if (chatService != null) {
            // The chat id from confirmation is the result of the bot route; a failure passes its
            // code and message straight through.
            chatService.confirmRelation(relation, false, new Callback<String>() {
                @Override
                public void onSuccess(String chatID) {
                    Log.i("CreatePrivateChat", "createBelrazoChannel: chatID={}", chatID);
                    if (callback != null) {
                        callback.onSuccess(chatID);
                    }
                }

                @Override
                public void onError3(int errCode, String errMsg) {
                    Log.e("CreatePrivateChat", "createBelrazoChannel: errorCode={}, message={}", errCode, errMsg);
                    if (callback != null) {
                        callback.onError(errCode, errMsg);
                    }
                }
            });
        }
    }

    @Override
    public void execute(final User2 contact) {
        // Wrapped in a Runnable so both lookup outcomes continue the same way.
        final Runnable run = () -> startChat(contact);
        fetchUserBinder(contact, new Callback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                userBinder = binder;
                run.run();
            }

            // A failed lookup leaves userBinder unchanged. On a first run it is null, so startChat
            // goes on to create a chat. Reusing an instance after a successful lookup keeps the
            // earlier binder.
            @Override
            public void onError3(int errorCode, String message) {
                // ignore
                run.run();
            }
        });
    }
}
