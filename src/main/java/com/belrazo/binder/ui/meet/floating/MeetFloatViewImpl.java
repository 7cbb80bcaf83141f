/*
 * Shows a live meeting as a small square window drawn over other apps, holding either a shared
 * page, a peer's avatar or a text message, plus host status, a chat badge and a recording
 * indicator. A MeetBriefPresenterImpl, created in the constructor and attached once the layout is
 * inflated, pushes state in through the MeetBriefView methods. This view also acts as the
 * PageControl of the page views it creates, though most of those callbacks do nothing.
 * onFinishInflate has to run before the view is shown, because it builds the WindowManager
 * parameters that setVisibility uses to add or remove the window. Dragging moves the window
 * freely; on release it snaps to one of eight docking regions held in a static field, so every
 * instance shares the last docking spot.
 */
package com.belrazo.binder.ui.meet.floating;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.annotation.svg.SvgElement2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Element2;
import com.belrazo.binder.model.entity.Position;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.page.PageView;
import com.belrazo.binder.ui.page.PageViewFactoryProvider;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.Indicator;
import com.belrazo.meetsdk.MeetSession2;
import com.belrazo.meetsdk.screenshare.ScreenShareProvider;
import com.belrazo.mepsdk.util2.AvatarHelper;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.ImageLoader;
import com.belrazo.mepsdk.util2.ScreenSize;
import com.belrazo.util.Log;

import annotation.ElementType2;
import model.TextTagData;

import com.annotation.svg.BubbleTagElement;
import pagecontrol.BubbleInfo;
import pagecontrol.CameraSession;
import pagecontrol.PageControl;

import java.util.Date;
import java.util.List;

import app.meet.ui.MeetBriefPresenter;
import app.meet.ui.MeetBriefPresenterImpl;
import app.meet.ui.MeetBriefView;
import app.meet.ui.MeetFloatingManager;

import app.BroadcastActions;
import app.binder.support.SharedCache;
import app.flags.FlagManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.resources.ChatFeature;
import app.res.ResourceIdsMain;
import app.resources.ViewIds;
import app.meet.MeetSessionController;

public class MeetFloatViewImpl extends FrameLayout
        implements MeetBriefView, View.OnClickListener, PageControl {
    private static final String TAG = MeetFloatViewImpl.class.getSimpleName();

    // Docking position: 0 top-right, 1 top-left, 2 left, 3 bottom-left, 4 bottom-right,
    // 5 right, 6 bottom, 7 top
    private static int orientation;

    /**
     * Receives the page view or the avatar; each content setter removes the previous page view and
     * avatar first, so they are not stacked.
     */
    private FrameLayout contentContainer;
    private TextView messageView;

    /**
     * Set through the view interface and sent out only in the refreshControls broadcast.
     */
    private String orgId;

    /**
     * Current page or screen-share view inside contentContainer; null while a message or avatar is
     * shown.
     */
    private ViewGroup pageView;
    /**
     * windowParams places this view's own window and is changed in place while dragging;
     * overlayParams describes a full-screen window that takes neither touch nor focus, and is
     * built in onFinishInflate.
     */
    private WindowManager.LayoutParams windowParams, overlayParams;
    /**
     * Square size equal to the base width from calcViewWidth, with 2px margins, used for every
     * page view added.
     */
    private FrameLayout.LayoutParams contentParams;

    private MeetBriefPresenter presenter;

    private WindowManager windowManager;
    /**
     * attached tracks whether the window manager holds this view, and updateViewLayout is called
     * only while it is true; expanded asks for the 37dp wider form; recording stays true from a
     * Started state until the next refreshControls broadcast.
     */
    private boolean attached = false, expanded = false, recording = false;

    private ImageView avatarView;
    private ImageView statusIcon;
    private Indicator chatIndicator;
    private View recordingIndicator;

    /**
     * Raw screen point of the press that began a gesture; 0 means none is recorded, and both are
     * reset to 0 on release.
     */
    private int downX = 0, downY = 0;
    /**
     * Distance from the window's docked top-left corner to the finger at press time, subtracted
     * from later move points so the window does not jump under the finger.
     */
    int touchOffsetX = 0, touchOffsetY = 0;

    public MeetFloatViewImpl(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The presenter exists from construction but is given this view only later, in
        // onFinishInflate through attachPresenter.
        initPresenter();
    }

    private void initPresenter() {
        presenter = new MeetBriefPresenterImpl();
        presenter.initialize(null);
    }

    /**
     * Runs from onFinishInflate, so the child views exist. The chat indicator is hidden when the
     * meeting config turns chat off. Only the right slide view gets the drag handler, and its
     * click listener fires only when handleTouch returns false.
     */
    private void bindViews() {
        messageView = findViewById(ViewIds.meet_message);
        contentContainer = findViewById(ViewIds.content_container);
        findViewById(ViewIds.float_container).setOnClickListener(this);

        chatIndicator = findViewById(ViewIds.chat_indicator);
        chatIndicator.setIndicatorIcon(ResourceIdsMain.chat_white);
        statusIcon = findViewById(ViewIds.host_status);
        if (!isChatEnabled()) {
            chatIndicator.setVisibility(GONE);
        }

        recordingIndicator = findViewById(ViewIds.recording_indicator);

        View rightSlideView = findViewById(ViewIds.right_slide_view);
        // The lambda returns handleTouch's result: false leaves the event to the view's own click
        // handling, true consumes it.
        rightSlideView.setOnTouchListener((v, event) -> onFloatTouch(v, event));
        rightSlideView.setOnClickListener(this);
    }

    private boolean onFloatTouch(View v, MotionEvent event) {

        final int action = event.getAction();
        return handleTouch(action, event.getRawX(), event.getRawY());
    }

    /** 获取float view的左上角的位置 */
    private Point getAnchorPoint() {
        // Gives the same spot as getGravityForPosition, but in screen pixels, so
        // computeTouchOffset can measure against where the docked window really sits. Example:
        // region 5 on a 1080x2340 screen with a 360x360 view gives x = 1080 - 360 = 720 and y =
        // 1170 - 180 = 990. Region 1 and any unknown value stay at (0,0).
        final int width = getWidth();
        final int height = getHeight();
        final ScreenSize screenSize = getScreenSize();
        final Point position = new Point(0, 0);

        switch (orientation) {
            case 0:
                position.x = (int) screenSize.width - width;
                break;

            case 2:
                position.y = (int) screenSize.height / 2 - height / 2;
                break;

            case 3:
                position.y = (int) screenSize.height - height;
                break;

            case 4:
                position.y = (int) screenSize.height - height;
                position.x = (int) screenSize.width - width;
                break;

            case 5:
                position.y = (int) screenSize.height / 2 - height / 2;
                position.x = (int) screenSize.width - width;
                break;

            case 6:
                position.y = (int) screenSize.height - height;
                position.x = (int) screenSize.width / 2 - width / 2;
                break;

            case 7:
                position.x = (int) screenSize.width / 2 - width / 2;
                break;

            default:
                break;
        }

        return position;
    }

    /** 返回view所在区域 */
    private int getEdgeRegion(int rawX, int rawY) {
        // In portrait the screen splits left or right at half width, then into three bands around
        // the vertical centre whose middle band is 1.5 view heights tall. Landscape swaps the axes
        // and uses the view width. Example: on 1080x2340 with height 360, the limits are
        // 1170-180-90 = 900 and 1440, so the point (700,1000) gives 5. Portrait never returns 6 or
        // 7, and landscape never returns 2 or 5.
        final ScreenSize screenSize = getScreenSize();
        boolean landscape = screenSize.width > screenSize.height;
        long width = getWidth();
        long height = getHeight();
        if (!landscape) {
            if (rawX >= screenSize.width / 2L) {
                if (rawY < screenSize.height / 2L - height / 2 - height / 4) {
                    return 0;
                } else if (rawY > screenSize.height / 2L + height / 2 + height / 4) {
                    return 4;
                } else {
                    return 5;
                }
            } else {
                if (rawY < screenSize.height / 2L - height / 2 - height / 4) {
                    return 1;
                } else if (rawY > screenSize.height / 2L + height / 2 + height / 4) {
                    return 3;
                } else {
                    return 2;
                }
            }
        } else {
            if (rawY >= screenSize.height / 2L) {
                if (rawX < screenSize.width / 2L - width / 2 - width / 4) {
                    return 3;
                } else if (rawX > screenSize.width / 2L + width / 2 + width / 4) {
                    return 4;
                } else {
                    return 6;
                }
            } else {
                if (rawX < screenSize.width / 2L - width / 2 - width / 4) {
                    return 1;
                } else if (rawX > screenSize.width / 2L + width / 2 + width / 4) {
                    return 0;
                } else {
                    return 7;
                }
            }
        }
    }

    /**
     * Must run at press time, before the window moves, because getAnchorPoint works from the
     * stored docking region and the current view size.
     */
    private void computeTouchOffset(int touchX, int touchY) {
        Point anchorPt = getAnchorPoint();
        touchOffsetX = touchX - anchorPt.x;
        touchOffsetY = touchY - anchorPt.y;
    }

    /**
     * Uses the real metrics of the default display, which include the system bar areas, so all
     * region and size maths is in full-screen pixels. It needs windowManager, so it cannot run
     * before onFinishInflate sets it.
     */
    private ScreenSize getScreenSize() {
        ScreenSize size = new ScreenSize();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = windowManager.getDefaultDisplay();
        display.getRealMetrics(displayMetrics);
        size.height = displayMetrics.heightPixels;
        size.width = displayMetrics.widthPixels;

        return size;
    }

    /** 获取位置对应的gravity */
    private int getGravityForPosition(int orientation) {
        // The default branch covers region 1 and any unknown value as top-left. With x and y at 0,
        // the gravity alone places the window at its docking spot.
        int gravity;
        switch (orientation) {
            case 0:
                gravity = Gravity.RIGHT | Gravity.TOP;
                break;

            case 2:
                gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                break;

            case 3:
                gravity = Gravity.LEFT | Gravity.BOTTOM;
                break;

            case 4:
                gravity = Gravity.RIGHT | Gravity.BOTTOM;
                break;

            case 5:
                gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                break;

            case 6:
                gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                break;

            case 7:
                gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                break;

            default:
                gravity = Gravity.LEFT | Gravity.TOP;
                break;
        }

        return gravity;
    }

    /** 按屏幕短边计算view宽度 */
    private int calcViewWidth() {
        // Takes the shorter screen side divided by 3 on phones and by 4 on tablets: a 1080x2340
        // phone gives 360 and a 2560x1600 tablet gives 400. The result is used as both window
        // width and height.
        final ScreenSize screenSize = getScreenSize();
        Log.d(TAG, "calcMyViewWidthByScreenSize screenSize=" + screenSize);

        int widthRatio = AndroidUtils.isTablet(getContext()) ? 4 : 3;
        if (screenSize.width > screenSize.height) {
            return (int) screenSize.height / widthRatio;
        } else {
            return (int) screenSize.width / widthRatio;
        }
    }

    /**
     * ACTION_DOWN switches to absolute LEFT|TOP placement and records the start point, ACTION_MOVE
     * follows the finger, and ACTION_UP either hands a tap on to click handling or snaps the
     * window to a docking region. Returning false on ACTION_DOWN leaves the event to the view's
     * own handling, which keeps a later click possible.
     */
    private boolean handleTouch(int action, float rawX, float rawY) {
        switch (action) {
            case MotionEvent.ACTION_UP:
                // A release within the system touch slop of the press on both axes counts as a
                // tap, not a drag.
                final int TOUCH_SLOP =
                        ViewConfiguration.get(getContext()).getScaledTouchSlop();
                int deltaX = Math.abs((int) rawX - downX);
                int deltaY = Math.abs((int) rawY - downY);
                if (deltaX < TOUCH_SLOP && deltaY < TOUCH_SLOP) { // 无滑动，交给上层处理
                    // Puts back the docked gravity that ACTION_DOWN replaced; returning false lets
                    // the click listener run onClick.
                    windowParams.gravity = getGravityForPosition(orientation);
                    downX = 0;
                    downY = 0;
                    return false;
                }

                // 拖动操作触发
                // 1. 计算落点区域
                orientation = getEdgeRegion(windowParams.x, windowParams.y);
                // 2. 更新窗口
                windowParams.gravity = getGravityForPosition(orientation);
                // The region comes from the window's dragged top-left corner in windowParams, not
                // from the finger. Example: a window dropped at (800,100) in portrait on 1080x2340
                // lands in region 0.
                windowParams.y = 0; // 注意：这里要重置y坐标. 重置实际位置：Gravity + width + height
                windowParams.x = 0; // 注意：这里要重置x坐标. 重置实际位置：Gravity + width + height
                // updateViewLayout is only valid while the view is in the window manager, hence
                // the attached and visibility check.
                if (attached && getVisibility() == VISIBLE) {
                    windowManager.updateViewLayout(this, windowParams);
                }
                // Clearing the start point lets the next ACTION_DOWN record a fresh one.
                downX = 0;
                downY = 0;
                return true;

            case MotionEvent.ACTION_DOWN:
                final int touchX = (int) rawX;
                final int touchY = (int) rawY;
                // 1. 计算偏移
                computeTouchOffset(touchX, touchY);
                Log.d(TAG, "myLps=" + getLayoutParams());
                // 2. 重置gravity为Gravity.LEFT|Gravity.TOP，拖动时可直接使用lparams.x / lparams.y
                windowParams.gravity = Gravity.LEFT | Gravity.TOP;

                // 记录起始拖动坐标
                if (downX == 0) downX = touchX;
                // A start point that is already set is kept, so a repeated ACTION_DOWN within the
                // same gesture does not move it.
                if (downY == 0) downY = touchY;
                break; // switch ACTION_DOWN

            case MotionEvent.ACTION_MOVE:
                // Example: docked at (0,0) and pressed at (50,60), the offsets are (50,60); moving
                // the finger to (300,400) puts the window's top-left at (250,340).
                windowParams.x = (int) rawX - touchOffsetX;
                windowParams.y = (int) rawY - touchOffsetY;
                if (attached && getVisibility() == VISIBLE) {
                    windowManager.updateViewLayout(this, windowParams);
                }

                // Consuming moves keeps them from the view's own touch handling.
                return true;
        }

        return false;
    }

    @Override
    public void setHost(Page binderPage) {
        Log.d(TAG, "showSharingPage()");

        // Before inflation, or with no page, the current content is left as it is.
        if (binderPage == null || contentContainer == null) {
            return;
        }

        messageView.setVisibility(GONE);
        removeAvatarView();

        pageView = null;
        // createPageView also sets pageView for regular pages; the value returned here wins, and
        // for screen sharing that is the provider's view.
        pageView = createPageView(getContext(), binderPage);
        // Clears any earlier page, avatar or other child first; a null result leaves the container
        // empty.
        contentContainer.removeAllViews();
        if (pageView != null) {
            contentContainer.addView(pageView, contentParams);
        }
    }

    /**
     * Creates the view for the given page.
     *
     * @param page - the page to show
     * @return new page view depending on the page type.
     */
    private ViewGroup createPageView(final Context context, Page page) {
        final int type = page.getPageType();

        // While screen sharing, use the screen share provider's view.
        if (type == 80) {
            // Type 80 shows the screen-share provider's view, but only while a meeting is in
            // progress and sharing. That view gets no page control or tag, and a missing provider
            // gives null. Type 80 in any other state falls through to the factory.
            if (LiveMeetManager.getInstance().isMeetInProgress()) {
                if (LiveMeetManager.getInstance().isScreenSharing()) {
                    ScreenShareProvider screenProvider =
                            LiveMeetManager.getInstance().getScreenShareProvider();
                    return (screenProvider != null) ? screenProvider.createView(getContext()) : null;
                }
            }
        }

        PageView newPageView = PageViewFactoryProvider.getFactory().create(getContext(), type);
        pageView = newPageView;
        if (newPageView != null) {
            // This object becomes the page's control, so the page view calls back into the
            // callbacks below; the page itself is kept as the view's tag.
            newPageView.setPageControl(this);
            pageView.setTag(page);
        }

        return pageView;
    }

    @Override
    public boolean isEditingEnabled() {
        return false;
    }

    @Override
    public boolean isViewOnly() {
        return true;
    }

    @Override
    public void showProgress() {
        // Do nothing.
    }

    @Override
    public void showDocumentInfo(Document2 documentInfoImpl) {}

    @Override
    public void onPageLoaded() {}

    @Override
    public void selectElements(List<Element2> elements) {}

    @Override
    public void onPageSizeChanged(String pageId, long width, long height) {
        // Do nothing.
    }

    @Override
    public void showTextEditor(
            String action,
            float scaleX,
            float scaleY,
            Integer colorIndex,
            float alpha,
            Integer color,
            float lineWeight,
            Typeface typeface) {}

    @Override
    public void showTextStyleBar(
            RectF zoomToRect,
            ElementType2 elementType2,
            boolean txtBold,
            int txtSize,
            boolean txtItalic,
            boolean txtUnderLine) {}

    @Override
    public void onPageRendered() {
        // Do nothing.
    }

    @Override
    public String formatDate(Date date) {
        return null;
    }

    @Override
    public void refreshPage() {
        // do nothing
    }

    @Override
    public void hideBubbleTag() {
        // do nothing
    }

    @Override
    public void scrollToPosition(Position position) {}

    @Override
    public void selectElement(Element2 element) {}

    @Override
    public void onSvgElementAdded(SvgElement2 svgElement2) {}

    @Override
    public void hideProgress() {}

    /**
     * The one page callback here with a visible effect: a short toast.
     */
    @Override
    public void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void setUndoEnabled(boolean enabled) {}

    @Override
    public void setRedoEnabled(boolean enabled) {}

    @Override
    public void setTheme(String themeType) {}

    @Override
    public String getInitialsPath() {
        return null;
    }

    @Override
    public String getSignaturePath() {
        return null;
    }

    @Override
    public String getFullName() {
        return null;
    }

    @Override
    public void showSignaturePad() {}

    @Override
    public void hideKeyboard() {}

    @Override
    public void setShapeDrawTool(ElementType2 elementType2) {}

    @Override
    public void showShapeTools() {}

    @Override
    public void onBubbleTextChanged(BubbleTagElement bubbleElement, String oldText) {}

    @Override
    public void onSignClicked() {}

    @Override
    public void showInitialsPad() {}

    @Override
    public void showToolbar(boolean show) {}

    @Override
    public void dismissBubbleEditor() {}

    @Override
    public boolean addComment(String comment) {
        return false;
    }

    @Override
    public void showTextTag(TextTagData textTagData, float offsetX, float offsetY) {}

    @Override
    public void setDrawColor(Integer colorIndex, float alpha) {}

    @Override
    public void showBubbleTag(BubbleTagData tagData) {}

    @Override
    public void editBubbleTag(BubbleTagData tagData) {}

    @Override
    public void showTextSelection(boolean haveSelectedText, RectF location) {}

    @Override
    public void clearTextSelection() {}

    @Override
    public void showBubbleInfo(BubbleInfo bubbleInfo) {}

    @Override
    public int getBrandingColor() {
        return 0;
    }

    @Override
    public float getToolBarHeight() {
        return 0;
    }

    @Override
    public float getSignBarHeight() {
        return 0;
    }

    @Override
    public void showMessageInfo(
            CameraSession messageInfo,
            String ownerId,
            String postTime,
            String threadId) {}

    @Override
    public void playVideo(String videoUrl) {}

    @Override
    public void openMedia(
            String url,
            String title,
            String ownerName,
            long duration,
            String pageId,
            String elementId) {}

    @Override
    public void onPan(float dx, float dy) {}

    // /////////////////////////////////////////////////////////////////////////
    // public APIs of Impl
    // /////////////////////////////////////////////////////////////////////////
    public void removePageView() {
        // Removes whichever page or screen-share view is current and forgets it; called before a
        // message, name or avatar is shown.
        if (contentContainer != null) {
            contentContainer.removeView(pageView);
        }

        pageView = null;
    }

    public void attachPresenter() {
        // Registers this view with the presenter made in the constructor; called once, from
        // onFinishInflate.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void showMessage(int msgRes) {
        // The message replaces both page and avatar; msgRes is a string resource id passed
        // straight to setText.
        removePageView();
        removeAvatarView();
        if (messageView != null) {
            messageView.setText(msgRes);
            messageView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void setMeetName(String meetName) {
        // Page and avatar are cleared even when the name is empty; in that case the message view
        // keeps what it had.
        removePageView();
        removeAvatarView();
        if (messageView != null && !TextUtils.isEmpty(meetName)) {
            // The name passes through BinderUtil.formatPhone before display.
            meetName = BinderUtil.formatPhone(meetName);
            messageView.setText(meetName);
            messageView.setVisibility(VISIBLE);
        }
    }

    public void setExpanded(boolean expanded) {
        // The flag is always stored, but the window is resized only once attached, since
        // updateViewLayout needs the view in the window manager. Width is compared with the base
        // from calcViewWidth: expanding adds 37dp only when the window is not already wider, and
        // collapsing removes it only when it is, so repeated calls do not stack. Example: base 360
        // and 37dp = 111px gives 471, then back to 360. Height is unchanged.
        this.expanded = expanded;
        if (!attached) return;

        int viewWidth = calcViewWidth();
        if (this.expanded) {
            if (windowParams.width <= viewWidth) {
                windowParams.width = windowParams.width + UiUtils.dpToPx(getContext(), 37);
            }
        } else {
            if (windowParams.width > viewWidth) {
                windowParams.width = windowParams.width - UiUtils.dpToPx(getContext(), 37);
            }
        }
        windowManager.updateViewLayout(this, windowParams);
    }

    public int getOrientation() {
        // Returns the static docking region shared by all instances.
        return orientation;
    }

    @Override
    public void refreshControls() {
        // Removes existing floating views through the manager first, then sends the recording flag
        // and org id to local receivers of ACTION_MEET_FLOAT_VIEW.
        if (MeetFloatingManager.getInstance().isFloating()) {
            MeetFloatingManager.getInstance().removeViews();
        }

        Intent intent = new Intent(BroadcastActions.ACTION_MEET_FLOAT_VIEW);
        intent.putExtra("key_is_recording", recording);
        // Cleared right after being copied into the intent, so a Started state is reported in one
        // broadcast until setRecordingState sets it again.
        recording = false;
        intent.putExtra("key_org_id", orgId);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    @Override
    public void onAttachedToWindow() {
        // Set here as well as in setVisibility, since the window manager attaching the view lands
        // here; setExpanded can then apply the stored width with updateViewLayout.
        attached = true;

        if (getVisibility() == VISIBLE) {
            setExpanded(expanded);
        }
        super.onAttachedToWindow();
    }

    @Override
    public void onClick(View v) {
        // Only the right slide view switches to full screen; clicks on the float container reach
        // here but match no branch.
        if (v.getId() == ViewIds.right_slide_view) { // 切换meetFullscreen
            MeetFloatingManager.getInstance().switchToFullScreen();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.d(TAG, "onDetachedFromWindow()");
        // Detaching also takes the view away from the presenter and runs its cleanup.
        attached = false;
        if (presenter != null) {
            presenter.detachView();
            presenter.cleanup();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child views are bound first; the window manager is fetched before calcViewWidth, which
        // needs it for the screen size.
        bindViews();

        // create layout params which will be passed to the window manager
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // Goes straight to the superclass, skipping the override below, so the view starts hidden
        // without any window manager call while windowParams is still unset.
        super.setVisibility(GONE);

        windowParams = new WindowManager.LayoutParams(-1, 4);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowParams.type = 2038;
        } else {
            windowParams.type = 2003;
        }

        windowParams.format = PixelFormat.RGBA_8888;
        // Touches outside the window pass through to whatever lies behind it, and the window never
        // takes input focus.
        windowParams.flags =
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        if (!FlagManager.getInstance().isEnabled(ChatFeature.ALLOW_SCREEN_CAPTURE)) {
            // When the feature flag disallows screen capture, the window is marked secure, so the
            // platform keeps its content out of screenshots and non-secure displays.
            windowParams.flags |= WindowManager.LayoutParams.FLAG_SECURE;
        }

        // Square window from calcViewWidth, widened by 37dp if expanded was already set. x and y
        // start at 0, so gravity alone places it at the stored region.
        final int viewWidth = calcViewWidth();
        windowParams.width = viewWidth;
        if (expanded) {
            windowParams.width = viewWidth + UiUtils.dpToPx(getContext(), 37);
        }
        windowParams.height = viewWidth;
        windowParams.x = 0;
        windowParams.y = 0;
        windowParams.gravity = getGravityForPosition(orientation);

        // Page views fill the same square as the window, inset by 2px on every side.
        contentParams = new FrameLayout.LayoutParams(viewWidth, viewWidth);
        contentParams.setMargins(2, 2, 2, 2);

        overlayParams = new WindowManager.LayoutParams(-1, 4);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            overlayParams.type = 2038;
        } else {
            overlayParams.type = 2003;
        }
        overlayParams.format = PixelFormat.RGBA_8888;
        overlayParams.flags =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        overlayParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        overlayParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        // Has no window effect here because attached is still false; it clears the flag, so
        // onAttachedToWindow later applies the collapsed width.
        setExpanded(false);
        attachPresenter();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        Log.d(TAG, "onSizeChanged height={}", getHeight());
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    public void showPeerInfo(final SessionRoster peer) {
        // A null peer is logged and leaves the current content untouched.
        if (peer == null) {
            Log.w(TAG, "showPeerAvatar(), <peer> cannot be null");
            return;
        }

        removePageView();
        removeAvatarView();
        messageView.setVisibility(GONE);

        // A new ImageView is made on each call; it fills the container with 2px margins and gets
        // the peer's avatar thumbnail.
        avatarView = new ImageView(getContext());
        avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        final String avatar = AvatarHelper.getAvatarThumbnail(peer);
        ImageLoader.loadImageSmall(avatarView, avatar);

        if (contentContainer != null) {
            FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
            params.setMargins(2, 2, 2, 2);

            contentContainer.addView(avatarView, params);
        }
    }

    @Override
    public void setHostInfo(final SessionRoster peer) {
        // VoIP is checked before telephony, so a peer in both shows the VoIP state; a null peer,
        // or one in neither, shows offline.
        if (peer == null) {
            statusIcon.setImageResource(ResourceIdsMain.offline_small);
        } else if (peer.isInVoipChannel()) {
            if (peer.isAudioMuted()) {
                statusIcon.setImageResource(ResourceIdsMain.mute_small);
            } else {
                statusIcon.setImageResource(ResourceIdsMain.speaker_small);
            }
        } else if (peer.isInTelephonySession()) {
            if (peer.isTelephoneMuted()) {
                statusIcon.setImageResource(ResourceIdsMain.mute_small);
            } else {
                statusIcon.setImageResource(ResourceIdsMain.phone_small);
            }
        } else {
            statusIcon.setImageResource(ResourceIdsMain.offline_small);
        }
    }

    @Override
    public void setChatBadge(int num) {
        // Skipped when the indicator was never bound.
        if (chatIndicator != null) {
            chatIndicator.setNumber(num);
        }
    }

    @Override
    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    private boolean isChatEnabled() {
        // Looks up the meeting's session controller in SharedCache under the current meet id; chat
        // counts as enabled when there is no controller or config.
        MeetSessionController sessionController =
                (MeetSessionController)
                        SharedCache.getInstance()
                                .get(
                                        LiveMeetManager.getInstance().getMeetId(),
                                        "MeetSessionController");
        if (sessionController != null && sessionController.getMeetConfig() != null) {
            return sessionController.getMeetConfig().isChatEnabled();
        }

        return true;
    }

    @Override
    public void setRecordingState(MeetSession2.RecordingState state) {
        Log.i(TAG, "setRecordingState(), state={}", state);
        if (recordingIndicator == null) {
            return;
        }

        // The indicator is hidden first and shown only for Started, so Paused and any other state
        // leave it hidden. recording is set on Started but never cleared here; refreshControls
        // clears it.
        recordingIndicator.setVisibility(GONE);

        if (state == MeetSession2.RecordingState.Started) {
            recording = true;
            recordingIndicator.setVisibility(VISIBLE);
        } else if (state == MeetSession2.RecordingState.Paused) {
            recordingIndicator.setVisibility(GONE);
        }
    }

    /**
     * Empty, though setVisibility calls it each time a visible view is hidden.
     */
    @Override
    public void setHostJoined(boolean joined) {}

    @Override
    public void setVisibility(int visibility) {
        // Showing adds the view to the window manager with windowParams once; hiding a visible
        // view removes it; a change between two hidden states makes no window manager call. The
        // superclass update runs last in every case, and windowParams must already exist from
        // onFinishInflate.
        if (visibility == View.VISIBLE) {
            if (!attached) {
                windowManager.addView(this, windowParams);
                attached = true;
            }
        } else if (getVisibility() == View.VISIBLE) {
            if (attached) {
                windowManager.removeView(this);
                attached = false;
            }
            setHostJoined(false);
        }

        super.setVisibility(visibility);
    }

    public void removeAvatarView() {
        // Removes the current avatar from the container and drops the reference, so the next
        // showPeerInfo starts fresh.
        if (contentContainer != null) {
            contentContainer.removeView(avatarView);
        }

        avatarView = null;
    }
}
