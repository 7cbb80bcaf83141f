package com.belrazo.binder.ui.meet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.belrazo.binder.ui.pageview.DrawingToolbar;
import com.belrazo.meetsdk.MeetCameraHost;

import app.pager.AnnotationToolbarCallbacks;

import theme.ThemeColors;

import app.resources.ColorIds;
import app.resources.ColorRes;
import app.res.ResourceIdsMain;
import app.resources.ViewIds;

/**
 * Drawing toolbar for live sharing. It routes the base toolbar's callbacks to an
 * ActionEventListener, and uses the undo/redo visibility to show or hide its toggle image and
 * check box.
 */
public class LiveSharingActionPanel extends DrawingToolbar {

    private ImageView topIcon;
    private ImageView bottomIcon;

    public LiveSharingActionPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void onTopIconClicked(View v) {
        if (listener != null) {
            listener.animatePanelIn(v);
        }
    }

    private void onBottomIconClicked(View v) {
        listener.selectPanel(v);
    }

    @Override
    protected void onShown() {
        super.onShown();
    }

    /**
     * undoVisible controls the toggle image. The check box appears only when redoVisible is true
     * and the toolbar is not dirty. Each view is skipped if it was not inflated.
     */
    @Override
    public void updateUndoRedo(boolean undoVisible, boolean redoVisible) {
        if (toggleImage != null) {
            if (listener != null) {
                toggleImage.setImageResource(ResourceIdsMain.panel_toggle);
            }

            // Hidden tools are reset before the toggle image's visibility changes.
            if (isToolsHidden()) {
                resetToolbar();
            }

            toggleImage.setVisibility(undoVisible ? View.VISIBLE : View.GONE);
        }

        if (checkBox != null) {
            checkBox.setVisibility(redoVisible && !isDirty() ? View.VISIBLE : View.GONE);
            // Hiding the check box also unchecks it, so it does not come back already checked.
            if (!redoVisible) {
                checkBox.setChecked(false);
            }
        }
    }

    /**
     * True only when the check box is both visible and checked. Unlike updateUndoRedo, there is no
     * null check, so checkBox must already exist.
     */
    boolean isTopIconShown() {
        return checkBox.getVisibility() == View.VISIBLE && checkBox.isChecked();
    }

    /**
     * Does nothing until onFinishInflate has found the bottom icon.
     */
    public void setBottomIconState(boolean isVisible, boolean isPlay) {
        if (bottomIcon != null) {
            bottomIcon.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            // The active tint comes from the theme. The inactive tint comes from a fixed colour
            // resource.
            bottomIcon.setColorFilter(isPlay ? ThemeColors.resolveColor(bottomIcon, ColorIds.active_tint) : getResources().getColor(ColorRes.inactive_tint));
        }
    }

    public void setTopIconVisible(boolean visible) {
        if (topIcon != null) {
            topIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onFinishInflate() {
        // The forwarding callbacks are registered before the base class finishes inflating. Keep
        // this order.
        setOnActionPanelEventListener(panelEventListener);
        super.onFinishInflate();

        // Both icons must exist in the inflated layout, or setting their click listeners throws.
        topIcon = (ImageView) findViewById(ViewIds.top_icon);
        topIcon.setOnClickListener(this::onTopIconClicked);

        bottomIcon = (ImageView) findViewById(ViewIds.bottom_icon);
        bottomIcon.setOnClickListener(this::onBottomIconClicked);
    }

    public interface ActionEventListener {
        void onMenuClicked(View panel);

        void onPreviewClicked(View panel);

        void onFocusChanged(View panel);

        void onLongPressed(View panel);

        void onSelectClicked(View panel);

        void onToggleClicked(View panel, boolean isChecked);

        void onTouch(View panel);

        void onDrag(View panel);

        void onItemSelected(int position);

        void onZoomChanged(int factor);

        void onVisibilityChanged(boolean visible);

        void onLayoutChanged(int layout);

        void onClose();

        void onStart();

        void onStop();

        void onReset();

        void onShareClicked(View panel);

        void onPageChanged(int current, int total);

        boolean isEnabled();
    }

    private ActionEventListener actionEventListener;

    /**
     * Passing null stops all forwarding. Every forwarding callback checks for null first.
     */
    public void setOnActionEventListener(ActionEventListener listener) {
        this.actionEventListener = listener;
    }

    @Override
    protected boolean isAutoHint() {
        return false;
    }

    // Forwards the toolbar callbacks this panel supports to the action event listener
    private AnnotationToolbarCallbacks panelEventListener = new AnnotationToolbarCallbacks() {
        // Callbacks map to listener methods by role, not by name: hideToolbar calls onStart,
        // showToolbar calls onReset, showColorPicker calls onStop. Empty overrides are dropped.
        @Override
        public boolean isExpanded() {
            return false;
        }

        @Override
        public void expandToolbar() {
        }

        @Override
        public void collapseToolbar() {
        }

        @Override
        public void onPanelOpened(View view) {
            if (actionEventListener != null) {
                actionEventListener.onLongPressed(view);
            }
        }

        @Override
        public void onPanelClosed(View view) {
            if (actionEventListener != null) {
                actionEventListener.onTouch(view);
            }
        }

        @Override
        public void resetPosition() {
        }

        @Override
        public void refresh() {
        }

        @Override
        public void enableUndo() {
        }

        @Override
        public void dismissPanel(View panelView) {
        }

        @Override
        public void setEnabled(boolean enable) {
        }

        @Override
        public void clearSelection() {
        }

        @Override
        public void resetTools() {
        }

        @Override
        public void hidePanels() {
        }

        @Override
        public void hideToolbar() {
            if (actionEventListener != null) {
                actionEventListener.onStart();
            }
        }

        @Override
        public void showToolbar() {
            if (actionEventListener != null) {
                actionEventListener.onReset();
            }
        }

        @Override
        public void onScrolled(int current, int total) {
            if (actionEventListener != null) {
                actionEventListener.onPageChanged(current, total);
            }
        }

        @Override
        public void showColorPicker() {
            if (actionEventListener != null) {
                actionEventListener.onStop();
            }
        }

        @Override
        public boolean isToolbarVisible() {
            // Reports the listener's isEnabled(), the same value canRedo returns. It is false when
            // no listener is set.
            if (actionEventListener != null) {
                return actionEventListener.isEnabled();
            }
            return false;
        }

        @Override
        public void bindPanel(View panel) {
            if (actionEventListener != null) {
                actionEventListener.onDrag(panel);
            }
        }

        @Override
        public void unbindPanel(View panel) {
            if (actionEventListener != null) {
                actionEventListener.onPreviewClicked(panel);
            }
        }

        @Override
        public void onPanelAttached(View panel) {
        }

        @Override
        public void onPanelDetached(View panel) {
        }

        @Override
        public void showPanel(View panel) {
            if (actionEventListener != null) {
                actionEventListener.onShareClicked(panel);
            }
        }

        @Override
        public void selectPanel(View panel) {
            if (actionEventListener != null) {
                actionEventListener.onSelectClicked(panel);
            }
        }

        @Override
        public void setLocked(boolean lock) {
            if (actionEventListener != null) {
                actionEventListener.onVisibilityChanged(lock);
            }
        }

        @Override
        public void disableUndo() {
        }

        @Override
        public void hidePanel(View panel) {
        }

        @Override
        public void animatePanelIn(View panel) {
            if (actionEventListener != null) {
                actionEventListener.onFocusChanged(panel);
            }
        }

        @Override
        public void animatePanelOut(View panel) {
        }

        @Override
        public void showPanelDelayed(View panel) {
            if (actionEventListener != null) {
                actionEventListener.onMenuClicked(panel);
            }
        }

        @Override
        public void togglePanel(View panel) {
        }

        @Override
        public void setPanelEnabled(View panel, boolean isChecked) {
            if (actionEventListener != null) {
                actionEventListener.onToggleClicked(panel, isChecked);
            }
        }

        @Override
        public void onToolSelected(MeetCameraHost.CameraEvent event) {
        }

        // The width is passed unchanged as the selected position. Likewise, setColor passes its
        // value as the layout and setMode passes its value as the zoom factor.
        @Override
        public void setWidth(int width) {
            if (actionEventListener != null) {
                actionEventListener.onItemSelected(width);
            }
        }

        @Override
        public void setColor(int color) {
            if (actionEventListener != null) {
                actionEventListener.onLayoutChanged(color);
            }
        }

        @Override
        public void onStrokePicked(MeetCameraHost.CameraEvent event) {
        }

        @Override
        public void onColorPicked(MeetCameraHost.CameraEvent event) {
        }

        @Override
        public void setMode(int mode) {
            if (actionEventListener != null) {
                actionEventListener.onZoomChanged(mode);
            }
        }

        @Override
        public void undo() {
        }

        @Override
        public void redo() {
        }

        // Undo is never offered, whatever the listener reports.
        @Override
        public boolean canUndo() {
            return false;
        }

        @Override
        public boolean canRedo() {
            if (actionEventListener != null) {
                return actionEventListener.isEnabled();
            }
            return false;
        }

        @Override
        public void onPanelItemClicked(View panel, int which) {
        }

        @Override
        public void saveState() {
            // Saving state is reported to the listener as onClose.
            if (actionEventListener != null) {
                actionEventListener.onClose();
            }
        }
    };
}
