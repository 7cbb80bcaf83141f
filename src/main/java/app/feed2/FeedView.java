/*
 * Declares the operations a feed screen provides on top of BaseView. They cover resetting,
 * clearing, showing, appending, updating and removing BinderFeed lists, and the loading, empty,
 * error, busy and dialog states. They also open entities, files, binder info, signers, members and
 * bots, and report share results, owner capabilities and deleted members.
 */
package app.feed2;

import app.ui.BaseView;

import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.EntityBase;

import java.util.List;

public interface FeedView extends BaseView {

    void onDataReset();

    void onSyncComplete();

    void setEditable(boolean editable);

    void clearFeeds();

    void showFeedItems(List<BinderFeed> items);

    void appendFeeds(List<BinderFeed> feedItems);

    void showLoading();

    void showEmptyState();

    void hideLoading();

    void updateFeeds(List<BinderFeed> items);

    void refreshList();

    void showError(final int errCode, final String errMessage);

    void showSigners(List<BoardUser> userList);

    void showEntity(EntityBase entity);

    void showFile(Document2 file);

    void showBots(List<Bot> selectedBots);

    void removeFeeds(List<BinderFeed> items);

    void showShareResult(List<String> emailList, List<BoardUser> participantList);

    void showDialog();

    void hideDialog();

    void showToast(String text);

    void showBinderInfo(BoardItem binderItem);

    void setBusy(boolean busy);

    void showMembers(List<BoardUser> binderMembers);

    void dismiss();

    void showAlertAndClose();

    void onOwnerCapFetched();

    void onMembersDeleted(List<BoardUser> members);
}
