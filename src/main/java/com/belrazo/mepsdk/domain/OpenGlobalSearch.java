package com.belrazo.mepsdk.domain;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.core.view.WindowCompat;
import androidx.fragment.app.Fragment;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.mepsdk.helpers.MeetUtils;
import com.belrazo.mepsdk.model.ChatImpl;
import com.belrazo.mepsdk.model.TodoImpl;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.Todo;

import app.binder.controller.ChatController;
import app.binder.controller.GlobalSearchController;

import kotlin.Unit;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.parceler.Parcels;

import app.resources.LayoutRes;
import app.resources.ViewIds;

import chat.ChatLocation;

import app.chat.settings.FragmentChatListener;

import app.binder.support.SharedCache;

import chat2.ChatTask;

import app.ui.BaseActivity;

public class OpenGlobalSearch extends ChatTask<UserBinder, MeetCallback<Void>> {

    /**
     * Used both to build the intent and to start it. When it is an Application, the intent
     * builders add FLAG_ACTIVITY_NEW_TASK, because a non-activity context has no task for the new
     * activity to join.
     */
    private Context context;

    public OpenGlobalSearch(Context context, MeetCallback<Void> callback) {
        super(callback);
        this.context = context;
    }

    /**
     * A non-null binder narrows the search to its board: only the board id is copied, as the
     * object id of a fresh BinderEntity. Completion is reported as soon as the activity is
     * started, not when the search ends, and a null callback is skipped.
     */
    @Override
    public void execute(UserBinder userBinderImpl) {

        Intent intent;

        if (userBinderImpl != null) {
            BinderEntity entity = new BinderEntity();
            entity.setObjectId(userBinderImpl.getBoardId());
            intent = GlobalSearchActivity.createEntityIntent(context, entity);
        } else {
            intent = GlobalSearchActivity.createIntent(context);
        }

        context.startActivity(intent);
        if (this.callback != null) {
            this.callback.onCompleted(null);
        }
    }


    /**
     * Activity that shows the global search fragments
     */
    public static class GlobalSearchActivity extends BaseActivity {

        /**
         * The BinderEntity the search is limited to; null for a global search
         */
        private static BinderEntity entity;

        // BroadcastReceiver for open binder file
        BroadcastReceiver openFileReceiver = new BroadcastReceiver() {

            // The pending item is sent 500 ms after the broadcast, through a Handler bound to the
            // thread that delivers it, which is the main thread for LocalBroadcastManager. The
            // feed-not-found receiver below sends it immediately instead.
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action.equals("action_open_binder_file")) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendPendingItem();
                        }
                    }, 500);
                }
            }
        };

        // BroadcastReceiver for a feed that was not found
        BroadcastReceiver feedNotFoundReceiver = new BroadcastReceiver() {
            // A missing feed triggers the same hand-off without delay. sendPendingItem still needs
            // a selected result and a cached ChatController for that result's board, otherwise
            // nothing is sent.
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("action_feed_not_found")) {
                    sendPendingItem();
                }
            }
        };

        /**
         * Last member result chosen in the search. While it is null, sendPendingItem returns false
         * and sends nothing.
         */
        private ChatLocation selectedResult;

        /**
         * File picked in the search, held until a broadcast lets sendPendingItem open it. It is
         * cleared when a new result is chosen and once it has been sent.
         */
        private Document2 selectedFile;

        private Todo selectedTodo;

        /**
         * Created in onCreate and cleared in onDestroy. It supplies the search fragment and raises
         * the selection callbacks.
         */
        private FragmentChatListener searchController;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            //recreated: relaunch with the saved search scope
            if (savedInstanceState != null) {
                // The restored scope is rebuilt from the BinderObjectVO saved by
                // onSaveInstanceState. createEntityIntent also writes it back into the static
                // field, which may have been lost with the process.
                if (savedInstanceState.containsKey("entity")) {
                    //force restore entity search
                    BinderObjectVO vo = Parcels.unwrap(savedInstanceState.getParcelable("entity"));
                    BinderEntity entity = vo.toBinderObject();
                    startActivity(createEntityIntent(this, entity));
                } else {
                    //force global search
                    startActivity(createIntent(this));
                }
                // This instance finishes right after launching its replacement, so the new
                // activity starts from intent extras rather than saved state. Returning here also
                // skips receiver registration and controller creation; the null check in onDestroy
                // covers that path.
                finish();
                return;
            }

            super.setContentView(LayoutRes.activity_global_search);

            // Receivers registered through LocalBroadcastManager get only broadcasts sent through
            // the same manager inside this process.
            IntentFilter filter = new IntentFilter();
            filter.addAction("action_open_binder_file");
            LocalBroadcastManager.getInstance(this).registerReceiver(openFileReceiver, filter);

            IntentFilter feedFilter = new IntentFilter();
            feedFilter.addAction("action_feed_not_found");
            LocalBroadcastManager.getInstance(this).registerReceiver(feedNotFoundReceiver, feedFilter);

            // The controller must exist before setupSearchCallbacks and getFragment use it below.
            searchController = new GlobalSearchController();
            setupSearchCallbacks();

            // Adds the search fragment only if the container holds none yet, so a second copy is
            // never stacked on top of an existing one.
            if (getSupportFragmentManager().findFragmentById(ViewIds.fragment_container) == null) {
                Bundle bundle = new Bundle();
                Intent intent = getIntent();
                // All launch extras, including the wrapped "entity" scope when present, become the
                // fragment's arguments.
                if (intent != null && intent.getExtras() != null) {
                    bundle.putAll(intent.getExtras());
                }

                Fragment fragment = searchController.getFragment();
                fragment.setArguments(bundle);

                getSupportFragmentManager().beginTransaction()
                                           .add(ViewIds.fragment_container, fragment)
                                           .commit();
            }

        }

        /**
         * Static method to create the intent and properly initialize the global search activity
         *
         * @param context the App's context
         * @return The created intent
         */
        public static Intent createIntent(Context context) {
            // Resets the static scope to global. Because the field is static, this applies to
            // every instance that reads it afterwards, including onResultSelected and
            // onSaveInstanceState.
            entity = null;
            Intent intent = new Intent(context, GlobalSearchActivity.class);
            if (context instanceof Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            return intent;
        }

        /**
         * Creates an intent to launch the Global search activity for the given BinderEntity.
         */
        public static Intent createEntityIntent(Context context, BinderEntity entity) {
            // Stores the scope statically and also wraps the entity's item id and object id in a
            // parcel extra under "entity". The entity must be non-null, because its getters are
            // called below.
            GlobalSearchActivity.entity = entity;
            Intent intent = new Intent(context, GlobalSearchActivity.class);
            if (context instanceof Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            EntityVO vo = new BinderObjectVO();
            vo.setItemId(entity.getId());
            vo.setObjectId(entity.getObjectId());
            intent.putExtra("entity", Parcels.wrap(vo));
            return intent;
        }

        private void setupSearchCallbacks() {
            searchController.loadBinderId(GlobalSearchActivity::onIdSelected);
            searchController.loadTodo(this::onTodoSelected);
            searchController.loadUserBinder(this::onBinderSelected);
            searchController.loadChat(this::onChatSelected);
            searchController.loadMembers(this::onResultSelected);
            searchController.loadBinder(this::onFileSelected);
        }

        private static void onIdSelected(Long id) {
        }

        /**
         * Only remembers the file. Because onResultSelected clears selectedFile, a file is kept
         * only if it is picked after the result it belongs to.
         */
        private void onFileSelected(View view, Document2 document) {
            selectedFile = document;
        }

        private void onBinderSelected(View view, UserBinder binder) {
            MeetUtils.openMeetDetailsPage(this, binder);
        }

        /**
         * The cast requires every Chat delivered here to be a ChatImpl. OpenChat gets no callback,
         * so nothing is reported back.
         */
        private void onChatSelected(View view, Chat chat) {
            // open the chat
            new OpenChat(this, null).execute(((ChatImpl) chat).getBinder());
        }

        private void onTodoSelected(View view, Todo todo) {
            selectedTodo = todo;
        }

        private void onResultSelected(View view, ChatLocation item) {

            //clear pending items
            selectedFile = null;
            selectedTodo = null;
            selectedResult = item;
            // In a scoped search, the already open chat is asked through a local SCROLL_TO_FEED
            // broadcast to scroll to the item's feed sequence, and the search closes. In a global
            // search, the chat opens once the profile permission check calls back.
            if (entity != null) {
                Intent intent = new Intent("com.belrazo.action.SCROLL_TO_FEED");
                intent.putExtra("feed_id", item.getFeedSequence());
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                finish();
            } else {
                MyProfileInteractorImpl.getInstance().checkPermission(readonly ->
                        openChatForItem(item, readonly)
                );
            }
        }

        /**
         * Opens the chat of the item's binder, positioned at the item's feed sequence. The Unit
         * return type lets the method serve as the Kotlin lambda passed to checkPermission.
         */
        private Unit openChatForItem(ChatLocation item, Boolean readonly) {
            startActivity(OpenChat.ChatActivity.createIntent(this, ((ChatImpl) item.getChat()).getBinder(),
                    item.getFeedSequence(), null));
            return null;
        }

        private boolean sendPendingItem() {

            boolean sent = false;

            if (selectedResult == null) {
                return false;
            }

            ChatController controller = (ChatController) SharedCache.getInstance()
                .get(((ChatImpl) selectedResult.getChat()).getBinder().getBoardId(), "ChatController");

            if (controller != null) {

                if (selectedFile != null) {
                    // Signature files go through openSignature and other documents through
                    // openFile. Both take the sequence as a decimal string, so sequence 42 becomes
                    // "42".
                    if (selectedFile instanceof SignatureFile) {
                        controller.openSignature(
                                "" + selectedFile.getSequence());
                    } else {
                        controller.openFile("" + selectedFile.getSequence());
                    }
                    sent = true;
                    //clear
                    selectedFile = null;
                } else if (selectedTodo != null) {
                    controller.openTodo(
                            "" + ((TodoImpl) selectedTodo).getBinder().getSequence());
                    sent = true;
                    //clear
                    selectedTodo = null;
                }
            }
            return sent;
        }

        @Override
        protected void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Saves only the scope. A global search saves nothing, and onCreate reads a missing
            // "entity" key as a restart into global search.
            if (entity != null) {
                EntityVO vo = new BinderObjectVO();
                vo.setItemId(entity.getId());
                vo.setObjectId(entity.getObjectId());
                outState.putParcelable("entity", Parcels.wrap(vo));
            }
        }

        @Override
        protected void onDestroy() {
            // Clears the controller before dropping it. The null check covers the restore path in
            // onCreate, which finishes before the controller is created.
            if (searchController != null) {
                searchController.clear();
                searchController = null;
            }

            LocalBroadcastManager.getInstance(this).unregisterReceiver(openFileReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(feedNotFoundReceiver);
            super.onDestroy();
        }
    }
}
