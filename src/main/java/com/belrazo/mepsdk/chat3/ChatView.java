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

public interface ChatView extends Presenter<ChatListView, UserBinder> {
    void viewMember(BoardUser member);

    void loadBinderEmail();

    void resyncLocalBoard();

    void reloadFeeds();

    void updateReadState(boolean notify);

    boolean isUpToDate();

    void sendVideoUrl(String videoUrl);

    void findFeed(String feedId);

    void sendTypingIndication();

    void setFavorite(BinderFeed feed, boolean isFavorite);

    /**
     * selectedCount is a boxed Integer, so callers may pass null and implementations have to
     * handle that case.
     */
    void setToolbarState(boolean showSelect, Integer selectedCount, boolean actionMode);

    void setOfficeStatus(long status);

    void refreshView();

    void refreshBinder();

    void deleteFeed(BinderFeed feed, boolean markAsIgnore);

    /**
     * sequence is a boxed Long and may likewise be null.
     */
    void setBaseFeed(String entityId, Long sequence);

    void fetchPublicViewUrlForShare(BinderFeed feed, Resource file);

    boolean hasReachedOldest();

    void cancelUploading(BinderFeed feed);

    boolean canShowAcceptedBoard();

    void deleteSignatureFile(BinderFeed feed);

    void deletePageComment(BinderFeed feed);

    void setFeedUnread(BinderFeed feed);

    void deletePureTodo(BinderFeed feed);

    void showItemMenu(BinderFeed item);

    void showItemInfo(BinderFeed item);

    void showFolder(Post item);

    void showItemDetails(BinderFeed item);

    void requestPublicViewUrl(Document2 entity, List<Page> selectedPages);

    void deleteFeedFiles(BinderFeed feed);

    /**
     * Six positional arguments, with two Strings before the timestamp and more Strings after it.
     * The compiler cannot catch swapped String arguments, so the order must be kept exactly.
     */
    void sendTextMessage(String comment, String prompt, long ts, String url, List<String> userIds, String imagePreview);

    boolean canChat();

    void processTransactionFeed(BinderFeed feed);

    void loadMoreFeeds(boolean isBackward);

    void deleteTodoComment(BinderFeed feed);

    void deleteCommentFeed(BinderFeed feed);

    void requestRelation(View anchor, String accountId);

    int getUnreadCount();

    boolean isActionAllowed();

    void updateComment(BinderFeed feed, String comment, List<String> userIds, boolean flag, String imagePreview);

    void setInboxTipShown(boolean isShow);

    void updateTodoComment(BinderFeed feed, String content, List<String> previousIds);

    void sendVoiceMessage(BinderFeed feed, String duration, long ts, String url);

    /**
     * ForwardDocumentCallback, ForwardFeedCallback and ForwardPageCallback call a method of this
     * name with a binder id, the shared pages and their shareToExternal flag.
     */
    void requestPagesDownloadUrl(String viewPath, List<Page> pages, boolean keepFormat);

    void deleteRelatedFiles(BinderFeed feed);

    void markAsUnarchived(boolean newState);

    void refreshFeeds();

    void updatePageComment(BinderFeed feed, String content, List<String> previousIds);

    void fetchShareLink(BinderFeed feed, UserBinder binder, long sequence);

    void setBookmark(BoardItem item, boolean newState);

    void uploadOpenInFiles(UserBinder binder);

    boolean canCopyMoveToAnotherBinder();

    boolean isReadOnly();

    boolean isStarred();

    boolean hasBoardOwnerDelegate();

    /** Hands the more-options action to the host's handler; true when one took it. */
    boolean showMoreOptions();

    boolean canInvite();

    boolean canEdit();

    boolean openContactInfo();

    void setAutoRefresh(boolean enabled);

    void setAutoRead(boolean enabled);

    void postInputStateChanged(boolean state);

    boolean handleError(int errorCode, String message);

    boolean shareText(String text, String subject, String title);

    /**
     * The Callback is typed Void, so it carries no result value.
     */
    void connect(Callback<Void> callback);

    boolean canHandleItem(BoardUser item);

    /**
     * The same three forward callbacks call a method of this name with a file id and its Resource.
     */
    void requestFileDownloadUrl(String viewPath, Resource file);

    void setRemindMe(Task task, long reminderTime);

    void setPendingTodo(Task task);

    void sendPostback(BinderFeed feed, String label, String prompt, String url, String code);

    void addTodo(String summary, List<String> previousIds);

    void setPendingEntities(List<Document2> entities);

    void onTransactionUpdated(BinderTransaction transaction, long updates);

    void setPinned(String pinId, String pinType, boolean isCreate);

    void startRelation(View anchor);

    /** The office-hour status of the application changed: the input state and view follow it. */
    void onOfficeStatusChanged();

    void updateDescription(String description);
}
