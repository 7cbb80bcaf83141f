/*
 * Builds local-board requests (create, delete, sync) and sends them asynchronously through the
 * SDK, reporting a board id or an error code and message through a Callback. Create and delete
 * each send a single request. Sync first fetches the board, may write the board id of an existing
 * private chat into the request, may apply default notification settings, and sends the sync
 * request after these steps. The sync request object is shared by all these steps and changed
 * along the way, so sending it must stay the last link of the chain.
 */
package app.util;

import android.text.TextUtils;

import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;

import app.feed.ConversationManager;
import app.feed.CoreManager;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserBinderInteractor;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.util.Log;

import java.util.List;
import java.util.UUID;

import rpc.BinderService;

public class LocalBoardUtils {

    /**
     * Handles the result of the board fetch during sync. It holds the request to be sent and the
     * runnable that sends it. On a fetch error it runs that runnable at once, so the sync request
     * still goes out, just without the later steps.
     */
    static class BoardQueryCallback implements Callback<UserBinder> {
        private final Runnable runnable;
        private final ApiRequest request;
        private final UserBinderInteractor interactor;

        BoardQueryCallback(UserBinderInteractor interactor, Runnable runnable, ApiRequest request) {
            this.interactor = interactor;
            this.runnable = runnable;
            this.request = request;
        }

        @Override
        public void onError3(int errorCode, String errorMessage) {
            Log.e(TAG, "queryBinder: errorCode={}, message={}", errorCode, errorMessage);
            runnable.run();
        }

        @Override
        public void onSuccess(final UserBinder binder) {
            Log.d(TAG, "queryBinder: success==" + binder);
            Runnable next = () -> applyNotificationLevel(binder, interactor, runnable);
            if (binder != null) {
                List<? extends User2> members = binder.getInnerBoard().getMembers();
                User2 user = null;
                // Picks the first member who is not the current user. If the current user is the
                // only member, user stays null and the private chat lookup is skipped.
                for (User2 member : members) {
                    if (!member.isMyself2()) {
                        user = member;
                        break;
                    }
                }
                if (user != null) {
                    // Reuse the board of an existing private chat with this member, if any
                    findPrivateChat(user, new Callback<UserBinder>() {
                        @Override
                        public void onError3(int errorCode, String errorMessage) {
                            Log.e(TAG, "findExistPrivateChat: errorCode={}, message={}",
                                    errorCode, errorMessage);
                            next.run();
                        }

                        @Override
                        public void onSuccess(UserBinder binder) {
                            if (binder != null) {
                                Log.d(TAG, "syncLocalBoard: chat {} already existing.", binder.getBoardId());
                                // Writes the existing chat's board id into the shared request
                                // under "board_id", so the sync request sent by next carries it. A
                                // null result leaves the request unchanged, and both paths
                                // continue with next.
                                request.put("board_id", binder.getBoardId());
                            }
                            next.run();
                        }
                    });
                    // Returns here so that next runs only once, from the lookup callback, and not
                    // again below.
                    return;
                }
                next.run();
            }
        }

        private void applyNotificationLevel(UserBinder binder, UserBinderInteractor interactor, Runnable runnable) {
            // Runs the runnable directly when default settings should not apply or when the board
            // already has a push notification level. Only a board that needs defaults and has no
            // level goes on to archiveBinder, which continues through
            // NotificationSettingsCallback.
            if ((!BinderUtil.shouldApplyDefaultSettings(binder) || binder.hasPushNotificationLevel())) {
                if (binder == null) {
                    Log.w(TAG, "queryBinder: invalid board id!");
                } else if (binder.hasPushNotificationLevel()) {
                    Log.d(TAG, "queryBinder: set notification level manually");
                }
                runnable.run();
                return;
            }
            interactor.archiveBinder(binder, new NotificationSettingsCallback(this, runnable));
        }

        /**
         * Runs the runnable on both success and error, so failing to apply settings never stops
         * the sync request from being sent.
         */
        static class NotificationSettingsCallback implements Callback<Void> {
            private final Runnable runnable;
            private final BoardQueryCallback callback;

            NotificationSettingsCallback(BoardQueryCallback callback, Runnable runnable) {
                this.callback = callback;
                this.runnable = runnable;
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                Log.e(TAG, "applyDefaultNotificationSettings: errorCode={}, message={}", errorCode, errorMessage);
                runnable.run();
            }

            @Override
            public void onSuccess(Void result) {
                Log.d(TAG, "applyDefaultNotificationSettings: success");
                runnable.run();
            }
        }
    }

    private static void sendBoardRequest(ApiRequest request, Callback<String> callback) {
        SdkManager.getSdk().startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse rsp, String json) {
                // Both outcomes arrive in onError. A SUCCESS status reports the "board_id" from
                // the response data, or null when there is no data; any other status forwards the
                // error code and message. A null callback drops the result.
                if (rsp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    String boardId = null;
                    ResponseData data = rsp.getData();
                    if (data != null) {
                        boardId = data.getString("board_id");
                    }
                    if (callback != null) {
                        callback.onSuccess(boardId);
                    }
                } else if (callback != null) {
                    callback.onError3(rsp.getErrorCode(), rsp.getErrorMessage());
                }
            }
        });
    }

    /**
     * Looks up the first binder for the entity's user id at the permission level given by
     * ConversationManager, and passes the result to callback.
     */
    static void findPrivateChat(User2 entity, Callback<UserBinder> callback) {
        CoreManager.getInstance().getSessionManager().loadFirstBinder(
                entity.getUserId(), ConversationManager.getPermissionLevel(entity), callback);
    }

    private static void sendSyncRequest(ApiRequest request, Callback<?> resultCallback) {
        Log.d(TAG, "syncLocalBoard(), request={}", request);
        // Unchecked cast. The only caller passes a Callback<String>.
        sendBoardRequest(request, (Callback<String>) resultCallback);
    }

    /**
     * Like the other request builders, gives the request a fresh random UUID as its request id.
     */
    public static void createAcdBoard(Callback<String> callback, String boardName, long routingId) {
        ApiRequest request = new ApiRequest("CREATE_LOCAL_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.put("is_acd", Boolean.TRUE);
        request.put("name", boardName);
        request.put("routing_channel", routingId);
        Log.d(TAG, "createACDBoard(), request={}", request);
        sendBoardRequest(request, callback);
    }

    public static void createBoardForBinder(User2 contact, Callback<String> callback) {
        // A UserRelation contact gets a relation board; every other contact gets a direct
        // conversation board.
        boolean isRelationChat = contact instanceof UserRelation;
        createLocalBoard(contact, isRelationChat, !isRelationChat, callback);
    }

    public static void createLocalBoard(User2 contact, boolean isRelationConversation, boolean isDirectConversation, Callback<String> callback) {
        Log.d(TAG, "createLocalBoard: isRelationConversation={}, isDirectConversation={}", isRelationConversation,
                isDirectConversation);
        ApiRequest apiRequest = new ApiRequest("CREATE_LOCAL_BOARD");
        apiRequest.setRequestId(UUID.randomUUID().toString());
        apiRequest.put("peer_user_id", contact.getUserId());
        // If both flags are true, the relation flag wins. If both are false, neither flag is put
        // into the request.
        if (isRelationConversation) {
            apiRequest.put("is_relation", Boolean.TRUE);
        } else if (isDirectConversation) {
            apiRequest.put("is_conversation", Boolean.TRUE);
        }
        apiRequest.put("is_external", contact.isBot());
        apiRequest.put("invite_directly", Boolean.FALSE);
        apiRequest.put("email_off", Boolean.TRUE);
        apiRequest.putOption("supress_invite_feed", Boolean.TRUE);
        Log.d(TAG, "createLocalBoard(), request={}", apiRequest);
        sendBoardRequest(apiRequest, callback);
    }

    public static void deleteLocalBoard(String boardId, final Callback<Void> callback) {
        // Rejects a null or empty id by throwing at once, instead of reporting it through the
        // callback.
        if (TextUtils.isEmpty(boardId)) {
            throw new IllegalArgumentException("No board id!");
        }
        ApiRequest request = new ApiRequest("DELETE_LOCAL_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.put("board_id", boardId);
        Log.d(TAG, "deleteLocalBoard(), request={}", request);
        SdkManager.getSdk().startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse rsp, String json) {
                if (rsp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else if (callback != null) {
                    callback.onError3(rsp.getErrorCode(), rsp.getErrorMessage());
                }
            }
        });
    }

    public static void syncLocalBoard(String boardId, final Callback<String> callback) {
        if (TextUtils.isEmpty(boardId)) {
            throw new IllegalArgumentException("No board id!");
        }
        ApiRequest request = new ApiRequest("SYNC_LOCAL_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBoardId(boardId);
        // Sending is deferred into next so that the fetch and lookup steps can change the request
        // before it goes out.
        Runnable next = () -> sendSyncRequest(request, callback);
        UserBinderInteractor interactor = new UserBindersInteractorImpl();
        interactor.fetchBinderById(boardId, new BoardQueryCallback(interactor, next, request));
    }

    private static final String TAG = "LocalBoardUtils";
}
