/*
 * Declares the display callbacks a chat screen offers to whatever drives it. They cover showing
 * and hiding sync state and changing the feed list by adding, appending, removing, replacing or
 * refreshing it. They also enable input and controls, apply permissions, members and bots, and
 * report how asynchronous requests turned out, such as share, download and public view links,
 * archiving, copying and relations. Several failure callbacks carry an int status with error text.
 * ChatView declares itself a Presenter over this interface and UserBinder, so this is the view
 * type that presenter is paired with.
 */
package com.belrazo.mepsdk.chat3;

import android.view.View;

import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor;

import app.ui.BaseView;

import java.util.List;

public interface ChatListView extends BaseView {
    void hideSyncing();

    void notifyDataChanged();

    void showInboxTip(boolean state);

    void showFeedUrl(String title);

    void onDownloadUrlFailed(int status, String error);

    void onShareUrlFailed(int status, String error);

    void showNoMoreFeeds();

    void onFeedsReady();

    boolean isAtBottom();

    void showBinderEmail(String error);

    void onMarkArchivedFailed(int status, String error, boolean flag);

    void setInputEnabled(boolean state);

    void onRelationFailed(int status, boolean showIcon, String hint);

    /**
     * Four positional flags in the order new buttons, plus, send, text. Since all are boolean,
     * swapped arguments compile and act on the wrong control.
     */
    void setControlsEnabled(boolean newButtons, boolean plus, boolean send, boolean text);

    void updateLastSeen(long time);

    void resetScroll();

    void updateFeatures();

    void onCopyFailed();

    /**
     * Takes a scrollToTop flag, while appendFeeds takes ftcType and hasLinkRefs flags and
     * setListItems takes only the list.
     */
    void addFeeds(List<BinderFeed> items, boolean scrollToTop);

    void setSocialSuspended(boolean state);

    void shareDownloadUrl(String externalId, String elementId, Document2 item1);

    void removeFeeds(List<BinderFeed> items);

    void onFilesMoved(UserBinder binder);

    void onCopiedToBinder(UserBinder binder, boolean updateRecipients);

    void refreshItems(List<String> selected, boolean showOwner);

    void showFilter(EntityBase binder, boolean autoStart);

    void onRelationUpdated(UserBinder binder, boolean internal);

    void setBots(List<Bot> bots);

    void setMembers(List<BoardUser> selected);

    void showAcceptedBoard(BinderEntity entity);

    void onMessageSent(List<String> ids, List<BoardUser> users);

    void onCommentRetryFailed(Post folder);

    void setSendEnabled(boolean connected);

    void onPublicViewUrlFailed(int status, String error);

    void onSyncLocalBoardFailed(int count);

    void setPendingCount(int count);

    /**
     * Receives the document and its chosen pages together with a binder id, file id and token.
     * These are the same Document2 and Page types that ChatView.requestPublicViewUrl accepts.
     */
    void onPublicViewUrlReady(Document2 attachment, List<Page> pages, String binderId, String fileId, String token);

    void setBaseFeed(BinderFeed item);

    void refreshList();

    void showNewMessageHint(boolean showThread, int errorMessage);

    void setMemberCount(int count);

    void setListItems(List<BinderFeed> container);

    void onCommentRetried();

    void showSyncing();

    void showItemOptions(BinderFeed item);

    void showTyping(BoardUser item, long timestamp);

    void onPageUpdated(BinderInteractor.ItemUpdate ordering);

    void onShareUrlReady(BinderFeed item, String value, String hint, String title);

    void updateBinderStatus(BinderEntity binder, boolean online);

    void onMarkedUnarchived();

    void onPinChanged(boolean state);

    void showRelationOptions(View anchor);

    void onFeedsUpdated(List<BinderFeed> container);

    void appendFeeds(List<BinderFeed> container, boolean ftcType, boolean hasLinkRefs);

    void setTitle(String title);

    void handleDownloadRequest();

    /**
     * Takes four positional booleans, with readOnly passed separately from canEditBoard rather
     * than derived from it here.
     */
    void updatePermissions(boolean canInvite, boolean canEditBoard, boolean readOnly, boolean isAcd);
}
