/*
 * Adapts the base drawing toolbar into an action panel for a meeting, where presenter state and
 * screen sharing change what it allows. After inflation, two extra icons (a top one and a bottom
 * one) get click handlers. An inner callback object turns the toolbar's generic panel callbacks
 * into the ActionEventListener methods a meeting screen implements. Callers set the
 * ActionEventListener, then drive the panel through setPresenterState, setEditing,
 * startAnnotation, enterScreenShareMode and the icon setters. In updateUndoRedo, the undo and redo
 * flags show or hide the base toolbar's toggle image and check box, and that check box also
 * answers isTopIconShown.
 */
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

public class LiveSharingActionPanel extends DrawingToolbar {

    /**
     * Both icons stay null until onFinishInflate looks them up, so the public icon setters check
     * for null first.
     */
    private ImageView topIcon;
    private ImageView bottomIcon;

    public LiveSharingActionPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Top icon clicks go to the inherited listener's animatePanelIn and are dropped while that
     * listener is null.
     */
    private void onTopIconClicked(View v) {
        if (listener != null) {
            listener.animatePanelIn(v);
        }
    }

    /**
     * Bottom icon clicks go to the inherited listener's selectPanel.
     */
    private void onBottomIconClicked(View v) {
        listener.selectPanel(v);
    }

    @Override
    protected void onShown() {
        super.onShown();
    }

    /**
     * undoVisible alone decides the toggle image. The check box shows only when redoVisible is
     * true and the toolbar is not dirty. Example: redoVisible true with isDirty() true hides the
     * box but keeps its checked state, while redoVisible false hides it and also unchecks it.
     */
    @Override
    public void updateUndoRedo(boolean undoVisible, boolean redoVisible) {
        if (toggleImage != null) {
            if (listener != null) {
                toggleImage.setImageResource(ResourceIdsMain.panel_toggle);
            }

            // resetToolbar runs first whenever the tools are hidden; after that, the toggle
            // image's visibility follows undoVisible.
            if (isToolsHidden()) {
                resetToolbar();
            }

            toggleImage.setVisibility(undoVisible ? View.VISIBLE : View.GONE);
        }

        if (checkBox != null) {
            checkBox.setVisibility(redoVisible && !isDirty() ? View.VISIBLE : View.GONE);
            // Unchecking here keeps isTopIconShown false after redo is hidden, even if the box is
            // later shown again without a new check.
            if (!redoVisible) {
                checkBox.setChecked(false);
            }
        }
    }

    /**
     * Package-private; true only when the base toolbar's check box is both visible and checked.
     */
    boolean isTopIconShown() {
        return checkBox.getVisibility() == View.VISIBLE && checkBox.isChecked();
    }

    /**
     * isVisible sets the bottom icon's visibility. isPlay picks its tint: either the theme's
     * active tint resolved against the icon, or the fixed inactive tint color resource. Example:
     * (true, false) shows the icon in the inactive tint.
     */
    public void setBottomIconState(boolean isVisible, boolean isPlay) {
        if (bottomIcon != null) {
            bottomIcon.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            bottomIcon.setColorFilter(isPlay ? ThemeColors.resolveColor(bottomIcon, ColorIds.active_tint) : getResources().getColor(ColorRes.inactive_tint));
        }
    }

    /**
     * A no-op before inflation, while topIcon is still null.
     */
    public void setTopIconVisible(boolean visible) {
        if (topIcon != null) {
            topIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onFinishInflate() {
        // The callback object is handed over before the superclass's onFinishInflate runs, and the
        // icons are looked up only after it returns.
        setOnActionPanelEventListener(panelEventListener);
        super.onFinishInflate();

        // Both ids must exist in the inflated layout; a missing one fails at the
        // setOnClickListener call that follows.
        topIcon = findViewById(ViewIds.top_icon);
        topIcon.setOnClickListener(this::onTopIconClicked);

        bottomIcon = findViewById(ViewIds.bottom_icon);
        bottomIcon.setOnClickListener(this::onBottomIconClicked);
    }

    /**
     * Implemented by the meeting screen. panelEventListener calls these methods, and each
     * forwarded callback passes its view or number through unchanged.
     */
    public interface ActionEventListener {
        void onColorSelectButtonClicked(View panel);

        void onMoreButtonClicked(View panel);

        void onSnapButtonClicked(View panel);

        void onDeleteButtonClicked(View panel);

        void onToolSelectedClicked(View panel);

        void onLaserPointerClicked(View panel, boolean isChecked);

        void onRedoButtonClicked(View panel);

        void onUndoButtonClicked(View panel);

        void onAnnotationToolSelected(int position);

        void onAnnotationStarted(int factor);

        void onExpandStateChanged(boolean visible);

        void onColorPicked(int layout);

        void onStrokeSizeWindowClosed();

        void onAnnotationStopped();

        void onAnnotationClicked();

        void onWebPageEditStarted();

        void onDoneButtonClicked(View panel);

        void onStrokeSizeChanged(int current, int total);

        boolean isWebNotePage();
    }

    /**
     * Null until setOnActionEventListener is called. Every forwarding callback checks it, so
     * toolbar events before then are dropped and the boolean queries answer false.
     */
    private ActionEventListener actionEventListener;

    /** A presenter, or anyone while the session note is editable, may draw; others only view. */
    public void setPresenterState(boolean isPresenter, boolean isNoteEditable) {
        setViewOnly(!isPresenter && !isNoteEditable);
    }

    /**
     * true enables editing; false hands over to onResetUnused instead of a disabling counterpart
     * of enableEditing.
     */
    public void setEditing(boolean editing) {
        if (editing) {
            enableEditing();
        } else {
            onResetUnused();
        }
    }

    /** Starts drawing with the toolbar's initial tool; the listener hears the tool picked. */
    public void startAnnotation() {
        enableEditing();
        selectTool(0, true);
    }

    /** A shared screen has no page of its own: the toolbar starts again from its tools. */
    public void enterScreenShareMode() {
        resetToolbar();
    }

    public void setOnActionEventListener(ActionEventListener listener) {
        this.actionEventListener = listener;
    }

    /**
     * Always false for this panel, whatever the base toolbar would otherwise return.
     */
    @Override
    protected boolean isAutoHint() {
        return false;
    }

    // Forwards the toolbar callbacks this panel supports to the action event listener
    private AnnotationToolbarCallbacks panelEventListener = new AnnotationToolbarCallbacks() {
        // Callbacks map to listener methods by role, not by name: the undo, redo, more, size and
        // tool buttons report their clicks, a picked tool starts annotating, a web note page opens
        // its editor. Empty overrides are dropped.
        @Override
        public boolean isExpanded() {
            // The panel never reports itself expanded, and the expand and collapse requests below
            // do nothing.
            return false;
        }

        @Override
        public void expandToolbar() {
        }

        @Override
        public void collapseToolbar() {
        }

        // Opening a panel is reported to the listener as a delete button click; closing one,
        // below, as a redo click.
        @Override
        public void onPanelOpened(View view) {
            if (actionEventListener != null) {
                actionEventListener.onDeleteButtonClicked(view);
            }
        }

        @Override
        public void onPanelClosed(View view) {
            if (actionEventListener != null) {
                actionEventListener.onRedoButtonClicked(view);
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

        // Hiding the toolbar ends annotation for the listener; showing it starts web page editing.
        @Override
        public void hideToolbar() {
            if (actionEventListener != null) {
                actionEventListener.onAnnotationStopped();
            }
        }

        @Override
        public void showToolbar() {
            if (actionEventListener != null) {
                actionEventListener.onWebPageEditStarted();
            }
        }

        // current and total pass through unchanged as the stroke size. For example, a scroll to 3
        // of 10 arrives as onStrokeSizeChanged(3, 10).
        @Override
        public void onScrolled(int current, int total) {
            if (actionEventListener != null) {
                actionEventListener.onStrokeSizeChanged(current, total);
            }
        }

        @Override
        public void showColorPicker() {
            if (actionEventListener != null) {
                actionEventListener.onAnnotationClicked();
            }
        }

        @Override
        public boolean isToolbarVisible() {
            // Reports the listener's isWebNotePage(), the same value canRedo returns. It is false
            // when no listener is set.
            if (actionEventListener != null) {
                return actionEventListener.isWebNotePage();
            }
            return false;
        }

        // Binding a panel reports an undo click and unbinding reports a more click; showPanel
        // below reports a done click.
        @Override
        public void bindPanel(View panel) {
            if (actionEventListener != null) {
                actionEventListener.onUndoButtonClicked(panel);
            }
        }

        @Override
        public void unbindPanel(View panel) {
            if (actionEventListener != null) {
                actionEventListener.onMoreButtonClicked(panel);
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
                actionEventListener.onDoneButtonClicked(panel);
            }
        }

        @Override
        public void selectPanel(View panel) {
            if (actionEventListener != null) {
                actionEventListener.onToolSelectedClicked(panel);
            }
        }

        // The lock flag is passed on as the expand state, so locking reports true.
        @Override
        public void setLocked(boolean lock) {
            if (actionEventListener != null) {
                actionEventListener.onExpandStateChanged(lock);
            }
        }

        @Override
        public void disableUndo() {
        }

        @Override
        public void hidePanel(View panel) {
        }

        // Animating a panel in counts as a snap click; a delayed show, below, counts as a color
        // select click.
        @Override
        public void animatePanelIn(View panel) {
            if (actionEventListener != null) {
                actionEventListener.onSnapButtonClicked(panel);
            }
        }

        @Override
        public void animatePanelOut(View panel) {
        }

        @Override
        public void showPanelDelayed(View panel) {
            if (actionEventListener != null) {
                actionEventListener.onColorSelectButtonClicked(panel);
            }
        }

        @Override
        public void togglePanel(View panel) {
        }

        // The enabled flag becomes isChecked, so enabling the panel reports the laser pointer as
        // checked.
        @Override
        public void setPanelEnabled(View panel, boolean isChecked) {
            if (actionEventListener != null) {
                actionEventListener.onLaserPointerClicked(panel, isChecked);
            }
        }

        @Override
        public void onToolSelected(MeetCameraHost.CameraEvent event) {
        }

        // setWidth and setMode pass the picked tool's view id, setColor the picked color.
        @Override
        public void setWidth(int width) {
            if (actionEventListener != null) {
                actionEventListener.onAnnotationToolSelected(width);
            }
        }

        @Override
        public void setColor(int color) {
            if (actionEventListener != null) {
                actionEventListener.onColorPicked(color);
            }
        }

        @Override
        public void onStrokePicked(MeetCameraHost.CameraEvent event) {
        }

        @Override
        public void onColorPicked(MeetCameraHost.CameraEvent event) {
        }

        // The mode number is handed on as the factor that onAnnotationStarted receives.
        @Override
        public void setMode(int mode) {
            if (actionEventListener != null) {
                actionEventListener.onAnnotationStarted(mode);
            }
        }

        @Override
        public void undo() {
        }

        @Override
        public void redo() {
        }

        // Undo is never offered through this object.
        @Override
        public boolean canUndo() {
            return false;
        }

        @Override
        public boolean canRedo() {
            if (actionEventListener != null) {
                return actionEventListener.isWebNotePage();
            }
            return false;
        }

        @Override
        public void onPanelItemClicked(View panel, int which) {
        }

        @Override
        public void saveState() {
            // Hiding the style panels closes the stroke size window.
            if (actionEventListener != null) {
                actionEventListener.onStrokeSizeWindowClosed();
            }
        }
    };
}
