package com.belrazo.mepsdk.domain;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import app.binder.BinderFragment;
import app.callback.ResultCallback;
import app.feed.ConversationManager;
import app.feed.CoreManager;
import app.ui.BaseActivity;

import chat2.ChatTask;
import chat2.PrivateChatCreator;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.workflow.WorkflowFragment;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import app.resources.MepClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the chat screen of one binder. execute, open and openChat only start the activity and
 * never call the listener themselves.
 */
public class OpenChat extends ChatTask<UserBinder, MeetCallback<Void>> {
    private final Context context;

    public OpenChat(Context context, MeetCallback<Void> listener) {
        super(listener);
        this.context = context;
    }

    @Override
    public void execute(UserBinder chat) {
        openChat(chat);
    }

    public void open(UserBinder binder) {
        openChat(binder);
    }

    public void openChat(UserBinder binder) {
        // The context may be an Application; createIntent adds the new-task flag for that case.
        context.startActivity(ChatActivity.createIntent(context, binder, null, null));
    }

    /**
     * Opens the call-now page for the binder, with the members (disabled ones left out) as its
     * invitees, the way Navigator hands attendees to the scheduler. The workspace is the
     * binder's board and adds nothing to the page's arguments.
     */
    public static void startMeet(Context context, UserBinder binder, List<BoardUser> members,
                                 BinderEntity workspace) {
        Bundle extras = new Bundle();
        if (binder != null) {
            extras.putParcelable("UserBinderVO", Parcels.wrap(UserBinderVO.fromUserBinder(binder)));
        }
        if (members != null) {
            List<EntityVO> invitees = new ArrayList<>();
            for (BoardUser m : members) {
                if (m.isDisabled()) {
                    continue;
                }
                EntityVO vo = new BinderMemberVO();
                vo.setObjectId(m.getObjectId());
                vo.setItemId(m.getId());
                invitees.add(vo);
            }
            extras.putParcelable("invitees", Parcels.wrap(invitees));
        }
        Navigator.navigateToCallNow(context, extras);
    }

    /**
     * Opens the one-to-one chat with the member; PrivateChatCreator finds it, or creates it.
     */
    public static void openDirectChat(Context context, BoardUser member) {
        if (member == null) {
            Log.w("OpenChat", "openDirectChat: no member!");
            return;
        }
        new PrivateChatCreator(new ResultCallback<String>() {
            @Override
            public void onSuccess(String chatId) {
                MepClient.openChat(chatId, 0L, null);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e("OpenChat", "openDirectChat: errorCode={}, message={}", errorCode, message);
            }
        }).execute(member);
    }

    /**
     * Opens the binder's workflow on a screen of its own, where its steps can be edited. Every
     * extra is handed to the WorkflowFragment with the binder under "UserBinderVO".
     */
    public static void editWorkflow(Context context, UserBinder binder, Bundle extras) {
        Bundle args = new Bundle();
        if (extras != null) {
            args.putAll(extras);
        }
        args.putParcelable("UserBinderVO", Parcels.wrap(UserBinderVO.fromUserBinder(binder)));
        UiUtils.startFragmentActivity(context, MXStackActivity.class, WorkflowFragment.class, args);
    }

    /**
     * Hosts the chat (a BinderFragment) of one binder. Every intent extra is handed to the
     * fragment as its arguments: "UserBinderVO", "feed_sequence", "BinderFolderVO" and the share
     * keys. An intent made from a relation carries the relation instead; its direct chat is looked
     * up, or created, before the fragment is added.
     */
    public static class ChatActivity extends BaseActivity {
        private static final String TAG = "ChatActivity";
        private static final String chatFragmentTag = "fragment_chat";
        private static final String EXTRA_RELATION_OBJECT_ID = "relation_object_id";
        private static final String EXTRA_RELATION_ITEM_ID = "relation_item_id";

        private static Intent newIntent(Context context) {
            Intent intent = new Intent(context, ChatActivity.class);
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            if (context instanceof Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            return intent;
        }

        private static void putBinder(Intent intent, UserBinder binder) {
            if (binder != null) {
                intent.putExtra("UserBinderVO", Parcels.wrap(UserBinderVO.fromUserBinder(binder)));
            }
        }

        /**
         * A feed sequence that is empty or not a number opens the chat at its latest feed. The
         * sequence names a feed ("type", as the chat's showMessage reads it).
         */
        private static void putFeedSequence(Intent intent, String feedSequence) {
            if (!TextUtils.isEmpty(feedSequence)) {
                try {
                    intent.putExtra("feed_sequence", Long.parseLong(feedSequence));
                    intent.putExtra("type", "feed");
                } catch (NumberFormatException e) {
                    Log.w(TAG, "putFeedSequence: not a sequence: {}", feedSequence);
                }
            }
        }

        public static Intent createIntent(Context context, UserBinder binder, String feedSequence,
                                          Bundle extras) {
            Intent intent = newIntent(context);
            if (extras != null) {
                intent.putExtras(extras);
            }
            putBinder(intent, binder);
            putFeedSequence(intent, feedSequence);
            return intent;
        }

        public static Intent getChatIntent(Context context, UserBinder binder, String feedSequence,
                                           Bundle extras) {
            return createIntent(context, binder, feedSequence, extras);
        }

        public static Intent getStartIntent(Context context, UserBinder binder, Folder folder) {
            Intent intent = createIntent(context, binder, null, null);
            if (folder != null) {
                BinderFolderVO folderVO = new BinderFolderVO();
                folderVO.copyFrom(folder);
                intent.putExtra("BinderFolderVO", Parcels.wrap(folderVO));
            }
            return intent;
        }

        /**
         * Opens the chat with the shared text put in its input, under the keys the chat reads
         * ("extra_open_in_binder", "extra_open_in_share_text").
         */
        public static Intent getShareIntent(Context context, UserBinderVO binderVO, String text) {
            Intent intent = newIntent(context);
            intent.putExtra("UserBinderVO", Parcels.wrap(binderVO));
            intent.putExtra("extra_open_in_binder", Parcels.wrap(binderVO));
            intent.putExtra("extra_open_in_share_text", text);
            return intent;
        }

        public static Intent createIntent(Context context, UserRelation relation) {
            Intent intent = newIntent(context);
            intent.putExtra(EXTRA_RELATION_OBJECT_ID, relation.getObjectId());
            intent.putExtra(EXTRA_RELATION_ITEM_ID, relation.getId());
            return intent;
        }

        public static Intent getRelationIntent(Context context, UserRelation relation) {
            return createIntent(context, relation);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A restored fragment keeps its own arguments.
            if (getSupportFragmentManager().findFragmentByTag(chatFragmentTag) != null) {
                return;
            }
            final Intent intent = getIntent();
            final Bundle args = new Bundle();
            if (intent != null && intent.getExtras() != null) {
                args.putAll(intent.getExtras());
            }
            if (args.containsKey("UserBinderVO")) {
                showChat(args);
            } else if (args.containsKey(EXTRA_RELATION_ITEM_ID)) {
                User2 contact = new User2(args.getString(EXTRA_RELATION_OBJECT_ID),
                        args.getString(EXTRA_RELATION_ITEM_ID));
                openRelationChat(contact, args);
            } else {
                Log.w(TAG, "onCreate: no chat to open");
                finish();
            }
        }

        private void showChat(Bundle args) {
            Fragment fragment = new BinderFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment, chatFragmentTag)
                    .commit();
        }

        /**
         * The relation's direct chat is queried first; when there is none, a private chat with the
         * contact is created and queried again.
         */
        private void openRelationChat(User2 contact, Bundle args) {
            queryDirectChat(contact, args, () -> new PrivateChatCreator(new ResultCallback<String>() {
                @Override
                public void onSuccess(String boardId) {
                    queryDirectChat(contact, args, () -> onChatNotFound(contact));
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "openRelationChat: errorCode={}, message={}", errorCode, message);
                    finish();
                }
            }).execute(contact));
        }

        private void queryDirectChat(User2 contact, Bundle args, Runnable notFound) {
            CoreManager.getInstance().getSessionManager().queryUserBinder(contact.getUserId(),
                    ConversationManager.getPermissionLevel(contact), new Callback<UserBinder>() {
                        @Override
                        public void onSuccess(UserBinder binder) {
                            if (isFinishing() || isDestroyed()) {
                                return;
                            }
                            if (binder == null) {
                                notFound.run();
                                return;
                            }
                            args.putParcelable("UserBinderVO",
                                    Parcels.wrap(UserBinderVO.fromUserBinder(binder)));
                            showChat(args);
                        }

                        @Override
                        public void onError3(int errorCode, String message) {
                            if (!isFinishing() && !isDestroyed()) {
                                notFound.run();
                            }
                        }
                    });
        }

        private void onChatNotFound(User2 contact) {
            Log.e(TAG, "openRelationChat: no chat with user {}", contact.getUserId());
            finish();
        }
    }
}
