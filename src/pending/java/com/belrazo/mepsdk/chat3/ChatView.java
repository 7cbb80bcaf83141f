package com.belrazo.mepsdk.chat3;

import android.view.View;

import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;

import app.ui.Presenter;

import java.util.List;

/**
 * Presenter contract for the chat screen, parameterised with ChatListView and UserBinder. It only
 * declares operations; no behaviour is defined here.
 */
public interface ChatView extends Presenter<ChatListView, UserBinder> {
    void showItemPreview(BoardUser item);

    void showEmpty();

    void showProgress();

    void dismissDialog();

    void setLoading(boolean loading);

    boolean hasPermission();

    void showToast(String message);

    void showError(String message);

    void clearSelection();

    void setItemStarred(BinderFeed item, boolean starred);

    /**
     * selectedCount is a boxed Integer and may be null. Unboxing it without a check throws
     * NullPointerException.
     */
    void setToolbarState(boolean showSelect, Integer selectedCount, boolean actionMode);

    void onTimeSelected(long time);

    void reloadList();

    void refreshBinder();

    void setItemLocked(BinderFeed item, boolean locked);

    /**
     * The timestamp is a boxed Long, so implementations must allow for null before unboxing.
     */
    void updateTimestamp(String s, Long aLong);

    void updateItemStatus(BinderFeed item, Resource file);

    boolean isConnected();

    void markItemRead(BinderFeed item);

    boolean isSelectionMode();

    void copyItem(BinderFeed item);

    void deleteItem(BinderFeed item);

    void openItem(BinderFeed item);

    void moveItem(BinderFeed item);

    void showItemMenu(BinderFeed item);

    void showItemInfo(BinderFeed item);

    void showFolder(Post item);

    void showItemDetails(BinderFeed item);

    void showAttachments(Document2 binder, List<Page> pages);

    void renameItem(BinderFeed item);

    void boxSend(String binderId, String pageId, long filesize, String thumbUrl, List<String> users, String folderId);

    boolean hasPendingUpload();

    void favoriteItem(BinderFeed item);

    void setMenuVisible(boolean state);

    void pinItem(BinderFeed item);

    void previewItem(BinderFeed item);

    void showTooltip(View view, String tip);

    int getUnreadCount();

    boolean isLocked();

    /**
     * The trailing boolean and String are unnamed flags. Callers must follow the declared order,
     * since swapping compatible arguments still compiles.
     */
    void shareItem(BinderFeed item, String binderId, List<String> users, boolean b, String s);

    void setInputEnabled(boolean isEnabled);

    void addTags(BinderFeed item, String folderId, List<String> tags);

    void forwardItem(BinderFeed item, String name, long size, String path);

    void onFilesUploaded(String binderId, List<Page> pages, boolean shareToExternal);

    void downloadItem(BinderFeed item);

    void setAutoScroll(boolean autoScroll);

    void showKeyboard();

    void reportItem(BinderFeed item, String binderId, List<String> tags);

    void showItem(BinderFeed item, UserBinder binder, long timestamp);

    void setSelectedItem(BoardItem boardItem, boolean selected);

    void onBinderChanged(UserBinder binder);

    boolean isReadOnly();

    boolean isReadOnlyMode();

    boolean isInSearchMode();

    boolean isVisible();

    boolean canEdit();

    boolean isLoading();

    void setSwipeEnabled(boolean state);

    void setRefreshing(boolean state);

    void setEmptyViewVisible(boolean state);

    boolean canPerformAction(int actionId, String name);

    /**
     * Three String parameters with no distinct names; argument order is the only contract visible
     * here.
     */
    boolean canShareWith(String s, String s1, String s2);

    void executeCommand(Callback<Void> callback);

    boolean canHandleItem(BoardUser item);

    void onUserSelected(String email, Resource author);

    void showPageAt(Task item, long timestamp);

    void showPage(Task item);

    void sendLink(BinderFeed item, String binderId, String name, String email, String note);

    void onMembersInvited(String binderId, List<String> users);

    void onChatsLoaded(List<Document2> binder);

    void showTransaction(BinderTransaction transaction, long time);

    void openBinder(String binderId, String pageId, boolean flag);

    void onViewClicked(View view);

}
