/*
 * Hosts a MeetBinderPager whose MeetPagerAdapter shows meet pages, and serves as the PageControl
 * for those pages. Page and annotation events arriving through PageControl methods are passed to
 * the PageCallback set with setListener, each guarded by a null check, while many other
 * PageControl methods are empty or return fixed values. Callers should set objectId, pageId,
 * fileShare and page switching before the fragment is created. onCreate reads fileShare to
 * register with the session's AnnotationHostView, and onCreateView reads objectId and
 * pageSwitchEnabled. These settings, except page switching, survive recreation through
 * onSaveInstanceState. onDestroyView recycles the view tree, drops the listener and unregisters.
 */
package meet.page;

import android.content.SharedPreferences;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.annotation.svg.SvgElement2;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Element2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Position;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.pager.BinderPager;
import com.belrazo.binder.ui.pager.PagerParams;
import com.belrazo.binder.ui.pager.PagerView;
import com.belrazo.meetsdk.internal.MeetSessionManager;
import com.belrazo.meetsdk.share.MeetBinderPager;
import com.belrazo.util.Log;

import java.util.Date;
import java.util.List;

import app.resources.LayoutRes;
import app.resources.ViewIds;
import app.talvavia.AnnotationHostView;
import app.util.FileUtils;
import annotation.ElementType2;
import model.TextTagData;
import pagecontrol.CameraSession;
import pagecontrol.PageControl;
import selection.SignatureHelper;
import pagecontrol.ToolMode;

public class SharingPageFragment extends Fragment implements PageControl {
    private static final String TAG = SharingPageFragment.class.getSimpleName();
    /**
     * Used only to build the BinderEntity placed in pagerModel, so it must be set before
     * onCreateView.
     */
    protected String objectId;
    /**
     * Sent as the action string when a link click is reported.
     */
    protected String pageId;
    /**
     * Null until onCreateView, so setPageSwitchEnabled2 and getCurrentItemIndex check it.
     */
    protected MeetBinderPager pager;
    protected PagerParams pagerModel;
    protected View rootView;
    /**
     * Null until onCreateView, in which case getCurrentPage and getPageFragment return null.
     */
    protected MeetPagerAdapter adapter;
    private PageCallback listener;
    /**
     * Kept separately so a value set before the pager exists is applied in onCreateView. It also
     * gates link-click reporting.
     */
    private boolean pageSwitchEnabled = false;
    /**
     * When true, onCreate registers this fragment as a page listener on the session's
     * AnnotationHostView and onDestroyView removes it.
     */
    private boolean fileShare;

    /*
     * Retrieves the {@link AnnotationHostView} from the current meet session.
     */
    private AnnotationHostView getShareManager() {
        // Without an active session this returns null, and both callers then skip registering or
        // unregistering.
        if (MeetSessionManager.getInstance().getSession() == null)
            return null;

        return MeetSessionManager.getInstance().getSession().getTalvaViaProvider();
    }

    private void clearListener() {
        // Called from onDestroyView so page events arriving after the view is gone hit the null
        // checks and are dropped.
        this.listener = null;
    }

    /**
     * Walks the tree depth-first. It detaches background drawable callbacks, clears ImageView
     * drawables, recurses into ViewGroup children and then removes them.
     */
    private void recycleViewTree(View view) {
        if (view == null) {
            return;
        }

        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }

        // not clear data for AdapterView
        if (view instanceof AdapterView) {
            // AdapterView does not support removeAllViews, so its children are neither recursed
            // into nor removed.
            return;
        }

        // Children are detached only after the loop finishes, so removal doesn't shift the indices
        // being iterated.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                recycleViewTree(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    @Override
    public void onDismiss() {
        if (listener != null) {
            listener.onDismiss();
        }
    }

    @Override
    public void onZoomChanged(boolean isZoom, RectF rect) {
        if (listener != null) {
            listener.onZoomChanged(isZoom, rect);
        }
    }

    public void notifyPageChanged(Page page) {
        // Only hides the icon overlay of the current page fragment. The page itself isn't read.
        if (getPageFragment() != null) {
            getPageFragment().hideIconOverlay();
        }
    }

    protected int getCurrentItemIndex() {
        if (pager != null) {
            return pager.getCurrentItem();
        }
        // -1 signals that the view hasn't been created yet.
        return -1;
    }

    public EntityBase getCurrentPage() {
        int position = getCurrentItemIndex();
        if (adapter != null) {
            // Reads the page from the adapter at the pager's current index, unlike
            // getListenerPage, which asks the callback.
            return adapter.getPage(position);
        }
        return null;
    }

    protected int getLayoutResId() {
        return LayoutRes.sharingPage;
    }

    public PageFragment getPageFragment() {
        if (adapter == null) {
            return null;
        }
        // The current child fragment is cast to PageFragment, which LivePageFragment extends.
        return (PageFragment) adapter.getCurrentFragment();
    }

    public Page getListenerPage() {
        if (listener != null) {
            return listener.getCurrentPage();
        }
        return null;
    }

    public void onPageSizeChanged(Page page, long width, long height) {
        if (getPageFragment() != null) {
            // Only width and height reach the page fragment, as a scroll call.
            getPageFragment().onPageScroll(width, height);
        }
    }

    public void onPageItemChanged(Page page, int index, long updatedBy) {
        if (getPageFragment() != null) {
            getPageFragment().onPageEntityChanged(page, index, updatedBy);
        }
    }

    public void setFileShare(boolean fileShare) {
        this.fileShare = fileShare;
    }

    /**
     * Sets the object id of the binder which this page belongs to.
     */
    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    /**
     * Sets the callback that receives the page events.
     */
    public void setListener(PageCallback listener) {
        this.listener = listener;
    }

    /**
     * Enables or disables page switch. Default is disabled.
     */
    public void setPageSwitchEnabled2(boolean enabled) {
        // The flag is stored even when the pager doesn't exist yet, so onCreateView can apply it
        // later.
        if (pager != null)
            pager.setPageSwitchEnabled(enabled);
        this.pageSwitchEnabled = enabled;
    }

    /**
     * Sets the id of the shared page.
     */
    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    @Override
    public void onPageSwitched(String uuid) {
        if (listener != null) {
            listener.onPageSwitched(uuid);
        }
    }

    /**
     * Returns the path to store signature image file; <code>null</code> if no
     * signature image file.
     */
    @Override
    public String getSignaturePath() {
        // Mode 0 is Context.MODE_PRIVATE. The result is null when the path key was never written.
        SharedPreferences appPrefs = getActivity().getApplicationContext()
                .getSharedPreferences("belrazo_cfg", 0);
        if (appPrefs != null) {
            return appPrefs.getString("KEY_SIGNATURE_PATH", null);
        }
        return null;
    }

    @Override
    public void onBubbleTagUpdated(BubbleTagData td) {
        if (listener != null) {
            listener.onBubbleTagUpdated(td);
        }
    }

    @Override
    public void onClearRequested() {
        if (listener != null) {
            listener.onClearRequested();
        }
    }

    @Override
    public void onBubbleTagAdded(BubbleTagData td) {
        if (listener != null) {
            listener.onBubbleTagAdded(td);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // State is restored only on recreation. On a fresh start the values from the setters stay.
        if (savedInstanceState != null) {
            objectId = savedInstanceState.getString("objectId");
            pageId = savedInstanceState.getString("pageId");
            fileShare = savedInstanceState.getBoolean("is_file_share");
        }

        // Registration happens here rather than in onCreateView, so it pairs with removal in
        // onDestroyView only when fileShare is unchanged in between.
        if (fileShare) {
            AnnotationHostView shareManager = getShareManager();
            if (shareManager != null) {
                shareManager.addPageListener(this);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout resource that'll be returned
        rootView = inflater.inflate(getLayoutResId(), container, false);
        pager = (MeetBinderPager) rootView.findViewById(ViewIds.binderPager);
        // Applies any value given to setPageSwitchEnabled2 before the pager existed.
        pager.setPageSwitchEnabled(pageSwitchEnabled);
        pager.setOffscreenPageLimit(0);
        // Create an adapter that returns a fragment for each page.
        adapter = new MeetPagerAdapter(getChildFragmentManager(), this);

        // The pager model carries only a BinderEntity with the binder object id, and it is
        // attached to the pager as its tag.
        pagerModel = new PagerParams();
        BinderEntity entity = new BinderEntity();
        entity.setObjectId(objectId);

        pagerModel.setBinder(entity);
        // Tags the view with the model
        pager.setTag(pagerModel);

        // Set up the ViewPager, attaching the adapter.
        pager.setAdapter(adapter);

        pager.setOnCorePagerListener(new PagerView.Listener() {

            @Override
            public boolean canLoadMore() {
                // Reports that no further pages can be loaded. The other pager callbacks only log
                // or do nothing.
                return false;
            }

            @Override
            public void onEmpty() {
                Log.w(TAG, "notifyPagerEmpty");
            }

            @Override
            public void onFileSelected(Document2 file) {

            }

            @Override
            public void onPageChanged(int oldPosition) {

            }

            @Override
            public void onPagesLoaded(List<EntityBase> pages) {

            }
        });

        pager.setOnPageContainerListener(new BinderPager.PageContainerListener() {
            @Override
            public void onPageMessage(String message) {
                // The message is parsed as a URI and opened as a file.
                FileUtils.openFile(getActivity(), Uri.parse(message), false);
            }

            @Override
            public void onGestureEvent(MotionEvent ev) {
            }

            @Override
            public void onLinkClicked(String url, String vidUrl) {
                com.belrazo.mepsdk.util2.FileActions.download2(getActivity(), Uri.parse(url), vidUrl);
                // Reported only when page switching is enabled and a listener is set.
                if (pageSwitchEnabled && listener != null) {
                    // The report carries pageId as the action, 10 as the user id argument and 0 as
                    // the time.
                    listener.onAnnotationAction(pageId, 10, 0L);
                }
            }

            @Override
            public void onSingleTapConfirmed(MotionEvent motionEvent) {
            }
        });
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Assumes every page is a Page. A null page is passed on unchanged.
                Page page = (Page) adapter.getPage(position);
                if (listener != null)
                    listener.onPageSelected(page);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The tree is recycled and the listener dropped before super.onDestroyView. Unregistering
        // from the share manager comes last and uses the session as it is now.
        recycleViewTree(rootView);
        this.clearListener();
        super.onDestroyView();

        if (fileShare) {
            AnnotationHostView shareManager = getShareManager();
            if (shareManager != null) {
                shareManager.removePageListener(this);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match those read back in onCreate. pageSwitchEnabled isn't saved and reverts to
        // false on recreation.
        outState.putString("objectId", objectId);
        outState.putString("pageId", pageId);
        outState.putBoolean("is_file_share", fileShare);
    }

    @Override
    public void onPageRefresh() {
        if (listener != null) {
            listener.onPageRefresh();
        }
    }

    @Override
    public void onAnnotationUpdated(String userId, long updatedTime, long capturedTime) {
        if (listener != null) {
            listener.onAnnotationUpdated(userId, updatedTime, capturedTime);
        }
    }

    @Override
    public void setRedoEnabled(boolean enable) {
        if (listener != null) {
            listener.onRedoEnabledChanged(enable);
        }
    }

    @Override
    public void setUndoEnabled(boolean enable) {
        if (listener != null) {
            listener.onUndoEnabledChanged(enable);
        }
    }

    @Override
    public void onDrawRect(RectF rect, ElementType2 drawType, boolean firstMove, int currentPadding, boolean invalidateRect, boolean isClear) {
        if (listener != null) {
            // currentPadding, invalidateRect and isClear are dropped, and only the rect, type and
            // firstMove flag are forwarded.
            listener.onDrawRect(rect, drawType, firstMove);
        }
    }

    @Override
    public void onElementsLoaded(List<Element2> elements) {
    }

    @Override
    public void onDrawingStarted() {
    }

    @Override
    public boolean isEditable() {
        // Always reports the pages as editable, while isSelectionEnabled always reports false.
        return true;
    }

    @Override
    public int getBrandingColor() {
        // A value of 0 is returned as the branding color, and both toolbar and sign bar heights
        // are also reported as 0.
        return 0;
    }

    @Override
    public void onPageCleared() {
    }

    @Override
    public void onFileLoaded(Document2 file) {
    }

    @Override
    public void setShapeDrawTool(ElementType2 type) {
    }

    @Override
    public void onFullScreenChanged(boolean isFullScreen) {
    }

    @Override
    public void onDrawingCancelled() {
    }

    @Override
    public void onPositionUpdated(Position newPosition) {
    }

    @Override
    public void onFileAdded(String pageId, String pageObjectId, String mime, long width, String name, String thumbnailUrl) {
    }

    @Override
    public boolean isSelectionEnabled() {
        return false;
    }

    @Override
    public void onPageUnlocked() {
    }

    @Override
    public void onSignBarHidden() {
    }

    @Override
    public float getToolBarHeight() {
        return 0.0F;
    }

    @Override
    public void onCameraSessionStarted(CameraSession session, String userId, String computerName, String sessionObjectId) {
    }

    @Override
    public boolean isSignatureValid(String path) {
        // Every signature path is reported as invalid, independent of the stored path from
        // getSignaturePath.
        return false;
    }

    @Override
    public void onElementAdded(Element2 element) {
    }

    @Override
    public void onTouchPositionChanged(float x, float y) {
    }

    @Override
    public void onSignatureSelected(SignatureHelper info, String signatureSvgPath) {
    }

    @Override
    public void onSignBarAccepted() {
    }

    @Override
    public void onSvgElementAdded(SvgElement2 h) {
    }

    @Override
    public void onTextStyleChanged(String family, float fontSize, float fontYOffset, Integer color, float baseline,
                                   Integer synthesize, float letterSpacing, Typeface typeface) {
    }

    @Override
    public void onWatermarkUpdated() {
    }

    @Override
    public void onSignBarShown() {
    }

    @Override
    public void onToolModeChanged(ToolMode mode) {
    }

    @Override
    public float getSignBarHeight() {
        return 0;
    }

    @Override
    public String getFullName() {
        // Name, date formatting and initials path all return null to the page.
        return null;
    }

    @Override
    public String formatDate(Date date) {
        return null;
    }

    @Override
    public String getInitialsPath() {
        return null;
    }

    @Override
    public void onStrokeWidthChanged(Integer color, float strokeWidth) {
    }

    @Override
    public void onTextTagPlaced(TextTagData ttd, float startX, float startY) {
    }
}
