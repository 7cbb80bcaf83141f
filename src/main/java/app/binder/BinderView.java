/*
 * Contract through which a presenter drives the binder screen: showing documents, folders, pages,
 * signature files and entity lists, switching loading, progress, menu, selection and edit states,
 * and reporting errors, empty content and missing permission.
 */
package app.binder;

import com.belrazo.binder.model.entity.BaseTask;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.mepsdk.addfile.CallNowListener;

import java.util.ArrayList;

/**
 * Extending CallNowListener means every implementing view must handle that interface's callbacks
 * as well.
 */
public interface BinderView extends CallNowListener {
    void showToast(String toast);

    void showDocument(Task task);

    void showEntities(ArrayList<EntityVO> arrayList);

    void showBinderEntity(Document2 document);

    void showFolder(BaseTask binderFolder);

    void showPageItem(Page pageItem);

    void showSignatureFile(SignatureFile fileVO);

    void showPageDetail(BoardItem boardItem);

    void showSubtitle(String subtitle);

    void showTemplate(BoardUser boardUser);

    void showSharePanel(BinderFeed binderFeed);

    void clearSelection();

    void setPageCount(int i);

    void refreshView();

    void dismissDialog();

    void dismissProgress();

    void setProgressVisible(boolean visible);

    void showTitle(String title);

    void hideLoading();

    void showLoading();

    void setPosition(int position);

    void showEmptyView();

    void scrollToItem(long itemId);

    void setEditable(boolean editable);

    void showAddMenu();

    /**
     * Unlike showToast, which takes only text, showMessage also takes a duration as a long.
     */
    void showMessage(String message, long duration);

    void setMenuVisible(boolean visible);

    void finishView();

    void refreshMenu();

    void showErrorMessage(int position, String message);

    void setSelectionMode(boolean selectionMode);

    void notifyDataChanged();

    void showNoPermission();

    void showErrorDialog();
}
