package com.belrazo.mepsdk.chat3;

import android.view.View;

import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor;

import app.ui.BaseView;

import java.util.List;

/**
 * View contract for the chat list. The presenter drives it through these calls, and no behaviour
 * is defined here.
 */
public interface ChatListView extends BaseView {
    void showNoResults();

    void showNoNetwork();

    void setHighlight(boolean state);

    void showTitle(String title);

    void showWarning(int status, String error);

    void showErrorMessage(int status, String error);

    void finishLoading();

    void showRetry();

    boolean isMenuOpen();

    void showSnackbar(String error);

    void showAlert(int status, String error, boolean flag);

    void setRefreshEnabled(boolean state);

    void showStatus(int status, boolean showIcon, String hint);

    /**
     * Four positional boolean flags. Swapping two still compiles, so callers must keep the
     * declared order.
     */
    void setControlsEnabled(boolean newButtons, boolean plus, boolean send, boolean text);

    void scrollToTime(long time);

    void resetScroll();

    void clearInput();

    void hideSoftKeyboard();

    void insertItems(List<BinderFeed> items, boolean scrollToTop);

    void setTyping(boolean state);

    void onChatJoined(String externalId, String elementId, Document2 item1);

    void appendItems(List<BinderFeed> items);

    void showBinder(UserBinder binder);

    void updateBinder(UserBinder binder, boolean updateRecipients);

    void showRecipients(List<String> selected, boolean showOwner);

    void showFilter(EntityBase binder, boolean autoStart);

    void showBinderDetails(UserBinder binder, boolean internal);

    void showTabs(List<Bot> bots);

    void showMembers(List<BoardUser> selected);

    void showMemberList(EntityBase entity);

    void showSelection(List<String> ids, List<BoardUser> users);

    void showFolderContents(Post folder);

    void setSendEnabled(boolean connected);

    void showMessage(int status, String error);

    void setTitleCount(int count);

    void showCount(int count);

    /**
     * Takes five arguments, ending in three Strings; their order is the only contract shown.
     */
    void showAttachmentPreview(Document2 attachment, List<BinderPage> pages, String binderId, String fileId, String token);

    void showDeleteConfirm(BinderFeed item);

    void refreshList();

    void setMode(boolean showThread, int errorMessage);

    void setUnreadBadge(int count);

    void setListItems(List<BinderFeed> container);

    void scrollToBottom();

    void hideLoading();

    void showItemOptions(BinderFeed item);

    void showItemAt(BoardUser item, long timestamp);

    void showSortOptions(BinderInteractor.ItemUpdate ordering);

    /**
     * Three String parameters in a row, in the order value, hint, title. Mixing them up still
     * compiles.
     */
    void showRenameDialog(BinderFeed item, String value, String hint, String title);

    void setMemberOnline(BinderEntity binder, boolean online);

    void showProgressDialog();

    void setBusy(boolean state);

    void showActionSheet(View anchor);

    void showItems(List<BinderFeed> container);

    void showSearchResults(List<BinderFeed> container, boolean ftcType, boolean hasLinkRefs);
}
