/*
 * Presents one binder file, taken from baseObject as a Document2. bindItem fetches the public view
 * URL of the file's original resource and hands it to the view, keeping that resource so a later
 * email action can send the URL. Event-bus action results are routed by code to copy the file into
 * a chosen binder folder or to email its public link to chosen contacts, and are then passed on to
 * the superclass. initInteractor subscribes to the parent folder's changes, and the file and page
 * callbacks compare ids with baseObject to show the empty state or reset the view's data.
 */
package binder.file;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.RecordingUrlRequest;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.mepsdk.contact2.ContactInfo;
import com.belrazo.mepsdk.util2.BinderFileUtil;
import com.belrazo.util.Log;

import app.feed.model.ActionResult;
import app.feed2.FileSharePresenter;
import app.flags.FlagManager;
import app.resources.ChatFeature;

import org.greenrobot.eventbus.Subscribe;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

public class BinderFilePresenter extends FileSharePresenter<Document2> {

    public static final String TAG = "b";
    // original resource of the file last opened, used for emailing its public view url
    private Resource originalResource = null;

    /**
     * The copy API takes lists, so the single file is wrapped in one. Its name is made unique
     * against fileNames first. Progress is shown before the call and hidden in both callbacks. The
     * documents returned on success are not used.
     */
    private void copyFilesToBinder(Document2 feedResource, final UserBinder userBinder, final Folder folder, final List<String> fileNames) {
        final List<Document2> resList = new ArrayList<>();
        resList.add(feedResource);
        showProgress();
        // The page navigation flag is read on each copy and passed straight to copyFiles.
        boolean supportPageNavigation = FlagManager.getInstance().isEnabled(ChatFeature.page_navigation);
        List<String> newNames = BinderFileUtil.makeUniqueNames(resList, fileNames);
        if (fileInteractor3 != null) {
            // The target binder is given by its board id. folder is null when the action carried
            // no BinderFolderVO.
            fileInteractor3.copyFiles(resList, userBinder.getBoardId(), folder, newNames, supportPageNavigation, false, null, new Callback<List<Document2>>() {
                @Override
                public void onError3(final int errorCode, final String errorMsg) {
                    Log.e(TAG, "copyFeedResource errorCode = {}, message = {}", errorCode, errorMsg);
                    hideProgress();
                }

                @Override
                public void onSuccess(final List<Document2> entity) {
                    hideProgress();
                }
            });
        }
    }

    /**
     * Only "action_module" 4 is handled. The target binder is the payload, and the folder is
     * unwrapped from a parceled BinderFolderVO. With no payload binder, nothing is copied. A
     * missing VO leaves folder null, and the copy still runs.
     */
    private void handleFolderAction(ActionResult result) {
        Bundle bundle = result.getExtras();
        int moduleKey = bundle.getInt("action_module");
        // folder module
        if (moduleKey == 4) {
            Folder folder = null;
            Parcelable vo = bundle.getParcelable("BinderFolderVO");
            BinderFolderVO folderVO = Parcels.unwrap(vo);
            if (folderVO != null) {
                folder = folderVO.toBinderFolder();
            }
            UserBinder userBinder = (UserBinder) result.getPayload();
            if (userBinder == null) {
                return;
            }
            if (baseObject != null) {
                Document2 item = (Document2) baseObject;
                copyFilesToBinder(item, userBinder, folder, bundle.getStringArrayList("arg_file_list"));
            }
        }
    }

    /**
     * Collects each chosen contact's email and, for link type 2, emails the public view url of
     * originalResource. Both callbacks clear originalResource, so a fetched url is sent at most
     * once. Another successful bindItem is needed before the next send; until then this returns
     * early.
     */
    private void handlePublicLinkEmail(ActionResult result) {
        Bundle extras = result.getExtras();
        int type = extras.getInt("email_public_link_type");
        List<ContactInfo> infos = (List<ContactInfo>) result.getPayload();
        List<String> emails = new ArrayList();
        if (infos != null) {
            for (ContactInfo info : infos) {
                emails.add(info.getEmail2());
            }
        }
        // public view url
        if (type == 2) {
            if (originalResource == null) {
                return;
            }
            // A new interactor is built for each send; the presenter's binderInteractor is not
            // used here.
            BinderInteractor binderInteractor = new BinderInteractor2();
            binderInteractor.addBinderListener(null);
            binderInteractor.emailPublicViewUrl(originalResource, emails, null, new Callback<Void>() {
                @Override
                public void onSuccess(Void entity) {
                    Log.d(TAG, "emailPublicViewUrl onCompleted");
                    originalResource = null;
                }

                @Override
                public void onError3(int errorCode, String errorMsg) {
                    Log.e(TAG, "emailPublicViewUrl errorCode = {}, message = {}", errorCode, errorMsg);
                    originalResource = null;
                }
            });
        }
    }

    /**
     * The subscription covers the whole parent folder, so updates are filtered by the id of
     * baseObject. The break stops at the first match, so duplicate entries still cause one
     * showEmptyState call.
     */
    @Override
    public void onFilesUpdated(List<Document2> files) {
        Log.i(TAG, "onBinderFilesUpdated");
        for (Document2 file : files) {
            if (TextUtils.equals(file.getId(), baseObject.getId())) {
                if (view != null) {
                    ((BinderFileView) view).showEmptyState();
                }
                break;
            }
        }
    }

    @Override
    public void onFilesAdded(List<Document2> files) {
        Log.i(TAG, "onBinderFilesCreated");
    }

    /**
     * Same id filter as for updates, but deleting the shown file resets the view's data instead.
     */
    @Override
    public void onFilesDeleted(List<Document2> files) {
        Log.i(TAG, "onBinderFilesDeleted");
        for (Document2 file : files) {
            if (TextUtils.equals(file.getId(), baseObject.getId())) {
                if (view != null) {
                    ((BinderFileView) view).onDataReset();
                }
                break;
            }
        }
    }

    @Override
    public void onFileOrderUpdated(Folder folder) {
        Log.i(TAG, "onBinderFileOrderUpdated");
    }

    @Override
    public void onPagesAdded(List<Page> pages) {
        Log.i(TAG, "onBinderPagesCreated");
    }

    @Override
    public void onPagesDeleted(List<Page> pages) {
        Log.i(TAG, "onBinderPagesDeleted");
        for (Page page : pages) {
            EntityBase file = page.getFile();
            // A page without a file is skipped, and later pages in the list are still checked.
            if (file == null) {
                continue;
            }
            // Pages are matched through their owning file's id, so deleting any page of the shown
            // file resets the view.
            if (TextUtils.equals(file.getId(), baseObject.getId())) {
                if (view != null) {
                    ((BinderFileView) view).onDataReset();
                }
                break;
            }
        }
    }

    @Override
    public void onPagesUpdated(List<Page> pages) {
        Log.i(TAG, "onBinderPagesUpdated");
        for (Page page : pages) {
            EntityBase file = page.getFile();
            // Same as for deletions: a page with no file is skipped, not the whole loop.
            if (file == null) {
                continue;
            }
            // A page update on the shown file leads to the same showEmptyState call as a file
            // update.
            if (TextUtils.equals(file.getId(), baseObject.getId())) {
                if (view != null) {
                    ((BinderFileView) view).showEmptyState();
                }
                break;
            }
        }
    }

    @Override
    public void onFoldersAdded(List<Folder> folders) {

    }

    @Override
    public void onFoldersUpdated(List<Folder> folders) {

    }

    @Override
    public void onFoldersDeleted(List<Folder> folders) {

    }

    @Override
    public void onFilesCleared() {

    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onStatusChanged(int newStatus) {

    }

    /**
     * Runs after the superclass has set up the interactors and subscribes to the files of the
     * document's parent folder. Sibling files in that folder reach the callbacks above, which is
     * why each one filters by id. Without a base object, no subscription is made and only a
     * warning is logged.
     */
    @Override
    public void initInteractor() {
        super.initInteractor();
        if (baseObject != null) {
            Folder folder = ((Document2) baseObject).getParent();
            fileInteractor3.subscribeFiles(folder, null);
        } else {
            Log.w(TAG, "subscribeFileCallback: no base object!");
        }
    }

    /**
     * Code 119 goes to the folder copy and 112 to the public link email. Every result, handled or
     * not, is then passed to super.onSubscribeEvent.
     */
    @Override
    @Subscribe
    public void onSubscribeEvent(ActionResult result) {
        switch (result.getCode()) {
            case 119: {
                handleFolderAction(result);
                break;
            }
            case 112: {
                handlePublicLinkEmail(result);
                break;
            }
            default:
                break;
        }
        super.onSubscribeEvent(result);
    }

    /**
     * A null file is logged and ignored. Without an original resource, the first page is opened
     * through openPublicView. Otherwise a busy indicator covers the url fetch and is hidden in
     * both callbacks. On success, the uri and the start and end values go to showFileUrl, and the
     * resource is stored for handlePublicLinkEmail even when no view is attached. On error,
     * originalResource keeps its earlier value.
     */
    @Override
    public void bindItem(final Document2 file) {
        if (file == null) {
            Log.w(TAG, "< file> cannot be null!");
            return;
        }
        // Get the original resource
        Resource resource = file.getOriginalResource();
        if (resource == null) {
            Log.w(TAG, "No original resource found!");
            openPublicView(file.getFirstPage());
        } else {
            if (view != null) {
                ((BinderFileView) view).showBusyIndicator();
            }
            binderInteractor.fetchPublicViewUrl(resource, new RecordingUrlRequest() {

                @Override
                public void onSuccess(String uri, String mTimeStart, String mTimeEnd) {
                    if (view != null) {
                        ((BinderFileView) view).hideBusyIndicator();
                        ((BinderFileView) view).showFileUrl(file, uri, mTimeStart, mTimeEnd);
                    }
                    originalResource = resource;
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (view != null) {
                        ((BinderFileView) view).hideBusyIndicator();
                        ((BinderFileView) view).showError2(errorCode, message);
                    }
                }
            });
        }

    }
}
