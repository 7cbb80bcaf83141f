/*
 * A vertical LinearLayout tile for one meeting participant, holding a framed video surface, a name
 * label and left and right icons. It sizes these from dp constants scaled by the system display
 * density. setRoster moves the previous state into lastRoster, stores the new one, and then
 * refreshes the name or avatar, the selection and the progress bar; hasRosterChanged compares the
 * two states. The size getters can be overridden, and resizeChildViews applies whatever they
 * return, so a subclass changes the tile's shape by overriding them. Icon clicks go to a
 * ThumbItemListener, and the icons stay hidden in 1-on-1 mode.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belrazo.meetsdk.VideoTrack;
import com.belrazo.util.Log;

import app.ApplicationDelegate;

import app.resources.DimenRes;
import app.resources.LayoutRes;
import app.res.ResourceIdsMain;
import app.resources.ViewIds;

import meet.video.state.ParticipantState;

public class VideoThumbView extends LinearLayout implements MXVideoSurfaceContainerView.SurfaceContainerListener {

    public static interface ThumbItemListener {
        public void onLeftIconClick();

        public void onRightIconClick();

        public void onExtraAction();
    }

    private static final String LOG_TAG = "c";
    /**
     * Read from the system resources rather than the view's context, and fixed once when the class
     * loads.
     */
    public static final float density = Resources.getSystem().getDisplayMetrics().density;
    static final int defVideoFrameWidth = Math.round(160 * density); // dp
    static final int defVideoFrameHeight = Math.round(90 * density); // dp

    static final int width1On1 = Math.round(96 * density); // dp
    static final int height1On1 = Math.round(150 * density); // dp
    static final int borderWidth = Math.round(1 * density); // dp
    static final int padding = Math.round(5 * density);
    /**
     * Extra inset for the name label, added to padding on its left and used alone as its bottom
     * margin.
     */
    static final int margin = ApplicationDelegate.getDimensionPixelSize2(DimenRes.roster_name_margin);

    protected MXVideoFrameView videoFrame;
    protected MXRosterNameView nameView;
    protected FrameLayout frameContainer;
    protected ImageView ivRight;
    protected ImageView ivLeft;
    protected ParticipantState roster;
    protected ParticipantState lastRoster;
    protected ThumbItemListener listener;
    /**
     * Cached bitmap width of the collapse icon, shared by every instance. A value of 0 means it
     * has not been loaded yet.
     */
    private static int collapseIconSize;
    protected boolean is1On1 = false;

    public VideoThumbView(Context context) {
        super(context);
        initViews();
    }

    private void onLeftIconClicked(View v) {
        if (listener != null)
            listener.onLeftIconClick();
    }

    private static int getCollapseIconSize() {
        if (collapseIconSize == 0) {
            // The cast assumes the collapse icon resource decodes to a BitmapDrawable.
            BitmapDrawable bmDraw = (BitmapDrawable) ApplicationDelegate.getDrawable3(ResourceIdsMain.ic_collapse);
            Bitmap bm = bmDraw.getBitmap();
            collapseIconSize = bm.getWidth();
        }
        return collapseIconSize;
    }

    public static int getDefItemViewHeight() {
        // Half the collapse icon's width is reserved below the framed video. At density 2 with a
        // 40 px icon, the height is 180 + 2*2 + 20 = 204 px.
        return defVideoFrameHeight + borderWidth * 2 + getCollapseIconSize() / 2;
    }

    public static int getDefItemViewWidth() {
        // At density 2, the width is 320 + 10*2 = 340 px.
        return defVideoFrameWidth + padding * 2;
    }

    private void onRightIconClicked(View v) {
        if (listener != null)
            listener.onRightIconClick();
    }

    private void initViews() {
        super.setOrientation(LinearLayout.VERTICAL);
        super.setBackgroundColor(0);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(LayoutRes.video_thumb_item, this);
        frameContainer = super.findViewById(ViewIds.video_frame_container);

        videoFrame = super.findViewById(ViewIds.video_frame);
        videoFrame.setOnSurfaceContainerViewListener(this);

        // This runs during construction, before subclass fields are assigned, so overridden size
        // getters see their default values here.
        resizeChildViews();
        initRightIcon();
        initLeftIcon();

        nameView = super.findViewById(ViewIds.roster_name);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) nameView.getLayoutParams();
        // The left inset clears the horizontal padding around the video frame plus margin, and the
        // bottom inset is margin alone.
        params.setMargins(padding + margin, 0, 0, margin);
        nameView.setLayoutParams(params);

        // The label stays hidden until updateRosterName sees that the video has started.
        nameView.setVisibility(View.INVISIBLE);
    }

    public void showProgressBar(boolean bShow) {
        Log.d(LOG_TAG, "showProgressingBar bShow=" + bShow);
        if (videoFrame != null && videoFrame.getSurfaceContainer() != null)
            videoFrame.getSurfaceContainer().showProgressBar(bShow);
    }

    public boolean isSameRoster(ParticipantState ps) {
        // Because && binds tighter than ||, this returns true when no roster is held, or when ps
        // is null and the held roster's id is empty.
        if (roster == null || ps == null && roster.getParticipantId().isEmpty())
            return true;
        String vcodID = "";
        // A null ps is compared as an empty id against the held roster's id.
        if (ps != null)
            vcodID = ps.getParticipantId();
        return vcodID.equals(roster.getParticipantId());
    }

    protected int getItemViewHeight() {
        // Same formula as getDefItemViewHeight, but it uses the overridable frame height.
        return getVideoFrameHeight() + borderWidth * 2 + getCollapseIconSize() / 2;
    }

    protected int getItemViewHeight1On1() {
        return height1On1 + borderWidth * 2 + getCollapseIconSize() / 2;
    }

    protected int getItemViewWidth() {
        return getVideoFrameWidth() + padding * 2;
    }

    protected int getItemViewWidth1On1() {
        return width1On1 + padding * 2;
    }

    /**
     * @return the lastRoster
     */
    public ParticipantState getLastRoster() {
        return lastRoster;
    }

    /**
     * @return the roster
     */
    public ParticipantState getRoster() {
        return roster;
    }

    public MXVideoSurfaceContainerView getSurfaceContainer() {
        if (videoFrame != null)
            return videoFrame.getSurfaceContainer();
        return null;
    }

    protected int getVideoFrameHeight() {
        return defVideoFrameHeight;
    }

    protected int getVideoFrameWidth() {
        return defVideoFrameWidth;
    }

    public void hideLeftIcon() {
        if (ivLeft != null)
            ivLeft.setVisibility(View.INVISIBLE);
    }

    public void showLeftIcon(boolean bShow) {
        Log.d(LOG_TAG, "showLeftIcon bShow=" + bShow);
        // In 1-on-1 mode the left icon's visibility is left unchanged.
        if (ivLeft != null && !is1On1) {
            if (bShow)
                ivLeft.setVisibility(View.VISIBLE);
            else
                ivLeft.setVisibility(View.INVISIBLE);
        }
    }

    protected void initLeftIcon() {
        // The guard means repeated calls keep the first lookup and click listener.
        if (ivLeft != null)
            return;
        ivLeft = super.findViewById(ViewIds.iv_left);
        ivLeft.setVisibility(View.INVISIBLE);
        ivLeft.setOnClickListener(v -> {
            onLeftIconClicked(v);
        });
    }

    protected void initRightIcon() {
        if (ivRight != null)
            return;
        ivRight = super.findViewById(ViewIds.iv_right);
        ivRight.setVisibility(View.INVISIBLE);
        ivRight.setOnClickListener(v -> {
            onRightIconClicked(v);
        });
    }

    public boolean hasRosterChanged() {
        boolean changed = false;
        // Every branch requires both states to be present, so if either is null the result is
        // false.
        if (lastRoster != null && roster != null && !lastRoster.equals(roster))
            changed = true;
        else if (lastRoster != null && roster != null
                && lastRoster.isVideoStarted() != roster.isVideoStarted())
            changed = true;
        else if (lastRoster != null && roster != null && lastRoster.isBlocked() != roster.isBlocked())
            changed = true;
        else if (lastRoster != null && roster != null) {
            VideoTrack.VideoSize lastRole = lastRoster.getRole();
            VideoTrack.VideoSize curRole = roster.getRole();
            // Compares the video sizes from getRole. A change in whether a size is present, or a
            // different width or height, counts as a change.
            if (lastRole == null && curRole == null)
                changed = false;
            else if ((lastRole == null) != (curRole == null))
                changed = true;
            else if (lastRole.height != curRole.height || lastRole.width != curRole.width)
                changed = true;
        }
        return changed;
    }

    public void clearLastRoster() {
        lastRoster = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getItemViewWidth();
        // Only the width is replaced, with the item width; the parent's height spec passes through
        // unchanged.
        super.onMeasure(width, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Rect mRect = new Rect();
        // A touch that lands on a visible icon is consumed here. Every other touch returns false,
        // so this view does not handle it.
        if (ivRight.getVisibility() == View.VISIBLE) {
            mRect.set(ivRight.getLeft(), ivRight.getTop(), ivRight.getRight(), ivRight.getBottom());
            if (mRect.contains((int) event.getX(), (int) event.getY()))
                return true;
        }
        if (ivLeft.getVisibility() == View.VISIBLE) {
            mRect.set(ivLeft.getLeft(), ivLeft.getTop(), ivLeft.getRight(), ivLeft.getBottom());
            if (mRect.contains((int) event.getX(), (int) event.getY()))
                return true;
        }

        return false;
    }

    protected void resizeChildViews() {
        Log.d(LOG_TAG, "resizeChildViews()");

        ViewGroup.LayoutParams params = frameContainer.getLayoutParams();
        // The container takes the full item size, including padding and the half-icon space, while
        // the video frame gets only the frame size, which leaves that margin around it.
        params.width = getItemViewWidth();
        params.height = getItemViewHeight();
        frameContainer.setLayoutParams(params);

        params = videoFrame.getLayoutParams();
        params.width = getVideoFrameWidth();
        params.height = getVideoFrameHeight();
        videoFrame.setLayoutParams(params);
    }

    public void showLeftIconAsExpand() {
        Log.d(LOG_TAG, "showLeftIconAsExpand mIvLeft=" + ivLeft);
        if (ivLeft != null && !is1On1) {
            ivLeft.setImageResource(ResourceIdsMain.ic_expand);
            ivLeft.setVisibility(View.VISIBLE);
        }
    }

    protected void updateRosterName() {
        if (roster == null)
            return;
        // When the video has started, the label shows the name and presenter status. Otherwise the
        // surface shows the participant's avatar, and the name is blanked and hidden.
        if (roster.isVideoStarted()) {
            nameView.setNameAndStatus(roster.getDisplayName(), roster.isPresenter());
            nameView.setVisibility(View.VISIBLE);
        } else {
            videoFrame.getSurfaceContainer().bindAvatar(roster, false);
            nameView.setNameAndStatus("", false);
            nameView.setVisibility(View.INVISIBLE);
        }
    }

    public void set1On1Status(boolean is1on1) {
        // An unchanged status returns early, so icon visibility set by other methods is not
        // overwritten.
        if (is1on1 == is1On1)
            return;
        is1On1 = is1on1;
        // Entering 1-on-1 mode hides both icons, and leaving it shows both.
        int visible = is1on1 ? View.INVISIBLE : View.VISIBLE;
        if (ivLeft != null)
            ivLeft.setVisibility(visible);
        if (ivRight != null) {
            ivRight.setVisibility(visible);
        }
    }

    public void setOnVideoThumbItemListener(ThumbItemListener listener) {
        this.listener = listener;
    }

    public void setRoster(ParticipantState roster) {
        if (roster == null)
            return;
        // The previous state becomes lastRoster, which hasRosterChanged and CollapsedVideoView
        // compare against; clearLastRoster drops it.
        lastRoster = this.roster;
        this.roster = new ParticipantState(roster);
        updateRosterName();
        // When both icons are visible the tile is always selected; otherwise the selection follows
        // whether the participant's audio is on.
        if (ivLeft != null && ivLeft.getVisibility() == View.VISIBLE && ivRight != null
                && ivRight.getVisibility() == View.VISIBLE) {
            setSelected(true);
        } else
            setSelected(roster.isAudioOn());
        // A blocked participant gets the progress bar shown over the surface.
        showProgressBar(roster.isBlocked());
    }

    /**
     * Surface attach and detach notifications are accepted but have no effect.
     */
    @Override
    public void onRenderViewDetached() {
    }

    @Override
    public void onRenderViewAttached(ViewGroup container) {
    }

}
