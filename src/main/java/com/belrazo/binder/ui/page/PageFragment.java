/*
 * Hosts one pager page or file. newInstance packs the entity into the arguments as a parcelable
 * value object, onCreate rebuilds a Page or Document2 from it, and onCreateView asks the installed
 * factory for a PageView matching the page type. Most public methods forward to that view and do
 * nothing, or return null or false, while it is absent. An optional presenter follows the fragment
 * lifecycle: it is created in onCreate, attached in onViewCreated, detached in onDestroyView and
 * destroyed in onDestroy. Its item callbacks make the PageControl refresh its items.
 */
package com.belrazo.binder.ui.page;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.annotation.svg.SvgElement2;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.ObjectRef;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.page.location.LocationPageView;
import com.belrazo.binder.ui.page.web.WebPageView;
import com.belrazo.binder.ui.pager.CoreFileVO;
import com.belrazo.binder.ui.pager.CorePageVO;
import com.belrazo.util.Log;

import annotation.ElementType2;
import model.TextTagData;
import pagecontrol.PageControl;

import java.util.List;

public class PageFragment extends Fragment implements PageDataListener {
    private static final String TAG = "PageFragment";
    /**
     * Set only by createRootView2; it stays null before onCreateView and when the factory has no
     * view for the page type.
     */
    public PageView pageView;
    /**
     * Rebuilt in onCreate and carries only the id and object id that survived the argument round
     * trip.
     */
    private ObjectRef entity;
    private PageControl pageControlRef;
    /**
     * Created only when a page control with page data enabled was attached before onCreate runs.
     */
    private PagePresenter presenter;

    /**
     * Only Document2 and Page entities are stored. For any other type the arguments hold just the
     * position, and onCreate leaves entity null. The object id travels in the value object's title
     * field and is read back from there.
     */
    public static PageFragment newInstance(ObjectRef entity, int position) {
        PageFragment fragment = new PageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        if (entity instanceof Document2) {
            CoreFileVO fileVO = new CoreFileVO();
            fileVO.setId(entity.getId());
            fileVO.setTitle(entity.getObjectId());
            bundle.putParcelable("entity", fileVO);
        } else if (entity instanceof Page) {
            CorePageVO vo = new CorePageVO();
            vo.setId(entity.getId());
            vo.setTitle(entity.getObjectId());
            bundle.putParcelable("entity", vo);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    public void onElementSelected(final String elementId) {
        if (pageView != null) {
            pageView.onElementSelected(elementId);
        }
    }

    public void onDrawingStart(int elementType, float fingerX, float fingerY, float offsetX, float offsetY) {
        if (pageView != null) {
            pageView.onDrawingStart(elementType, fingerX, fingerY, offsetX, offsetY);
        }
    }

    public void onDrawingStop() {
        if (pageView != null) {
            pageView.onDrawingStop();
        }
    }

    public void hideIconOverlay() {
        if (pageView != null) {
            pageView.hideIconOverlay();
        }
    }

    public void onPageUpdated() {
        if (pageView != null) {
            pageView.onPageUpdated();
        }
    }

    /**
     * True dims the page to half opacity; false restores it to fully opaque.
     */
    public void setContentAlpha(boolean show) {
        if (pageView != null) {
            float alpha = show ? 0.5f : 1.0f;
            pageView.setAlpha(alpha);
        }
    }

    public void onPageReset() {
        if (pageView != null) {
            pageView.onPageReset();
        }
    }

    public void clearAnnotationTool(boolean clearAll) {
        if (pageView != null) {
            pageView.clearAnnotationTool(clearAll);
        }
    }

    public void onPageRefreshed() {
        if (pageView != null) {
            pageView.onPageRefreshed();
        }
    }

    public void setModeDefault() {
        if (pageView != null) {
            pageView.setModeDefault();
        }
    }

    /**
     * Both item callbacks ignore the list and only ask the page control to reload its items.
     */
    @Override public void onItemsUpdated(List<BinderFeed> list) {
        if (pageControlRef != null) {
            pageControlRef.refreshPageItems();
        }
    }

    @Override public void onItemsRefreshed(List<BinderFeed> list) {
        if (pageControlRef != null) {
            pageControlRef.refreshPageItems();
        }
    }

    public void onPageSelected() {
        if (pageView != null) {
            pageView.onPageSelected();
        }
    }

    public void setFileEntity(Document2 file) {
        if (pageView != null) {
            pageView.setFileEntity(file);
        }
    }

    public void onPageCallback(Callback<Void> result) {
        if (pageView != null) {
            pageView.onResultCallback(result);
        }
    }

    public void resetAnnotationMode() {
        if (pageView != null) {
            pageView.resetAnnotationMode();
        }
    }

    public void onPageDetachedEvent() {
        if (pageView != null) {
            pageView.onPageDetachedEvent();
        }
    }

    public ElementType2 getAnnotationTool() {
        if (pageView != null) {
            return pageView.getAnnotationTool();
        }
        return null;
    }

    public String getCurrentElementId() {
        if (pageView != null) {
            return pageView.getCurrentElementId();
        }
        return null;
    }

    public List<SvgElement2> getGroupElements() {
        if (pageView != null) {
            return pageView.getGroupElements();
        }
        return null;
    }

    /**
     * Without a view, the caller's array is left unchanged.
     */
    public void getPageLocationOnScreen(int[] location) {
        if (pageView != null) {
            pageView.getLocationOnScreen(location);
        }
    }

    public ObjectRef getEntity() {
        return entity;
    }

    public PageView getPageView() {
        return pageView;
    }

    /**
     * Builds a full-size RelativeLayout that holds the page view. The page type comes from the
     * Page itself or from a file's first page. pt stays 1 when neither supplies a type, and the
     * default factory does not map 1, so the root is returned empty.
     */
    private View createRootView2() {
        RelativeLayout root = new RelativeLayout(getContext());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        int pt = 1;
        if (entity instanceof Page) {
            Log.i(TAG, "createRootView(), it is a page.");
            Page page = (Page) entity;
            pt = page.getPageType();
        } else if (entity instanceof Document2) {
            Log.i(TAG, "createRootView(), it is a file.");
            Document2 file = (Document2) entity;
            Page page = file.getFirstPage();
            if (page != null) {
                pt = page.getPageType();
            }
        }
        Log.i(TAG, "createRootView(), page type = " + pt);
        pageView = createPageView(pt);
        if (pageView == null) {
            Log.e(TAG, "createRootView mPageContainer is null!");
        } else {
            // A control attached earlier is handed on here; attachPageControl covers the case
            // where the control arrives after the view exists.
            pageView.setPageControl(pageControlRef);
            pageView.setTag(entity);
            root.addView(pageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        return root;
    }

    /**
     * Protected hook so subclasses can choose the view; by default it uses whatever factory
     * PageViewFactoryProvider currently returns.
     */
    protected PageView createPageView(int pageType) {
        return PageViewFactoryProvider.getFactory().createPageView(getContext(), pageType);
    }

    public void onPageDetached() {
        if (pageView != null) {
            pageView.onPageDetached();
        }
    }

    /**
     * Returns -1 when there are no arguments or no stored position.
     */
    public int getPosition() {
        if (getArguments() == null) {
            return -1;
        } else {
            return getArguments().getInt("position", -1);
        }
    }

    public void onPageStart() {
        if (pageView != null) {
            pageView.onPageStart();
        }
    }

    public boolean isPageLocked() {
        if (pageView != null) {
            return pageView.isPageLocked();
        }

        return false;
    }

    public boolean isPageEditable() {
        if (pageView != null) {
            return pageView.isPageEditable();
        }

        return false;
    }

    /**
     * instanceof is false for null, so this check and isWebPage both return false before the view
     * exists.
     */
    public boolean isLocationPage() {
        return pageView instanceof LocationPageView;
    }

    public boolean isPageSelectable() {
        if (pageView != null) {
            return pageView.isPageSelectable();
        }

        return false;
    }

    public boolean isWebPage() {
        return pageView instanceof WebPageView;
    }

    /**
     * Forwards the coordinates to the laser pointer display; the long values widen to float.
     */
    public void onPageScroll(long x, long y) {
        if (pageView != null) {
            pageView.showLaserPointerAt(x, y);
        }
    }

    public void onBubbleTagUpdated(BubbleTagData tag) {
        if (pageView != null) {
            pageView.onBubbleTagUpdated(tag);
        }
    }

    public void onPageMessage(String msg) {
        if (pageView != null) {
            pageView.onPageMessage(msg);
        }
    }

    public void onPageEntityChanged(Page entity, int action, long timestamp) {
        if (pageView != null) {
            pageView.onPageEntityChanged(entity, action, timestamp);
        }
    }

    public void onPageFocused() {
        if (pageView != null) {
            pageView.onPageFocused();
        }
    }

    public void onPageNameChanged(final String name) {
        if (pageView != null) {
            pageView.onPageNameChanged(name);
        }
    }

    /**
     * The tool is re-applied only when it differs from the current one, except Image, which is
     * always re-applied. Text and AudioBubble also reset the text style to black at font size 50,
     * even when the tool was unchanged.
     */
    public void setAnnotationToolMode(ElementType2 type) {
        if (pageView != null && (pageView.getAnnotationTool() != type || type == ElementType2.Image)) {
            pageView.setAnnotationTool(type);
        }

        if (type == ElementType2.Text || type == ElementType2.AudioBubble) {
            TextTagData data = new TextTagData();
            data.fillColor = Color.BLACK;
            data.fontSize = 50f;
            setTextTagStyle(data);
        }
    }

    public void setPageColor(int color) {
        if (pageView != null) {
            pageView.setColor(color);
        }
    }

    /**
     * Stores the control for a view created later and passes it to an existing view at once.
     * Calling this before onCreate is what allows a presenter to be created.
     */
    public void attachPageControl(PageControl control) {
        Log.w(TAG, "setPageControl pageControl=" + control);
        pageControlRef = control;
        if (pageView != null) {
            pageView.setPageControl(control);
        }
    }

    public void setCalriZoEnabled(boolean position) {
        if (pageView != null) {
            pageView.setCalriZoEnable(position);
        }
    }

    /**
     * onActivityCreated runs after onCreateView, so a view created there can restore its saved
     * state here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (pageView != null) {
            pageView.onRestoreState(savedInstanceState);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the arguments were set through newInstance.
        Parcelable o = getArguments().getParcelable("entity");
        if (o instanceof CoreFileVO) {
            entity = new Document2();
            CoreFileVO fileVO = (CoreFileVO) o;
            entity.setId(fileVO.getId());
            entity.setObjectId(fileVO.getTitle());
        } else if (o instanceof CorePageVO) {
            entity = new Page();
            CorePageVO pageVO = (CorePageVO) o;
            entity.setId(pageVO.getId());
            entity.setObjectId(pageVO.getTitle());
        }
        if (pageControlRef != null && pageControlRef.isPageDataEnabled()) {
            presenter = new DefaultPagePresenter();
            presenter.setEntity(entity);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        return createRootView2();
    }

    /**
     * The presenter is destroyed and dropped before the view is told the page is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.destroy();
            presenter = null;
        }
        if (pageView != null) {
            pageView.onPageDestroyed();
        }
    }

    /**
     * Detaches the presenter from this listener when the view goes away; onViewCreated attaches it
     * again if the view is recreated.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            presenter.detach();
        }
        Log.w(TAG, "onDestroyView");
    }

    @Override
    public void onPause() {
        super.onPause();
        if (pageView != null) {
            pageView.onPagePaused();
        }
    }

    /**
     * After resuming, the view is synced with the fragment's current visibility hint, which may
     * have been set before the view existed.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (pageView != null) {
            pageView.onPageResumed();
            pageView.setUserVisibleHint(getUserVisibleHint());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (presenter != null) {
            presenter.attach(this);
        }
    }

    public void setPrimaryPage(final boolean isPrimary) {
        if (pageView != null) {
            pageView.setPrimary(isPrimary);
        }
    }

    public void setPenStrokeWidth(float strokeWidth) {
        if (pageView != null) {
            pageView.setStrokeWidth(strokeWidth);
        }
    }

    public void setTextTagStyle(TextTagData tag) {
        if (pageView != null) {
            pageView.setTextTagData(tag);
        }
    }

    /**
     * The hint is also forwarded to the view; if the view does not exist yet, onResume delivers it
     * later.
     */
    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (pageView != null) {
            pageView.setUserVisibleHint(isVisibleToUser);
        }
    }

    public void onPageShown() {
        if (pageView != null) {
            pageView.onPageShown();
        }
    }

    public void onPageHidden() {
        if (pageView != null) {
            pageView.onPageHidden();
        }
    }

    public void enterDrawMode() {
        if (pageView != null) {
            pageView.enterDrawMode();
        }
    }

    public void onPageExited() {
        if (pageView != null) {
            pageView.onPageExited();
        }
    }

    public void setAnnotationEditMode(boolean enabled) {
        if (pageView != null) {
            pageView.setAnnotationEditMode(enabled);
        }
    }
}
