/*
 * Drives the page pager during a live meeting session. initialize() takes the binder, folder and
 * page from PagerParams. When a session exists, it listens to the session interactor's pages and
 * starts on the session's current page. A SessionEventSubscriber on the binder moves the view's
 * selection when the shared page switches. Page add and delete events rebuild the list from the
 * interactor, file events only log, and detach() releases the subscriber and page listener.
 */
package app.talvavia;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.binder.model.interactor.SessionEventSubscriber;
import com.belrazo.binder.ui.pager.CorePagerPresenterImpl;
import com.belrazo.binder.ui.pager.PagerParams;
import com.belrazo.binder.ui.pager.PagerView;
import com.belrazo.meetsdk.internal.MeetSessionManager;
import com.belrazo.util.Log;

import java.util.List;

public class MeetPagerPresenter extends CorePagerPresenterImpl implements LiveSessionInteractor.PageListener {
    static final String TAG = "MeetPagerPresenterImpl";

    /**
     * Set only if a meet session exists when initialize runs; while it is null, reload passes
     * nothing to the view.
     */
    private LiveSessionInteractor sharingInteractor;
    /**
     * Created once per presenter, then cleaned up and cleared by detach.
     */
    private SessionEventSubscriber sharingWatcher;

    @Override
    public void onPagesCreated(List<Page> binderPages) {
        Log.d(TAG, "onPageCreated page=" + binderPages.size());
        // Reloads only while a view is attached.
        if (view != null) {
            reload();
        }
    }

    @Override
    public void onFileUpdated(Document2 binderFile) {
        Log.d(TAG, "onFileUpdated");
    }

    @Override
    public void onFileConvertFailed(Document2 binderFile) {

    }

    @Override
    public void onPagesDeleted(List<Page> binderPages) {
        Log.d(TAG, "onPageDeleted page=" + binderPages.size());
        if (view != null) {
            reload();
        }
    }

    @Override
    public void onFileAdded(Document2 binderFile) {
        Log.d(TAG, "onFileCreated");
    }

    @Override
    public void onFileDeleted(Document2 binderFile) {
        Log.d(TAG, "onFileDeleted");
    }

    /**
     * Reload entity tree and @see PagerView#setListItems()
     */
    public void reload() {
        // The callback runs synchronously inside reload(Callback): the list is replaced first,
        // then currentPage is selected again so the selection survives the refresh.
        reload(new Callback<List<EntityBase>>() {
            @Override
            public void onSuccess(List<EntityBase> list) {
                view.setListItems(list);
                Log.d(TAG, "reload() mOpenedPage=" + currentPage);
                view.selectPage(currentPage);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "reload errorCode={},message={}", errorCode, message);

            }
        });
    }

    @Override
    public void reload(Callback<List<EntityBase>> callback) {
        Log.d(TAG, "reload");
        if (sharingInteractor != null) {
            callback.onSuccess(sharingInteractor.getPageEntities());
        }
    }

    @Override
    public void initialize(PagerParams args) {
        Log.d(TAG, "MeetPagerPresenterImpl->initialize value=" + args + " MeetPagerPresenterImpl");
        binder = args.getBinder();
        // Without a binder id, returns before the folder, page, interactor or subscriber are set
        // up.
        if (binder == null || binder.getObjectId() == null) {
            Log.e(TAG, "MeetPagerPresenterImpl->initialize binderId is null!");
            return;
        }
        folder = args.getFolder();
        currentPage = args.getPage();
        if (MeetSessionManager.getInstance().getSession() != null) {
            sharingInteractor = MeetSessionManager.getInstance().getSession().getSessionInteractor();
            sharingInteractor.setPageListener(this);
            // The session's current page overrides the page passed in the params.
            currentPage = sharingInteractor.getCurrentPage();
        }
        // The null check keeps a repeated initialize from creating a second subscriber.
        if (sharingWatcher == null) {
            sharingWatcher = new SessionEventSubscriber(SdkManager.getSdk(), binder.getObjectId());
            sharingWatcher.setDocumentShareListener(new SessionEventSubscriber.DocumentShareListener() {
                @Override
                public void onLaserPointCleared(String pageId) {

                }

                @Override
                public void onLaserPointMoved(String pageId, long x, long y) {

                }

                @Override
                public void onPageSharingStopped() {

                }

                @Override
                public void onPageSharingSwitched() {
                    // Only the page switch acts; the other sharing events are ignored.
                    Log.d(TAG, "onPageSharingSwitched MeetPagerPresenterImpl");
                    if (sharingInteractor == null) {
                        return;
                    }
                    currentPage = sharingInteractor.getCurrentPage();
                    if (view != null && currentPage != null) {
                        view.selectPage(currentPage);
                    }
                }

                @Override
                public void onVideoStatusUpdated(String fileId, int status, long playTime) {

                }
            });
            // Events are subscribed only after the listener is in place.
            sharingWatcher.subscribeEvents();
        }
    }

    /**
     * Release all the resources
     */
    @Override
    public void detach() {
        Log.d(TAG, "cleanup");
        // The base class detaches first, then the subscriber and page listener are released; the
        // interactor reference itself is kept.
        super.detach();

        if (sharingWatcher != null) {
            sharingWatcher.cleanup();
            sharingWatcher = null;
        }
        if (sharingInteractor != null) {
            sharingInteractor.removePageListener(this);
        }
    }

    @Override
    public void attachView(PagerView view) {
        Log.d(TAG, "onViewCreate");
        this.view = view;
        // The view is told it is ready before reload fills it.
        this.view.onViewReady();
        reload();
    }

    @Override
    public void refresh() {

    }
}
