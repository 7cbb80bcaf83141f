/*
 * Keeps the participant list, one entry per participant id, and rebuilds the horizontal row of
 * thumbnails from it whenever refreshItems runs, reusing each participant's existing thumbnail
 * view. addRoster, updateRoster and removeRoster only edit the list (updateRoster also updates a
 * matching thumbnail); thumbnails appear or go only on refreshItems, called directly or through
 * notifyDataChanged, setSpotlight, setViewMode or setVideoWindowMode. Each refresh works out the
 * active participant from the spotlight, the active view and the list order, and leaves it out of
 * the strip. It then reports every thumbnail, kept or dropped, to the listener as displayed or
 * hidden.
 */
package com.belrazo.binder.ui.meet.video.thumbs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.belrazo.binder.ui.meet.video.main.MXVideoActiveView;
import com.belrazo.binder.ui.meet.video.main.VideoThumbView;

import java.util.ArrayList;
import java.util.List;

import meet.video.state.ParticipantState;
import meet.video.state.VideoWindowMode;

/**
 * The strip of video thumbnails under the active video: one VideoThumbView per participant who
 * is not on the active view. It tells its listener when a thumbnail is shown (its video should
 * play) or hidden (its video can stop), and when the user taps one. In collapsed mode only the
 * first thumbnail is shown.
 */
public class MXVideoThumbsContainerView extends HorizontalScrollView {
    public enum ViewMode {
        EXPAND_MODE,
        COLLAPSE_MODE
    }

    /**
     * onItemDisplayed and onItemHidden fire for each thumbnail on every refresh, so the same
     * thumbnail can be reported displayed several times in a row.
     */
    public interface OnItemChangedListener {
        void onItemDisplayed(VideoThumbView item);

        void onItemHidden(VideoThumbView item);

        void onRosterSelected(ParticipantState roster);

        /** A thumbnail's menu puts its participant in the spotlight for everyone, or takes it out. */
        void setSpotlightRoster(ParticipantState roster, boolean spotlight);
    }

    /**
     * The single child a HorizontalScrollView allows; all thumbnails sit in it, so its child count
     * is the thumbnail count.
     */
    private final LinearLayout itemsLayout;
    /**
     * Participants in the order they were added; this order picks the fallback active participant
     * and decides which thumbnail collapsed mode keeps.
     */
    private final List<ParticipantState> rosters = new ArrayList<>();
    private OnItemChangedListener listener;
    private MXVideoActiveView activeView;
    /**
     * Matched against the list by participant id, not by identity.
     */
    private ParticipantState spotlight;
    private VideoWindowMode videoWindowMode = VideoWindowMode.kAVVideoWindowModeNormal;
    private ViewMode viewMode = ViewMode.EXPAND_MODE;

    public MXVideoThumbsContainerView(Context context) {
        this(context, null);
    }

    public MXVideoThumbsContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(itemsLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnItemChangedListener(OnItemChangedListener listener) {
        this.listener = listener;
    }

    public void setActiveView(MXVideoActiveView activeView) {
        this.activeView = activeView;
    }

    public void setVideoWindowMode(VideoWindowMode mode) {
        this.videoWindowMode = mode;
        refreshItems();
    }

    public ViewMode getViewMode() {
        return viewMode;
    }

    public void setViewMode(ViewMode mode) {
        this.viewMode = mode;
        refreshItems();
    }

    public int getRosterCount() {
        return rosters.size();
    }

    /** A call between two: the other participant alone fills the strip. */
    public boolean is1On1Mode() {
        // The count includes the active participant, so two entries leave exactly one thumbnail.
        return rosters.size() == 2;
    }

    /** The participant on the active view: the spotlight, or the first one not shown as a thumb. */
    public ParticipantState getActiveRoster() {
        // The list's own entry is returned, not the argument, which lets refreshItems compare with
        // ==. Example: list [A, B, C], spotlight with B's id gives B; no spotlight and the active
        // view showing C gives C; neither gives A.
        if (spotlight != null && indexOf(spotlight) >= 0) {
            return rosters.get(indexOf(spotlight));
        }
        ParticipantState shown = activeView != null ? activeView.getActiveRoster() : null;
        if (shown != null && indexOf(shown) >= 0) {
            return rosters.get(indexOf(shown));
        }
        // An empty list gives null, which matches no entry in refreshItems.
        return rosters.isEmpty() ? null : rosters.get(0);
    }

    public void setSpotlight(ParticipantState roster) {
        this.spotlight = roster;
        refreshItems();
    }

    public void addRoster(ParticipantState roster) {
        if (roster == null) {
            return;
        }
        // Adding a known id again becomes an update; a new participant gets no thumbnail until the
        // next refresh.
        if (indexOf(roster) >= 0) {
            updateRoster(roster);
        } else {
            rosters.add(roster);
        }
    }

    public void updateRoster(ParticipantState roster) {
        int index = indexOf(roster);
        if (index >= 0) {
            // The newer state object takes the old one's place, so the participant keeps its
            // position in the strip.
            rosters.set(index, roster);
            VideoThumbView item = findItem(roster);
            if (item != null) {
                item.setRoster(roster);
            }
        }
    }

    public void removeRoster(ParticipantState roster) {
        int index = indexOf(roster);
        if (index >= 0) {
            rosters.remove(index);
        }
        // Compared by id, so a different state object for the spotlighted participant still clears
        // it; the strip is not rebuilt here.
        if (spotlight != null && roster != null && spotlight.getParticipantId() != null
                && spotlight.getParticipantId().equals(roster.getParticipantId())) {
            spotlight = null;
        }
    }

    /** A thumbnail's video size changed: its item is laid out again. */
    public void updateVideoSize(ParticipantState roster, int width, int height) {
        VideoThumbView item = findItem(roster);
        if (item != null) {
            item.requestLayout();
        }
    }

    public void notifyDataChanged() {
        refreshItems();
    }

    /**
     * Rebuilds the thumbnails: each participant other than the active one gets one, hidden ones
     * (collapsed mode, presenting) are reported hidden, shown ones displayed.
     */
    public void refreshItems() {
        // Worked out before the views are cleared, from the current spotlight and active view.
        ParticipantState active = getActiveRoster();
        List<VideoThumbView> old = new ArrayList<>();
        for (int i = 0; i < itemsLayout.getChildCount(); i++) {
            View child = itemsLayout.getChildAt(i);
            if (child instanceof VideoThumbView) {
                old.add((VideoThumbView) child);
            }
        }
        // Every child goes; kept thumbnails are added back below in list order.
        itemsLayout.removeAllViews();
        int shown = 0;
        for (ParticipantState roster : rosters) {
            // The size check keeps a lone participant in the strip even though it is also the
            // active one.
            if (roster == active && rosters.size() > 1) {
                continue;
            }
            VideoThumbView item = takeItem(old, roster);
            item.setRoster(roster);
            item.set1On1Status(is1On1Mode());
            // The listener field is read at tap time, so a listener set after the refresh still
            // gets the tap.
            item.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onRosterSelected(roster);
                }
            });
            // Presenting hides all thumbnails. Example: collapsed, not presenting, list [A
            // (active), B, C]: B is shown because shown is 0, C is GONE.
            boolean visible = videoWindowMode != VideoWindowMode.kAVVideoWindowModePresenting
                    && (viewMode == ViewMode.EXPAND_MODE || shown == 0);
            item.setVisibility(visible ? VISIBLE : GONE);
            itemsLayout.addView(item);
            if (listener != null) {
                if (visible) {
                    listener.onItemDisplayed(item);
                } else {
                    listener.onItemHidden(item);
                }
            }
            if (visible) {
                shown++;
            }
        }
        // Thumbnails left here belong to participants that left or became active; reporting them
        // hidden lets their video stop.
        for (VideoThumbView gone : old) {
            if (listener != null) {
                listener.onItemHidden(gone);
            }
        }
    }

    /** The strip's width for the thumbnails shown, at most maxWidth. */
    public int calculateThumbsWidth(int maxWidth) {
        // Only VISIBLE thumbnails count. Example: 3 visible at a default width of 100 with
        // maxWidth 250 gives min(250, 300) = 250.
        int count = 0;
        for (int i = 0; i < itemsLayout.getChildCount(); i++) {
            if (itemsLayout.getChildAt(i).getVisibility() == VISIBLE) {
                count++;
            }
        }
        return Math.min(maxWidth, count * VideoThumbView.getDefItemViewWidth());
    }

    public int getExpectedHeight() {
        // Any thumbnail in the strip, shown or GONE, gives the default height.
        return itemsLayout.getChildCount() > 0 ? VideoThumbView.getDefItemViewHeight() : 0;
    }

    private int indexOf(ParticipantState roster) {
        if (roster == null) {
            return -1;
        }
        for (int i = 0; i < rosters.size(); i++) {
            String id = rosters.get(i).getParticipantId();
            // Entries without an id never match.
            if (id != null && id.equals(roster.getParticipantId())) {
                return i;
            }
        }
        return -1;
    }

    private VideoThumbView findItem(ParticipantState roster) {
        for (int i = 0; i < itemsLayout.getChildCount(); i++) {
            View child = itemsLayout.getChildAt(i);
            if (child instanceof VideoThumbView && ((VideoThumbView) child).isSameRoster(roster)) {
                return (VideoThumbView) child;
            }
        }
        return null;
    }

    private VideoThumbView takeItem(List<VideoThumbView> old, ParticipantState roster) {
        // Each old view is taken at most once; the loop returns right after removing, so iteration
        // never goes on over the changed list.
        for (VideoThumbView item : old) {
            if (item.isSameRoster(roster)) {
                old.remove(item);
                return item;
            }
        }
        // A participant without an earlier thumbnail gets a new view.
        return new VideoThumbView(getContext());
    }
}
