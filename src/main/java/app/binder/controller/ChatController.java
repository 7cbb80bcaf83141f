/*
 * Holds every callback and observer that a single chat's screen uses, exposing each through a
 * plain setter/getter pair so UI code can wire up and read back handlers. On construction it can
 * register itself in SharedCache under the chat id and the "ChatController" key, so other code can
 * look it up by chat. createFragmentAtTab builds a BinderFragment from the chat's UserBinder and
 * keeps a reference to it; replaceChatFragment can swap that reference, and switchTab,
 * scrollToFeed and the open methods forward to whichever fragment is held. releaseAll nulls every
 * handler, drops the fragment reference and removes the cache entry, after which the forwarding
 * methods do nothing.
 */
package app.binder.controller;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.model.ChatImpl;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.chat.model.TransactionData;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import app.binder.BinderFragment;
import listeners.Callback;
import listeners.Observer;
import app.callback.ResultCallback;
import app.binder.support.SharedCache;
import app.chat.settings.ChatActionHandler;
import app.chat.settings.ChatConfig;
import app.chat.settings.ChatConfig.ChatMenuItem;
import app.chat.settings.ChatFilter;
import app.chat.settings.FeatureCheck;
import app.chat.settings.PageSource;
import app.share.ShareInfo;

import chatmodel.ChatMessage;
import chatmodel.FeedEntry;
import chatmodel.StateInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Apart from the chat, every field starts null and stays null until its setter is called, so
 * callers of the getters must handle null.
 */
public class ChatController {
    private static final String LOG_TAG = "ChatController";
    /**
     * The chat is fixed for the controller's lifetime; its id is the SharedCache key used both on
     * registration and in releaseAll.
     */
    private final Chat chat;
    private ChatConfig config;
    private Observer<Chat> chatObserver;
    private Observer<Chat> chatUpdateObserver;
    private Callback<Void> refreshListener;
    private Callback<Void> closeListener;
    private Callback<User> memberAddedListener;
    private Callback<User> userListener;
    private Callback<ChatMessage> itemListener;
    private Observer<Void> readyObserver;
    private Observer<Long> timestampObserver;
    private Observer<Void> resetObserver;
    private Callback<Todo> todoListener;
    private Callback<Meet> meetListener;
    private PageSource pageSource;
    private Observer<StateInfo> stateObserver;
    private Callback<ResultCallback<Boolean>> boolListener;
    private Observer<List<FeedEntry>> listObserver;
    private Callback<TransactionData> transactionListener;
    private ChatActionHandler host;
    private Callback<User> userAddListener;
    private ChatFilter navigator;
    private FeatureCheck tabState;
    private Callback<Meet> meetUpdateListener;
    /**
     * Set by createFragmentAtTab or replaceChatFragment; the navigation methods check it and
     * return quietly while it is null.
     */
    private BinderFragment binderFragment;
    private Callback<UserBinder> binderListener;
    private List<Object> tags;
    private List<ChatMenuItem> feedItems;
    private Callback<ShareInfo> shareHandler;
    private Callback<Void> moreOptionsHandler;
    private Callback<Void> addFileAction;
    private Callback<UserBinder> copiedAction;
    private Callback<UserBinder> movedAction;

    /**
     * Registers in SharedCache by default; use the two-argument constructor with false to skip
     * that.
     */
    public ChatController(Chat chat) {
        this(chat, true);
    }

    /**
     * With reg false the chat id is never read here, so a null chat is accepted; with reg true a
     * null chat throws on getId.
     */
    public ChatController(Chat chat, boolean reg) {
        this.chat = chat;
        if (reg)
            SharedCache.getInstance().put(chat.getId(), "ChatController", this);
    }

    public void setConfig(ChatConfig config) {
        this.config = config;
    }

    public void setChatObserver(Observer<Chat> chatsUpdater) {
        this.chatObserver = chatsUpdater;
    }

    public void setChatUpdateObserver(Observer<Chat> chatUpdater) {
        this.chatUpdateObserver = chatUpdater;
    }

    public void setRefreshListener(Callback<Void> itemRefreshListener) {
        this.refreshListener = itemRefreshListener;
    }

    public void setCloseListener(Callback<Void> itemCloseListener) {
        this.closeListener = itemCloseListener;
    }

    public void setMemberAddedListener(Callback<User> listener) {
        this.memberAddedListener = listener;
    }

    public void setUserListener(Callback<User> userListener) {
        this.userListener = userListener;
    }

    public void setItemListener(Callback<ChatMessage> itemListener) {
        this.itemListener = itemListener;
    }

    public void setReadyObserver(Observer<Void> readyObserver) {
        this.readyObserver = readyObserver;
    }

    public void setTimestampObserver(Observer<Long> ob) {
        timestampObserver = ob;
    }

    public void setResetObserver(Observer<Void> resetObserver) {
        this.resetObserver = resetObserver;
    }

    public void setTodoListener(Callback<Todo> listener) {
        this.todoListener = listener;
    }

    public void setMeetListener(Callback<Meet> listener) {
        this.meetListener = listener;
    }

    public void setPageSource(PageSource ps) {
        this.pageSource = ps;
    }

    public void setStateObserver(Observer<StateInfo> stateObserver) {
        this.stateObserver = stateObserver;
    }

    public void setBoolListener(Callback<ResultCallback<Boolean>> boolListener) {
        this.boolListener = boolListener;
    }

    public void setListObserver(Observer<List<FeedEntry>> listObserver) {
        this.listObserver = listObserver;
    }

    /**
     * Still cleared by releaseAll, so the stored listener is dropped along with the rest.
     */
    @Deprecated
    public void setTransactionListener(Callback<TransactionData> listener) {
        this.transactionListener = listener;
    }

    public void setHost(ChatActionHandler host) {
        this.host = host;
    }

    public void setUserAddListener(Callback<User> userAddListener) {
        this.userAddListener = userAddListener;
    }

    public void setNavigator(ChatFilter navigator) {
        this.navigator = navigator;
    }

    public void setTabState(FeatureCheck state) {
        this.tabState = state;
    }

    public void setMeetUpdateListener(Callback<Meet> meetUpdateListener) {
        this.meetUpdateListener = meetUpdateListener;
    }

    public void setBinderListener(Callback<UserBinder> listener) {
        this.binderListener = listener;
    }

    public void setShareHandler(Callback<ShareInfo> shareHandler) {
        this.shareHandler = shareHandler;
    }

    public Callback<ShareInfo> getShareHandler() {
        return shareHandler;
    }

    public void setMoreOptionsHandler(Callback<Void> moreOptionsHandler) {
        this.moreOptionsHandler = moreOptionsHandler;
    }

    public Callback<Void> getMoreOptionsHandler() {
        return moreOptionsHandler;
    }

    public void setAddFileAction(Callback<Void> addFileAction) {
        this.addFileAction = addFileAction;
    }

    public Callback<Void> getAddFileAction() {
        return addFileAction;
    }

    public void setCopiedAction(Callback<UserBinder> copiedAction) {
        this.copiedAction = copiedAction;
    }

    public Callback<UserBinder> getCopiedAction() {
        return copiedAction;
    }

    public void setMovedAction(Callback<UserBinder> movedAction) {
        this.movedAction = movedAction;
    }

    public Callback<UserBinder> getMovedAction() {
        return movedAction;
    }

    public Callback<UserBinder> getBinderListener() {
        return binderListener;
    }

    public ChatConfig getConfig() {
        return config;
    }

    public Observer<Chat> getChatObserver() {
        return chatObserver;
    }

    public Observer<Chat> getChatUpdateObserver() {
        return chatUpdateObserver;
    }

    public Callback<Void> getRefreshListener() {
        return refreshListener;
    }

    public Callback<Void> getCloseListener() {
        return closeListener;
    }

    public Callback<User> getMemberAddedListener() {
        return memberAddedListener;
    }

    public Callback<User> getUserListener() {
        return userListener;
    }

    public Callback<ChatMessage> getItemListener() {
        return itemListener;
    }

    public Observer<Void> getReadyObserver() {
        return readyObserver;
    }

    public Observer<Long> getTimestampObserver() {
        return timestampObserver;
    }

    public Observer<Void> getResetObserver() {
        return resetObserver;
    }

    public Callback<Todo> getTodoListener() {
        return todoListener;
    }

    public Callback<Meet> getMeetListener() {
        return meetListener;
    }

    public PageSource getPageSource() {
        return pageSource;
    }

    public Observer<StateInfo> getStateObserver() {
        return stateObserver;
    }

    public Callback<ResultCallback<Boolean>> getBoolListener() {
        return boolListener;
    }

    public Observer<List<FeedEntry>> getListObserver() {
        return listObserver;
    }

    public ChatActionHandler getHost() {
        return host;
    }

    public Callback<User> getUserAddListener() {
        return userAddListener;
    }

    public ChatFilter getNavigator() {
        return navigator;
    }

    public FeatureCheck getTabState() {
        return tabState;
    }

    public Callback<Meet> getMeetUpdateListener() {
        return meetUpdateListener;
    }


    /**
     * Takes an ArrayList but stores it as a List reference without copying, so later changes to
     * the caller's list show through getFeedItems.
     */
    public void setFeedItems(ArrayList<ChatMenuItem> feedItems2) {
        this.feedItems = feedItems2;
    }

    public List<ChatMenuItem> getFeedItems() {
        return feedItems;
    }

    /**
     * Nulls each handler through its setter, then removes the SharedCache entry for this chat and
     * clears the fragment, tags and feed items. The removal is keyed on the final chat field, so
     * it still works after the handlers are gone. A null chat throws at getId here, even when the
     * controller was built without registering.
     */
    public void releaseAll() {
        setConfig(null);
        setChatObserver(null);
        setChatUpdateObserver(null);
        setRefreshListener(null);
        setMemberAddedListener(null);
        setUserListener(null);
        setCloseListener(null);
        setItemListener(null);
        setReadyObserver(null);
        setTimestampObserver(null);
        setResetObserver(null);
        setTodoListener(null);
        setMeetListener(null);
        setPageSource(null);
        setStateObserver(null);
        setBoolListener(null);
        setListObserver(null);
        setTransactionListener(null);
        setUserAddListener(null);
        setHost(null);
        setNavigator(null);
        setTabState(null);
        setMeetUpdateListener(null);
        setBinderListener(null);
        setShareHandler(null);
        setMoreOptionsHandler(null);
        setAddFileAction(null);
        setCopiedAction(null);
        setMovedAction(null);
        SharedCache.getInstance().remove(chat.getId(), "ChatController");
        binderFragment = null;
        tags = null;
        feedItems = null;
    }

    public Fragment createFragment() {
        // Equivalent to asking for tab 0.
        return createFragmentAtTab(0);
    }

    public Fragment createFragmentAtTab(int tab) {
        Log.i(LOG_TAG, "createChatFragment() called");
        // A null chat can only reach this point through the constructor with reg false; the method
        // then returns null instead of a fragment.
        if (chat == null) {
            Log.i(LOG_TAG, "Chat item is null!");
            return null;
        }
        // The cast assumes the Chat is a ChatImpl; any other implementation throws
        // ClassCastException here.
        UserBinder binder = ((ChatImpl) chat).getBinder();
        if (binder == null) {
            Log.e(LOG_TAG, "createChatFragment: can't find UserBinder.");
            return null;
        }
        // The fragment receives a copy of the binder as a UserBinderVO wrapped by Parceler under
        // "UserBinderVO", plus the requested tab under "arg_jump_to_tab". The tab value is passed
        // on without the 0..3 check that switchTab applies.
        Bundle extra = new Bundle();
        UserBinderVO binderVO = new UserBinderVO();
        binderVO.copyFrom(binder);
        extra.putParcelable("UserBinderVO", Parcels.wrap(binderVO));
        extra.putInt("arg_jump_to_tab", tab);
        // Each call builds a new fragment and overwrites the held reference, so navigation calls
        // afterwards go to the newest one.
        binderFragment = new BinderFragment();
        binderFragment.setArguments(extra);
        Log.i(LOG_TAG, "createChatFragment() returned: " + binderFragment);
        return binderFragment;
    }

    public void replaceChatFragment(Fragment fragment) {
        // A null argument also fails this instanceof test and throws, so the held reference can
        // only be replaced, never cleared, here.
        if (!(fragment instanceof BinderFragment)) {
            throw new IllegalArgumentException("it must be chat fragment");
        }
        // Logs both the previous and the incoming fragment so the swap can be traced.
        Log.d(LOG_TAG, "replaceChatFragment: old={}, new={}", binderFragment, fragment);
        binderFragment = (BinderFragment) fragment;
    }

    public void switchTab(int tab) {
        Log.i(LOG_TAG, "switchTab() called with: tabIndex = {}", tab);
        // valid tab indexes are 0..3
        if (tab > 3 || tab < 0) {
            // For example, a tab of 4 or -1 is logged and ignored, leaving the current page
            // unchanged.
            Log.w(LOG_TAG, "switchTab: invalid tab index!!");
            return;
        }
        if (binderFragment == null) {
            Log.i(LOG_TAG, "switchTab(), BinderFragment is null");
            return;
        }
        // Only reached with a held fragment and an in-range index.
        binderFragment.setPosition(tab);
    }

    public void scrollToFeed(String data) {
        Log.i(LOG_TAG, "scrollToFeed() called with: feedId = {}", data);
        if (binderFragment == null) {
            Log.i(LOG_TAG, "scrollToFeed(), BinderFragment is null");
            return;
        }
        // The feed id is passed through unchecked; the fragment decides what an unknown id does.
        binderFragment.scrollToFeed(data);
    }

    public void openTodo(String todoId) {
        Log.i(LOG_TAG, "openTodo() called with: todoId = {}", todoId);
        if (binderFragment == null) {
            Log.i(LOG_TAG, "openTodo(), BinderFragment is null");
            return;
        }
        // As in scrollToFeed, the call is dropped with only a log line when no fragment is held.
        binderFragment.openTodoById(todoId);
    }

    public void openFile(String data) {
        Log.i(LOG_TAG, "openFile() called with: fileId = {}", data);
        if (binderFragment == null) {
            Log.i(LOG_TAG, "openFile(), BinderFragment is null");
            return;
        }
        binderFragment.openFileById(data);
    }

    public void openSignature(String data) {
        Log.i(LOG_TAG, "openSignature() called with: fileId = {}", data);
        if (binderFragment == null) {
            Log.i(LOG_TAG, "openSignature(), BinderFragment is null");
            return;
        }
        // Same null guard as openFile, forwarding to the signature lookup instead.
        binderFragment.openSignatureById(data);
    }


}
