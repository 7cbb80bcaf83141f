/*
 * Base FrameLayout for one page of content. Subclasses supply an optional layout and override the
 * many empty lifecycle and annotation hooks that PageFragment forwards to. Touches are routed in
 * two ways. With the LaserPointer tool, down and move events move a floating icon and report the
 * position to the PageControl. Otherwise, events go to a scale detector, a PageTouchHandler and a
 * GestureDetector whose listener turns taps into double-tap, long-press and EventBus
 * notifications. Page mode changes are written to the AppContext singleton.
 */
package com.belrazo.binder.ui.page;

import android.content.Context;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.resources.DrawableRes;
import app.payload.TaggedPayload;
import com.annotation.svg.SvgElement2;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.pageview.common.PageTouchHandler;
import com.belrazo.util.Log;

import core.AppContext;
import annotation.ElementType2;
import model.TextTagData;
import pagecontrol.PageControl;

import java.util.List;

public abstract class PageView extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener, PageTouchHandler.PageTouchListener {

    /**
     * Last single-tap position in view pixels, recorded just before the tap event is posted.
     */
    protected int lastTouchX;

    protected int lastTouchY;

    protected ElementType2 annotationTool;

    /**
     * Page whose id is reported with laser pointer moves and element taps; both reports are
     * skipped while it is null.
     */
    protected Page entity;

    protected PageControl pageControl;

    /**
     * These flags switch off pinch scaling and the PageTouchHandler respectively; the
     * GestureDetector still receives events.
     */
    protected boolean scaleEnabled = true;
    protected boolean gestureEnabled = true;
    private ScaleGestureDetector scaleDetector;

    private PageTouchHandler touchHandler;
    protected GestureDetector gestureDetector;
    /**
     * Running product of every pinch step, starting at 1; steps of 1.2 and then 1.1 give 1.32.
     */
    protected float scaleFactor = 1.f;

    /**
     * Laser pointer icon, created on first display and reused afterwards.
     */
    private ImageView iconView;
    private FrameLayout.LayoutParams iconLayoutParams;

    /**
     * Half the icon size, so the icon is centred on the pointer coordinates.
     */
    private float iconOffsetX;
    private float iconOffsetY;

    @Override
    public void onPageTouch(PageTouchHandler touchHandler) {
    }

    public void onResultCallback(Callback<Void> result){}

    /**
     * initViews runs inside this constructor, so getLayoutRes is called before subclass fields are
     * initialised and must not depend on them.
     */
    public PageView(Context context) {
        super(context);
        initViews();
    }

    public void setFileEntity(Document2 file) {
    }

    public void onPageRefreshed() { }

    public void onBubbleTagUpdated(final BubbleTagData tag) { }

    public void onRestoreState(Bundle savedInstanceState) { }

    public void onPageDestroyed() { }

    public void onPageUpdated() { }

    public void onPageReset() { }

    public void onPageSelected() { }

    public void onElementSelected(final String elementId) { }

    public void onDrawingStart(int elementType, float fingerX, float fingerY, float offsetX, float offsetY) { }

    /**
     * Hook that adjusts a two-element point in place. showLaserPointerAt passes true and
     * notifyLaserPointer passes false. The base version leaves the point unchanged.
     */
    protected void applyPointerOffset(float[] points, boolean extract) {
    }

    public void onDrawingStop() { }

    public void onPagePaused() { }

    public void onPageMessage(final String msg) { }

    public void onPageEntityChanged(Page entity, int action, long timestamp) { }

    public void onPageFocused() { }

    public void onPageNameChanged(final String name) { }

    public void onPageResumed() { }

    public void setColor(int color) { }

    public void onPageShown() { }

    public void onPageHidden() { }

    public void onPageExited() { }

    public void onPageDetached() { }

    public void onPageDetachedEvent() { }

    public void onPageStart() { }

    /**
     * Returning 0 skips inflation and leaves the view without a child layout.
     */
    protected abstract int getLayoutRes();

    private void initViews() {
        // Long-clickable must be on for PageGestureListener to forward long presses.
        super.setLongClickable(true);
        if (getLayoutRes() != 0) {
            LayoutInflater.from(getContext()).inflate(getLayoutRes(), PageView.this, true);
        }
        scaleDetector = new ScaleGestureDetector(getContext(), this);

        touchHandler = new PageTouchHandler(this);

        gestureDetector = new GestureDetector(getContext(), new PageGestureListener());
    }

    private void relayout() {
        requestLayout();
    }

    /**
     * Choosing LaserPointer shows the icon at the view centre at once; any other tool hides it.
     */
    public void setAnnotationTool(ElementType2 annotationTool) {
        this.annotationTool = annotationTool;
        if (annotationTool != ElementType2.LaserPointer) {
            hideIcon();
        } else {
            showIconAt(getWidth() / 2.0f, getHeight() / 2.0f);
        }
    }

    public ElementType2 getAnnotationTool() {
        return this.annotationTool;
    }

    public void setPageControl(PageControl pageControl) {
        this.pageControl = pageControl;
    }

    /**
     * The page mode lives in the AppContext singleton rather than in this view, so these setters
     * affect everything that reads the shared mode.
     */
    public void enterDrawMode() {
        AppContext.getInstance().setPageMode(1);
    }

    public void setModeDefault() {
        AppContext.getInstance().setPageMode(0);
    }

    public void setAnnotationEditMode(boolean enabled) {
        if (enabled) {
            AppContext.getInstance().setPageMode(4);
        } else {
            AppContext.getInstance().setPageMode(2);
        }
    }

    public void resetAnnotationMode() {
        AppContext.getInstance().setPageMode(0);
    }

    /**
     * Resets the tool to None, reports the page id to the PageControl as a tapped element, and
     * hides the laser icon.
     */
    public void clearAnnotationTool(boolean empty) {
        this.annotationTool = ElementType2.None;
        if (entity != null) {
            onElementTapped(entity.getId());
        }
        hideIcon();
    }

    public String getCurrentElementId() {
        return null;
    }

    public List<SvgElement2> getGroupElements() {
        return null;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        scaleFactor *= detector.getScaleFactor();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    /**
     * Layout is requested through post, so it runs after this size-change callback returns, on a
     * later turn of the UI thread's queue.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        post(PageView.this::relayout);
    }

    /**
     * Always returns true, consuming the whole gesture so that later move and up events keep
     * arriving here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // In laser mode, only down and move events reposition the icon and report it. Other
        // actions leave the icon where it was, and the other detectors see no events.
        if (annotationTool == ElementType2.LaserPointer) {
            int action = e.getAction();
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                showIconAt(e.getX(), e.getY());
                if (entity != null) {
                    notifyLaserPointer(entity.getId(), e.getX(), e.getY());
                }
            }

        } else {
            if (scaleEnabled) {
                scaleDetector.onTouchEvent(e);
            }

            if (gestureEnabled) {
                touchHandler.onTouchEvent(e);
            }

            // Runs last, so single taps, double taps and long presses are still detected when
            // gestureEnabled is false.
            detectGeneralGesture(e);
        }

        return true;
    }

    public void hideIconOverlay() {
        hideIcon();
    }

    /**
     * Displays a pointer position received from elsewhere, after applyPointerOffset with true,
     * without reporting it back.
     */
    public void showLaserPointerAt(float x, float y) {
        float[] point = new float[]{x, y};
        applyPointerOffset(point, true);
        showIconAt(point[0], point[1]);
    }

    private void showIconAt(float x, float y) {
        float scale = getResources().getDisplayMetrics().density;
        // The icon side is 15 dp. At density 2.0 that is 30 px, giving offsets of 15, so a point
        // at (100, 200) puts the icon's top-left corner at (85, 185).
        int iconSizePixels = (int) (15 * scale);
        if(iconView == null) {
            iconView = new ImageView(getContext());
            iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            iconView.setImageResource(DrawableRes.LASER_POINTER_ICON);
            iconLayoutParams = new FrameLayout.LayoutParams(iconSizePixels, iconSizePixels);
            iconOffsetX = iconSizePixels / 2.f;
            iconOffsetY = iconSizePixels / 2.f;
            iconLayoutParams.leftMargin = (int) (x - iconOffsetX);
            iconLayoutParams.topMargin = (int) (y - iconOffsetY);
            addView(iconView, iconLayoutParams);
        }
        // Every call updates the margins, because the creation branch above runs only once.
        iconView.setVisibility(VISIBLE);
        ((FrameLayout.LayoutParams) iconView.getLayoutParams()).leftMargin = (int) (x - iconOffsetX);
        ((FrameLayout.LayoutParams) iconView.getLayoutParams()).topMargin = (int) (y - iconOffsetY);
        iconView.setLayoutParams(iconView.getLayoutParams());
        // bringToFront keeps the icon above the view's other children.
        iconView.bringToFront();
        iconView.invalidate();
    }

    public void hideIcon() {
        if (iconView != null) {
            iconView.setVisibility(GONE);
            iconView.invalidate();
        }
    }

    /**
     * While a pinch is in progress the gesture detector is not fed, so scaling does not also
     * register as taps or long presses.
     */
    protected void detectGeneralGesture(MotionEvent event) {
        if (!scaleDetector.isInProgress()) {
            Log.d("PageDebug", "detectGeneralGesture: " + event);
            gestureDetector.onTouchEvent(event);
        }
    }

    protected void onDoubleTapAction() { }

    private void notifyLaserPointer(String id, float x, float y) {
        float[] point = new float[]{x, y};
        applyPointerOffset(point, false);
        // Values are truncated to whole pixels before reporting; for example, 12.7 becomes 12.
        x = (int) point[0];
        y = (int) point[1];
        if (pageControl != null) {
            pageControl.updateLaserPointer(id, (int) x, (int) y);
        }
    }

    protected void handleLongPress(MotionEvent ev) { }

    private void handleSingleTap(MotionEvent e) {
        lastTouchX = (int) e.getX();
        lastTouchY = (int) e.getY();
        // Single taps are broadcast on the default EventBus as a TaggedPayload with code 501,
        // carrying this view and the event.
        TaggedPayload payload = TaggedPayload.ofExtra(this, 501, e);
        org.greenrobot.eventbus.EventBus.getDefault().post(payload);
    }

    private void onElementTapped(String eid) {
        if (pageControl != null) {
            pageControl.onElementTapped(eid);
        }
    }

    public boolean isPageLocked() {
        return false;
    }

    public boolean isPageSelectable() {
        return false;
    }

    public boolean isPageEditable() {
        return false;
    }

    public void setValidatingPassword(Document2 doc) {
    }

    /**
     * onSingleTapConfirmed fires only after the double-tap window passes, so a double tap never
     * also triggers a single tap.
     */
    private class PageGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            onDoubleTapAction();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent ev) {
            if (isLongClickable()) {
                handleLongPress(ev);
            }
        }

        /**
         * Returning true marks scroll events as consumed while doing nothing with them.
         */
        @Override
        public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            handleSingleTap(e);
            return true;
        }
    }

    public void setTextTagData(TextTagData tag) {
    }

    public void setCalriZoEnable(boolean position) {
    }

    public void setPrimary(boolean isPrimary) {
    }

    public void setUserVisibleHint(boolean isVisible) {
    }

    public void setStrokeWidth(float strokeWidth) {
    }
}
