/*
 * Drives an annotation toolbar built from an inflated layout, whose child views are looked up once
 * in onFinishInflate and wired back to this class as click and checked listener. Tool buttons act
 * as a single-choice group. Picking one moves it to the end of its layout, reports it to the
 * AnnotationToolbarCallbacks listener, and opens the tool options, where a color preview shows the
 * per-tool color and stroke size. The tool list comes from the presenter (created in the
 * constructor, attached after inflation, released on detach), is narrowed by a bit mask, and is
 * mapped to view ids that decide which buttons show. Stroke-size changes reach the ColorButton
 * observers through SizeObservable. A main-looper message scheduled after inflation toggles the
 * panels through updateState(false) unless something cancels it first.
 */
package com.belrazo.binder.ui.pageview;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.widget.ColorButton;
import com.belrazo.mepsdk.util2.ViewTransitions;

import app.pager.AnnotationToolbarCallbacks;
import app.pager.AnnotationToolsPresenter;
import app.pager.AnnotationToolsPresenterImpl;
import app.pager.AnnotationToolsView;
import app.pager.VisibilityListener;
import core.AppContext;
import annotation.ElementType2;
import app.ApplicationDelegate;
import app.annotation.ToolItem;
import app.resources.DimenRes;
import app.resources.LayoutRes;
import app.res.ResourceIdsMain;
import app.resources.ViewIds;

import java.util.Iterator;
import java.util.List;
import java.util.Observable;

public abstract class DrawingToolbar extends RelativeLayout implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener, AnnotationToolsView {

    /**
     * Seven opaque ARGB colors; onFinishInflate gives indices 0 to 6 to the seven color buttons in
     * order, and index 6 is also the color preview's first fill.
     */
    private static final int[] defaultColors = {
            0xFF202020, 0xFF333366, 0xFFFF0000,
            0xFF0066DE, 0xFFFF9900, 0xFF00CC00, 0xFFFFFF00
    };
    /**
     * Static, so every toolbar instance in the process shares the chosen pen color; 0 reads as
     * "not chosen", and showToolOptions then falls back to defaultPenColor.
     */
    private static int penColor;
    /**
     * Shared by all instances like penColor; 0 makes showToolOptions use defaultHighlightColor
     * instead.
     */
    private static int highlightColor;
    /**
     * Written directly by onColorSelected for the arrow category; 0 makes showToolOptions use
     * defaultArrowColor.
     */
    private static int arrowColor;

    /**
     * Last list that passed through filterTools and applyTools, or null when the mask removed
     * everything; filterTools removes items from the list it is given, so setToolMask can only
     * narrow what is already here.
     */
    private List<ToolItem> activeTools;
    private AnnotationToolsPresenter presenter;

    /**
     * Told of visibility changes only while isDrawing is true; every call site checks both.
     */
    protected VisibilityListener callback;

    private boolean moreEnabled = false;
    protected ImageView toggleImage;

    /**
     * Dirty flag: markDirty sets it, while clearDirty, enableEditing and onResetUnused clear it.
     * While it is set, updateUndoRedo keeps the check box hidden.
     */
    private boolean isModeOn;
    /**
     * Set by enableEditing and cleared by onResetUnused; it gates every callback notification and,
     * through isViewVisible, stops resetToolbar from showing the title toolbar again.
     */
    private boolean isDrawing;
    private Toolbar toolbar;
    protected View mainPanel;
    private View bottomBar;
    protected View stylePanel;

    private View toolsContainerView;

    private View optionsPanel, bottomPanel;
    private View hintView;
    private View hintContainer;
    private TextView hintText;

    private Button showToolsButton, showHiddenButton;
    private View titleView;
    /**
     * Written from the first argument of setTitleVisible; while true, showToolOptions and
     * resetToolbar leave the title toolbar's visibility as it is.
     */
    private boolean titleHidden;

    private LinearLayout toolsLayout, extraToolsLayout;
    private ScrollView scrollPanel;
    private MaterialButton userPointerButton, pointsButton, highlightButton, audioButton,
            imageButton, arrowButton, selectButton, eraserButton,
            textButton, lineButton, ellipseButton, rectButton, moreButton, currentToolButton;
    private ColorButton colorPreview;

    protected AnnotationToolbarCallbacks listener;

    protected CheckBox checkBox;
    private ImageButton undoButton, redoButton;
    private ImageButton toolImageButton1;
    private ImageButton toolImageButton2;
    private ImageButton toolImageButton3;
    private ImageButton extraImageButton;
    private ImageButton extraImageButton2;
    private ImageButton redoImageButton;
    private Button closeButton;

    /**
     * Built lazily by the first showSizePopup and reused afterwards; set back to null on an
     * outside touch and on detach, so the next showSizePopup builds a new one.
     */
    private PopupWindow sizePopup;
    private ColorButton color1Button;
    private ColorButton color3Button;
    private ColorButton color4Button;
    private ColorButton color5Button;
    private ColorButton color6Button, color7Button;
    private ColorButton highlightColorButton;

    private boolean viewOnly;
    /**
     * True while tool options replace the title (set in showToolOptions, cleared in resetToolbar);
     * while it is set, updateState changes nothing unless forced or the listener is expanded.
     */
    private boolean toolsHidden;
    /**
     * When true, onShown keeps mainPanel hidden, onShown and onHidden show and hide bottomBar, and
     * onFinishInflate schedules no auto hint; resetState sets it false.
     */
    private boolean fullScreen;

    /**
     * Host-supplied fallbacks that showToolOptions uses while the matching chosen color is still
     * 0.
     */
    private int defaultPenColor, defaultHighlightColor, defaultArrowColor;
    /**
     * Host-supplied fallbacks for the stroke size, used while the matching chosen size is 0, both
     * for the preview and for the seek bar's starting position.
     */
    private int defaultPenSize, defaultHighlightSize, defaultArrowSize;
    /**
     * Chosen sizes, taken from the seek bar as progress + 1, so once chosen they are at least 1; 0
     * means none chosen yet.
     */
    private int penSize, highlightSize, arrowSize;
    /**
     * Runs on the main looper whatever thread built the view; message 1 is the delayed dismiss
     * that onFinishInflate sends, and onMenuClick, onHidden, refresh and dismissPending remove it.
     */
    protected Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                dismissPending();
            }
        }
    };
    private RadioGroup shapeGroup;
    /**
     * The currently checked tool button; onToolChecked keeps at most one tool button checked by
     * updating this before unchecking the previous one.
     */
    private MaterialButton selectedButton;
    /**
     * Set only by selectInitialTool when it picks the B0 button; every checked-listener pass
     * clears it.
     */
    private boolean highlightSelected;
    /**
     * Cleared by a tap on the title view (hideHint) and restored by onResetUnused; while false,
     * setHintText ignores new text.
     */
    private boolean hintEnabled = true;

    /**
     * Observers are the color preview and the seven color buttons; each gets the new stroke size
     * as an Integer.
     */
    private SizeObservable observable = new SizeObservable();

    /**
     * View id to element type, filled in onFinishInflate even for buttons the layout lacks;
     * setShapeDrawTool reads it in reverse to find a button for a type.
     */
    public SparseArray<ElementType2> toolKeys = new SparseArray<ElementType2>();

    // -1 keeps all tools, 0 removes all tools
    private int toolMask = -1;

    /**
     * The presenter exists before inflation completes, because onFinishInflate attaches it to this
     * view.
     */
    public DrawingToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPresenter();
    }

    /**
     * One shared listener for every tool button, so the single-choice logic lives only in
     * onToolChecked.
     */
    private final MaterialButton.OnCheckedChangeListener toolClickListener = (MaterialButton view, boolean checked) -> {
        onToolChecked(view, checked);
    };

    /**
     * Keeps exactly one tool checked. When B is checked while A is selected, selectedButton
     * becomes B before A is unchecked. A's own uncheck callback then sees A != selectedButton and
     * does nothing. Unchecking the selected button itself is refused by checking it again.
     */
    private void onToolChecked(MaterialButton view, boolean checked) {
        if (checked) {
            if(selectedButton != view) {
                // The assignment must precede btn.setChecked(false): that call re-enters this
                // method with checked false, and only the updated selectedButton keeps it from
                // being treated as an uncheck of the selection.
                MaterialButton btn = selectedButton;
                selectedButton = view;
                if(btn != null) {
                    btn.setChecked(false);
                }
            }

            highlightSelected = false;

            selectTool(view);
        } else {
            if(selectedButton == view) {
                // Checking it again keeps one tool selected, and its options are shown again
                // below.
                selectedButton.setChecked(true); // unchecking not allowed
                highlightSelected = false;
                selectTool(view);
            }
        }
    }

    /**
     * Order matters: ToolItem values must hold view ids before isToolEnabled compares them in
     * updateTools and selectInitialTool.
     */
    private void applyTools(List<ToolItem> tools) {
        setViewIdForTools(tools);
        activeTools = tools;
        updateTools(tools);
    }

    /**
     * Posted by showToolsPanel so it runs after the list has laid out; selected tools sit last, so
     * this brings the current one into view.
     */
    private void scrollToBottom() {
        scrollPanel.fullScroll(View.FOCUS_DOWN);
    }

    private boolean isArrowTool(int view) {
        return view == ResourceIdsMain.c;
    }

    /**
     * False when there is no tool layout or every button is GONE; getSelectedToolResId relies on
     * this to report no tool when the whole list is hidden.
     */
    private boolean hasVisibleTool() {
        if (toolsLayout == null) return false;

        int numButtons = toolsLayout.getChildCount();
        for (int i = 0; i < numButtons; i++) {
            View view = toolsLayout.getChildAt(i);
            if (view.getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the options when asked to or when the tool list is open, and returns true in both
     * cases even if showToolOptions returns early because no tool is selected.
     */
    private boolean toggleToolOptions(boolean visible) {
        if (visible || isToolListVisible()) {
            showToolOptions();
            return true;
        }
        return false;
    }

    /**
     * Returns false so the popup still handles the touch normally; dismiss() fires the dismiss
     * listener, which posts hideRelatedPanels, and the null forces a new popup next time.
     */
    private boolean onPopupTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE && sizePopup != null) {
            sizePopup.dismiss();
            sizePopup = null;
        }
        return false;
    }

    /**
     * A button is enabled only when some ToolItem's value, set by setViewIdForTools, equals its
     * view id; buttons absent from the list count as disabled and get hidden.
     */
    private boolean isToolEnabled(View view, List<ToolItem> activeTools) {
        for (ToolItem tool : activeTools) {
            if (view.getId() == tool.getValue()) {
                return tool.isEnabled();
            }
        }
        return false;
    }

    /**
     * Brings back the main panel and closes the tool list and color group; unlocking the listener
     * happens only if the list was actually showing, so the lock and unlock calls stay paired.
     */
    private void resetPanels() {
        if (mainPanel != null && canShowOptions()) {
            mainPanel.setVisibility(View.VISIBLE);
            onLayoutChanged();
        }

        if (scrollPanel != null && scrollPanel.getVisibility() != View.GONE) {
            scrollPanel.setVisibility(View.GONE);
            if (listener != null) {
                listener.setLocked(false);
            }
        }
        if (shapeGroup != null) {
            shapeGroup.setVisibility(View.GONE);
        }

        if (callback != null && isDrawing) {
            callback.onVisibilityChanged(false);
        }
    }

    private void onInfoClick(View view) {
        if (listener != null) {
            listener.unbindPanel(view);
        }
    }

    /**
     * The view must be a ColorButton, since it is cast before use. Its color is stored only for
     * the pen, highlight or arrow category of the selected tool. For other tools it still reaches
     * the preview and the listener.
     */
    private void onColorSelected(View view) {
        if (shapeGroup != null) {
            shapeGroup.setVisibility(View.GONE);
        }
        if (stylePanel != null) {
            stylePanel.setVisibility(View.VISIBLE);
            onLayoutChanged();
        }

        if (shapeGroup != null) {
            // Moving the tapped swatch to the end of the color group keeps the chosen color in the
            // last slot.
            moveToEnd(shapeGroup, view);
        }

        int color;
        ColorButton colorButton = (ColorButton) view;
        color = colorButton.getFilledColor();
        // 0 when no tool is selected or all tools are hidden, in which case no category matches
        // and nothing is stored.
        int toolResId = getSelectedToolResId();
        if (isPenTool(toolResId)) {
            setPenColor(color);
        } else if (isHighlightTool(toolResId)) {
            setHighlightColor(color);
        } else if (isArrowTool(toolResId)) {
            arrowColor = color;
        }

        if (colorPreview != null) {
            colorPreview.setVisibility(View.VISIBLE);
            colorPreview.setFilledColor(color);
            if (view instanceof ColorButton) {
                colorPreview.setStrokeSize(colorButton.getStrokeSize());
            }
            colorPreview.invalidate();
        }

        if (listener != null) {
            listener.setColor(color);
        }
    }

    /**
     * Hides the extra-tools row and binds its image buttons and close button to this listener; if
     * that row is missing, none of them are bound.
     */
    private void bindToolButtons() {
        if (extraToolsLayout == null) return;

        extraToolsLayout.setVisibility(View.GONE);
        toolImageButton1 = super.findViewById(ViewIds.t3);
        if (toolImageButton1 != null) {
            toolImageButton1.setOnClickListener(this);
        }

        toolImageButton2 = super.findViewById(ViewIds.t3);
        if (toolImageButton2 != null) {
            toolImageButton2.setOnClickListener(this);
        }

        redoImageButton = super.findViewById(ViewIds.t3);
        if (redoImageButton != null) {
            redoImageButton.setOnClickListener(this);
        }

        extraImageButton = super.findViewById(ViewIds.t3);
        if (extraImageButton != null) {
            extraImageButton.setOnClickListener(this);
        }

        extraImageButton2 = super.findViewById(ViewIds.t3);
        if (extraImageButton2 != null) {
            extraImageButton2.setOnClickListener(this);
        }

        closeButton = super.findViewById(ViewIds.u3);
        if (closeButton != null) {
            closeButton.setOnClickListener(this);
        }
    }

    /**
     * True for seven of the tool ids; showToolOptions uses this to keep the color preview visible
     * or just reserve its space.
     */
    private boolean isShapeSelected() {
        if (toolsLayout != null && selectedButton != null) {
            int resID = selectedButton.getId();

            return (resID == ViewIds.z0 // points
                    || resID == ViewIds.B0
                    || resID == ViewIds.v0
                    || resID == ViewIds.D0
                    || resID == ViewIds.F0
                    || resID == ViewIds.H0
                    || resID == ViewIds.C0);
        }
        return false;
    }

    /**
     * Removing the pending message first keeps the auto-dismiss from toggling panels after the
     * listener has dismissed its panel.
     */
    private void onMenuClick(View view) {
        handler.removeMessages(1);

        if (listener != null) {
            listener.dismissPanel(view);
        }
    }

    /**
     * Target of message 1: the toggle in updateState(false) runs, and any remaining copies of the
     * message are dropped.
     */
    private void dismissPending() {
        updateState(false);
        handler.removeMessages(1);
    }

    /**
     * An empty or null list hides every tool button and clicks showToolsButton, which tells the
     * listener and resets the toolbar. A non-empty list is applied now only when the tool list is
     * open. Otherwise selectInitialTool applies it the next time the tools are shown.
     */
    private void updateTools(List<ToolItem> tools) {
        if (toolsLayout == null) return;

        boolean scrollVisible = scrollPanel != null && scrollPanel.getVisibility() == View.VISIBLE;
        if (tools == null || tools.isEmpty()) {
            int numButtons = toolsLayout.getChildCount();
            for (int i = 0; i < numButtons; i++) {
                View button = toolsLayout.getChildAt(i);
                button.setVisibility(View.GONE);
            }

            // performClick goes through onClick, so listener.showPanel and resetToolbar run just
            // as if the user had tapped it.
            if (showToolsButton != null) showToolsButton.performClick();


        } else if (scrollVisible) {
            selectInitialTool();
            showToolsPanel();
        }
    }

    private void onSettingsClick(View view) {
        if (listener != null) {
            listener.onPanelClosed(view);
        }
    }

    /**
     * Maps the selected button's id to a resource that showToolOptions uses both as the
     * current-tool icon and to choose the pen, highlight or arrow category. Twelve button ids are
     * mapped, and any other id gives 0, which callers read as no tool.
     */
    private int getSelectedToolResId() {
        if (toolsLayout == null || !hasVisibleTool() || selectedButton == null) {
            return 0;
        }

        int viewId = selectedButton.getId();
        if (viewId == ViewIds.B0) {
            return ResourceIdsMain.f;

        } else if (viewId == ViewIds.G0) {
            return ResourceIdsMain.g;

        } else if (viewId == ViewIds.v0) {
            return ResourceIdsMain.c;

        } else if (viewId == ViewIds.I0) {
            return ResourceIdsMain.l;

        } else if (viewId == ViewIds.A0) {
            return ResourceIdsMain.e;

        } else if (viewId == ViewIds.J0) {
            return ResourceIdsMain.m;

        } else if (viewId == ViewIds.w0) {
            return ResourceIdsMain.n;

        } else if (viewId == ViewIds.D0) {
            return ResourceIdsMain.h;

        } else if (viewId == ViewIds.F0) {
            return ResourceIdsMain.i;

        } else if (viewId == ViewIds.H0) {
            return ResourceIdsMain.k;

        } else if (viewId == ViewIds.z0) {
            return ResourceIdsMain.j;

        } else if (viewId == ViewIds.C0) {
            return ResourceIdsMain.d;

        }

        return 0;
    }

    /**
     * Entered from a tap on the color preview. It tells the listener, switches to the color group,
     * moves the swatch whose color matches the tapped view to the end, builds the size popup if
     * needed and posts its display.
     */
    private void showSizePopup(View view) {
        if (listener != null) {
            listener.showPanelDelayed(view);
        }

        // Shows the color group and hides the style panel, main panel and tool list before the
        // popup appears beside the group.
        setPanelsVisible(true);
        if (view instanceof ColorButton) {
            ColorButton scb = (ColorButton) view;
            int filledColor = scb.getFilledColor();
            ColorButton cb = null;

            // Every child of the color group is expected to be a ColorButton, since each is cast.
            int count = shapeGroup.getChildCount();
            int index = 0;
            for (; index < count; ++index) {
                cb = (ColorButton) shapeGroup.getChildAt(index);
                if (filledColor == cb.getFilledColor()) {
                    break;
                }
            }

            // With no matching color the loop ends with index equal to count, so this test fails
            // and nothing moves; with seven swatches and a match at index 3, that swatch moves to
            // index 6.
            if (index >= 0 && index < shapeGroup.getChildCount() && cb != null) {
                moveToEnd(shapeGroup, cb);
            }
        }

        if (sizePopup == null) {
            View sizeView = View.inflate(getContext(), LayoutRes.V9, null);
            TextView sizeTextView = sizeView.findViewById(ViewIds.xw);
            // Read once when the popup is built; the reused popup keeps applying sizes to this
            // tool's category until it is rebuilt.
            final int toolId = getSelectedToolResId();
            SeekBar seekBar = sizeView.findViewById(ViewIds.Pu);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (isPenTool(toolId)) {
                        setPenSize(progress + 1);
                    } else if (isHighlightTool(toolId)) {
                        setHighlightSize(progress + 1);
                    } else if (isArrowTool(toolId)) {
                        setArrowSize(progress + 1);
                    }
                    sizeTextView.setText(String.valueOf(progress + 1));

                    if (listener != null) {
                        listener.onScrolled(toolId, progress + 1);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The stored size is converted back to progress: size 5 sets progress 4. SeekBar
            // reports a programmatic change that differs from its current value too, so the
            // setters and the listener also receive the restored size.
            Integer savedSize = null;
            if (isPenTool(toolId)) {
                savedSize = (penSize == 0 ? defaultPenSize : penSize);
            } else if (isHighlightTool(toolId)) {
                savedSize = (highlightSize == 0 ? defaultHighlightSize : highlightSize);
            } else if (isArrowTool(toolId)) {
                savedSize = (arrowSize == 0 ? defaultArrowSize : arrowSize);
            }
            if (savedSize != null) {
                seekBar.setProgress(savedSize - 1);
                sizeTextView.setText(String.valueOf(savedSize));
            }

            // The interceptor sees touches before the popup's content, which is how an
            // ACTION_OUTSIDE touch dismisses it.
            sizePopup = createPopup(sizeView, (v, event) -> {
                return onPopupTouch(v, event);
            });
            // The dismiss handling is posted so the panels are restored after the popup has
            // finished closing.
            sizePopup.setOnDismissListener(() -> {
                onPopupDismissed();
            });

        }

        // Deferred so the popup is placed after the visibility changes above have been processed
        // and the color group's location can be read.
        handler.post(() -> {
            showPopupAt(view);
        });
    }

    /**
     * true switches to color mode: style panel hidden, color group shown and the callback told
     * false. false does the reverse. The main panel and the tool list are closed in both cases.
     */
    private void setPanelsVisible(boolean visible) {
        if (stylePanel != null) {
            stylePanel.setVisibility(visible ? View.GONE : View.VISIBLE);
            onLayoutChanged();
        }

        if (mainPanel != null) {
            mainPanel.setVisibility(View.GONE);
            onLayoutChanged();
        }


        if (scrollPanel != null && scrollPanel.getVisibility() != View.GONE) {
            scrollPanel.setVisibility(View.GONE);
            if (listener != null) {
                listener.setLocked(false);
            }
        }
        if (shapeGroup != null) {
            shapeGroup.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        if (callback != null && isDrawing) {
            callback.onVisibilityChanged(!visible);
        }
    }

    private void hideHint() {
        hintEnabled = false;
        if (hintContainer != null) {
            hintContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Moving the button to the end, together with the scroll to the bottom when the list opens,
     * keeps the current tool visible; the listener learns the tool by its view id.
     */
    private void selectTool(View view) {
        moveToEnd(toolsLayout, view);

        if (listener != null) {
            listener.setWidth(view.getId());
        }

        showToolOptions();
    }

    // Shows the size popup beside the color group, vertically centered on the given view
    private void showPopupAt(View view) {
        // Worked example: with a popup height of 120 px, a view top of 500 px and a view height of
        // 60 px, y = 500 + 30 - 60 = 470, so the popup's middle lines up with the view's middle. x
        // is the group's left edge plus the view's width plus the offset dimension.
        int[] viewLocation = new int[2];
        view.getLocationOnScreen(viewLocation);
        int[] groupLocation = new int[2];
        shapeGroup.getLocationOnScreen(groupLocation);
        int popupHeight = getResources().getDimensionPixelSize(DimenRes.h0);
        int popupOffset = getResources().getDimensionPixelSize(DimenRes.g0);
        int x = groupLocation[0] + view.getWidth() + popupOffset;
        int y = viewLocation[1] + view.getHeight() / 2 - popupHeight / 2;
        sizePopup.showAtLocation(view, Gravity.NO_GRAVITY, x, y);

        if (hintView != null) {
            hintView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs after the size popup closes: it restores the hint and the style panel, hides the color
     * group and asks the listener to save its state.
     */
    private void hideRelatedPanels() {
        if (hintView != null) {
            hintView.setVisibility(View.VISIBLE);
        }
        setPanelsVisible(false);

        if (listener != null) {
            listener.saveState();
        }
    }

    private void dispatchCheck(CompoundButton button, boolean state) {
        listener.setPanelEnabled(button, state);
    }

    /**
     * Tap on the current-tool button. If the list is already open it switches back to the options.
     * Otherwise it hides the options, the current-tool button and the preview, tells the listener,
     * and opens the list.
     */
    private void onToolsClick(View view) {
        if (scrollPanel.getVisibility() == View.VISIBLE) {
            showToolOptions();
            return;
        }

        if (stylePanel != null) {
            stylePanel.setVisibility(View.GONE);
            onLayoutChanged();
        }
        if (bottomPanel != null) {
            bottomPanel.setVisibility(View.GONE);
        }

        if (listener != null) {
            listener.selectPanel(view);
        }

        if (currentToolButton != null) {
            currentToolButton.setVisibility(View.GONE);
        }

        if (colorPreview != null) {
            colorPreview.setVisibility(View.GONE);
        }

        showToolsPanel();
    }

    /**
     * Posted rather than run at once, so panel changes happen after the dismiss callback returns.
     */
    private void onPopupDismissed() {
        handler.post(() -> {
            hideRelatedPanels();
        });
    }

    /**
     * Every size setter notifies the observers so the swatches and preview redraw with the new
     * stroke; the color setters notify no one.
     */
    private void setArrowSize(int size) {
        arrowSize = size;
        observable.notifyStrokeSize(size);
    }

    private void setHighlightColor(int color) {
        highlightColor = color;
    }

    private void setHighlightSize(int size) {
        highlightSize = size;
        observable.notifyStrokeSize(size);
    }

    private void setPenColor(int color) {
        penColor = color;
    }

    private void setPenSize(int size) {
        penSize = size;
        observable.notifyStrokeSize(size);
    }

    /**
     * Maps tool data model items {@link ToolItem} to their corresponding view Ids.
     */
    private void setViewIdForTools(List<ToolItem> tools) {
        if (tools == null) {
            return;
        }

        for (ToolItem tool : tools) {
            // Tool ids 0 to 11 each map to one button id; any other id gets -1, so that tool is
            // hidden by isToolEnabled.
            switch (tool.getId()) {
                case 0:
                    tool.setValue(ViewIds.z0);
                    break;
                case 1:
                    tool.setValue(ViewIds.J0);
                    break;
                case 2:
                    tool.setValue(ViewIds.H0);
                    break;
                case 3:
                    tool.setValue(ViewIds.v0);
                    break;
                case 4:
                    tool.setValue(ViewIds.A0);
                    break;
                case 5:
                    tool.setValue(ViewIds.B0);
                    break;
                case 6:
                    tool.setValue(ViewIds.w0);
                    break;
                case 7:
                    tool.setValue(ViewIds.G0);
                    break;
                case 8:
                    tool.setValue(ViewIds.F0);
                    break;
                case 9:
                    tool.setValue(ViewIds.D0);
                    break;
                case 10:
                    tool.setValue(ViewIds.I0);
                    break;
                case 11:
                    tool.setValue(ViewIds.C0);
                    break;
                default:
                    tool.setValue(-1);
                    break;

            }
        }
    }

    /**
     * The highlight category is the single resource f; pen and arrow categories are tested by
     * isPenTool and isArrowTool.
     */
    private static boolean isHighlightTool(int toolResId) {
        return toolResId == ResourceIdsMain.f;
    }

    /**
     * Tool id n is kept only when bit n + 1 of the mask is set, and bit 0 is never consulted. For
     * example, mask 6 (binary 110) keeps ids 0 and 1 and drops the rest. -1 keeps everything
     * without looking, and 0 returns null, which updateTools treats as empty and answers by hiding
     * every tool.
     */
    private List<ToolItem> filterTools(List<ToolItem> tools) {
        if (tools == null || tools.isEmpty() || toolMask == -1) {
            return tools;
        }

        if (toolMask == 0) {
            return null;
        }

        // Removal goes through the iterator so the list can shrink while it is walked.
        Iterator<ToolItem> itr = tools.iterator();
        while (itr.hasNext()) {
            ToolItem tool = itr.next();
            for (int i = 1; i < 12; i++) {
                // 1 left-shifted by value for each ToolItem
                int toolVal = 1 << ((tool.getId()) + 1);
                if ((toolVal & toolMask) == 0) {
                    itr.remove();
                    break;
                }
            }
        }
        return tools;
    }

    /**
     * Does nothing when the child is already last; otherwise it re-adds the child at the end,
     * which changes only its order in the layout.
     */
    private void moveToEnd(LinearLayout parent, View child) {
        int last = parent.getChildCount() - 1;
        int index = parent.indexOfChild(child);
        if (child != null && index != last) {
            parent.removeView(child);
            parent.addView(child);
        }
    }

    /**
     * Opening the list hides the main, style, bottom and hint views and locks the listener. The
     * scroll is posted so it runs after the list is laid out. The color group is hidden whether or
     * not the list was already open.
     */
    private void showToolsPanel() {
        if (mainPanel != null) {
            mainPanel.setVisibility(View.GONE);
            onLayoutChanged();
        }

        if (scrollPanel != null && scrollPanel.getVisibility() != View.VISIBLE) {
            scrollPanel.setVisibility(View.VISIBLE);
            scrollPanel.post(() -> {
                scrollToBottom();
            });

            if (listener != null) {
                listener.setLocked(true);
            }
            if (stylePanel != null) {
                stylePanel.setVisibility(View.GONE);
                onLayoutChanged();
            }
            if (bottomPanel != null) {
                bottomPanel.setVisibility(View.GONE);
            }
            if (hintView != null) {
                hintView.setVisibility(View.GONE);
            }
        }

        if (shapeGroup != null) {
            shapeGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Four resources form the pen category, sharing penColor and penSize; highlight and arrow each
     * have their own values.
     */
    private static boolean isPenTool(int view) {
        return view == ResourceIdsMain.j
                || view == ResourceIdsMain.h
                || view == ResourceIdsMain.i
                || view == ResourceIdsMain.k;
    }

    /**
     * Runs from the constructor, before inflation, so onFinishInflate can attach this view to it.
     */
    private void initPresenter() {
        presenter = new AnnotationToolsPresenterImpl();
        presenter.initialize(getContext());
    }

    private void onExtraClick(View view) {
        if (listener != null) {
            listener.bindPanel(view);
        }
    }

    public boolean isViewVisible() {
        return isDrawing;
    }

    /**
     * Showing slides the bar to offset 0; hiding slides it by its own height and ends GONE, and a
     * height of 0 before layout means no visible slide.
     */
    public void animateView(boolean shouldShow) {
        if (bottomBar != null) {
            int margin = bottomBar.getHeight();

            if (shouldShow) {
                ViewTransitions.slideAndHide(bottomBar, 0, View.VISIBLE);
            } else {
                ViewTransitions.slideAndHide(bottomBar, margin, View.GONE);
            }
        }
    }

    public void clearDirty() {
        isModeOn = false;
    }

    /**
     * Cancels the pending auto-dismiss, hides the panels and disables the listener; the callback
     * is told true here and false in onShown.
     */
    protected void onHidden() {
        handler.removeMessages(1);

        if (mainPanel != null) {
            mainPanel.setVisibility(View.GONE);
            onLayoutChanged();
        }

        if (bottomBar != null && fullScreen) {
            bottomBar.setVisibility(View.GONE);
        }

        if (toolsContainerView != null) {
            toolsContainerView.setVisibility(View.GONE);
        }
        if (stylePanel != null) {
            stylePanel.setVisibility(View.GONE);
            onLayoutChanged();
        }

        if (bottomPanel != null) {
            bottomPanel.setVisibility(View.GONE);
        }

        if (hintView != null) {
            hintView.setVisibility(View.GONE);
        }

        if (callback != null && isDrawing) {
            callback.onVisibilityChanged(true);
        }

        if (listener != null) {
            listener.setEnabled(false);
        }
    }

    public void revealHiddenButton() {
        if (showHiddenButton != null) {
            showHiddenButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The hint container is made visible on the first text and stays so; nothing happens after a
     * tap on the title view has turned hints off.
     */
    public void setHintText(CharSequence text) {
        if (!hintEnabled || hintContainer == null) {
            return;
        }

        if (hintContainer.getVisibility() == View.GONE) {
            hintContainer.setVisibility(View.VISIBLE);
        }

        if (hintText != null) {
            hintText.setText(text);
        }
    }

    /**
     * The main panel shows only when options are allowed, the view is not full screen and
     * AppContext is not restricted; the bottom panel shows only while tool options are active.
     */
    protected void onShown() {
        if (mainPanel != null && canShowOptions() && !fullScreen && !AppContext.getInstance()
                .isRestricted()) {
            mainPanel.setVisibility(View.VISIBLE);
            onLayoutChanged();
        } else if (mainPanel != null) {
            mainPanel.setVisibility(View.GONE);
            onLayoutChanged();
        }

        if (toolsContainerView != null) {
            toolsContainerView.setVisibility(View.VISIBLE);
        }

        if (stylePanel != null) {
            stylePanel.setVisibility(shouldHideTools() ? View.GONE : View.VISIBLE);
            onLayoutChanged();
        }

        if (bottomPanel != null) {
            bottomPanel.setVisibility(toolsHidden ? View.VISIBLE : View.GONE);
        }

        if (hintView != null) {
            hintView.setVisibility(View.VISIBLE);
        }

        if (bottomBar != null && fullScreen) {
            bottomBar.setVisibility(View.VISIBLE);
        }

        if (callback != null && isDrawing) {
            callback.onVisibilityChanged(false);
        }

        if (listener != null) {
            listener.setEnabled(true);
        }
    }

    /**
     * Leaves drawing mode, clears both flags and re-arms hints, so the next setHintText shows its
     * text again.
     */
    public void onResetUnused() {
        ApplicationDelegate.getInstance().setDrawingMode(false);
        isDrawing = false;
        isModeOn = false;

        if (hintContainer != null) {
            hintContainer.setVisibility(View.GONE);
        }
        hintEnabled = true;
    }

    /**
     * Shows exactly the enabled buttons and checks the last enabled one. With children A, B and C
     * where A and C are enabled, C is chosen. Selected tools are moved to the end, so this prefers
     * the most recently used enabled tool.
     */
    public void selectInitialTool() {
        if (activeTools == null || activeTools.isEmpty() || toolsLayout == null) {
            return;
        }

        int numButtons = toolsLayout.getChildCount();
        View toSelect = null;
        for (int i = 0; i < numButtons; i++) {
            View button = toolsLayout.getChildAt(i);
            boolean enabled = isToolEnabled(button, activeTools);
            button.setVisibility((enabled ? View.VISIBLE : View.GONE));
            if (enabled) {
                // get last enabled tool
                toSelect = button;
            }
        }
        if (toSelect instanceof Checkable) {
            ((Checkable) toSelect).setChecked(true);
            if (toSelect.getId() == ViewIds.B0) {
                // Set after setChecked, because the checked listener that call triggers clears the
                // flag.
                highlightSelected = true;
            }
            // Update tool options
            selectTool(toSelect);
        }
    }

    public void markDirty() {
        isModeOn = true;
    }

    /**
     * Order matters: an expanded listener or forceShow always shows the panels. Hidden tools leave
     * everything as is. Otherwise an open tool list switches to tool options, and if it is closed
     * the panels toggle between shown and hidden.
     */
    protected void updateState(boolean forceShow) {
        if (listener != null && listener.isExpanded()) {
            onShown();
            return;
        }

        if (forceShow) {
            onShown();
            return;
        }

        if (toolsHidden) {
            return;
        }

        // Read before toggleToolOptions, which can change the tools container's visibility.
        boolean panelVisible = isPanelVisible();
        if (!toggleToolOptions(false)) {
            if (panelVisible) {
                onHidden();
            } else {
                onShown();
            }
        }
    }

    protected boolean shouldHideTools() {
        return false;
    }

    /**
     * Cancels the auto-dismiss so it cannot hide the panels just shown.
     */
    protected void refresh() {
        handler.removeMessages(1);
        onShown();
    }

    public void selectToolById(int tooId) {
        selectTool(tooId, true);
    }

    /**
     * Filters the current list rather than a fresh one, then reapplies it to the buttons.
     */
    public void setToolMask(int toolMask) {
        this.toolMask = toolMask;
        applyTools(filterTools(activeTools));
    }

    public void setAnnotationEnabled(boolean maskEnabled) {
        // Do nothing
    }

    public void setAnnotationMoreButtonVisibility(boolean visible) {
        // Do nothing
    }

    void hideImage() {
        if (toggleImage != null) {
            toggleImage.setVisibility(View.GONE);
        }
    }

    public void showBottomPanel() {
        if (bottomPanel != null) {
            bottomPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Undoes showToolOptions: clears toolsHidden, hides the options views, unchecks the check box
     * and returns to the main panel through resetPanels. The title toolbar comes back only when
     * not drawing and the title is not hidden.
     */
    public void resetToolbar() {
        toolsHidden = false;
        showToolsButton.setVisibility(View.GONE);
        if (toolbar != null && !isViewVisible() && !titleHidden) {
            toolbar.setVisibility(View.VISIBLE);
        }

        if (checkBox != null) {
            checkBox.setChecked(false);
        }

        if (colorPreview != null) {
            colorPreview.setVisibility(View.GONE);
        }
        if (currentToolButton != null) {
            currentToolButton.setVisibility(View.GONE);
        }

        if (optionsPanel != null) {
            optionsPanel.setVisibility(View.GONE);
        }

        if (stylePanel != null) {
            stylePanel.setVisibility(View.VISIBLE);
            onLayoutChanged();
        }

        if (optionsPanel != null) {
            optionsPanel.setVisibility(View.GONE);
        }
        resetPanels();

        if (listener != null) {
            listener.resetPosition();
        }
    }

    /**
     * Hook called after each visibility change of the main or style panel.
     */
    protected void onLayoutChanged() {
        // Do nothing
    }

    /**
     * Returns early while the application state is 2. Otherwise it reapplies the panel state. If
     * the tool list is still open with no visible tool, it clicks the more button, which goes to
     * onInfoClick; if the list shows tools, it switches to their options.
     */
    public void onResume() {
        if (AppContext.getInstance().getState() == 2) {
            return;
        }

        updateState(false);
        if (scrollPanel != null && scrollPanel.getVisibility() == View.VISIBLE) {
            if (!hasVisibleTool()) {
                if (moreButton != null) {
                    moreButton.performClick();
                }

                return;
            }

            toggleToolOptions(true);
        }
    }

    /**
     * The toggle image's icon follows the listener's toolbar visibility, and its enabled state
     * follows the first argument. The check box hides when the second argument is false or the
     * toolbar is dirty, and is also unchecked when the second argument is false.
     */
    public void updateUndoRedo(boolean redoEnabled, boolean canUndo) {
        if (toggleImage != null) {
            if (listener != null) {
                if (listener.isToolbarVisible()) {
                    toggleImage.setImageResource(ResourceIdsMain.q5);
                } else {
                    toggleImage.setImageResource(ResourceIdsMain.s5);
                }
            }
            toggleImage.setVisibility(View.VISIBLE);
            toggleImage.setEnabled(redoEnabled);
        }

        if (checkBox != null) {
            checkBox.setVisibility(!canUndo || isDirty() ? View.GONE : View.VISIBLE);
            if (!canUndo) {
                checkBox.setChecked(false);
            }
        }
    }

    /**
     * Leaves full screen and slides the bottom bar out.
     */
    protected void resetState() {
        fullScreen = false;
        animateView(false);
    }

    public boolean isDirty() {
        return isModeOn;
    }

    /**
     * The first argument decides whether later tool switches may touch the title toolbar; the
     * second sets its visibility now.
     */
    protected void setTitleVisible(boolean isAttach, boolean onlyVisible) {
        if (toolbar != null) {
            toolbar.setVisibility(onlyVisible ? View.VISIBLE : View.GONE);
        }
        titleHidden = isAttach;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Do nothing
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public boolean isHighlightSelected() {
        return highlightSelected;
    }

    public boolean isToolListVisible() {
        if (scrollPanel == null) {
            return false;
        }

        return (scrollPanel.getVisibility() == View.VISIBLE);
    }

    protected boolean canShowOptions() {
        return true;
    }

    /**
     * Wraps content and is not focusable, so input stays with the window beneath. Outside touches
     * are delivered as ACTION_OUTSIDE to the interceptor.
     */
    protected PopupWindow createPopup(View view, OnTouchListener eventListener) {
        PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x00EEEEEE));
        popupWindow.setFocusable(false);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchInterceptor(eventListener);
        return popupWindow;
    }

    public void onPageChanged(String pageId) {
        // Do nothing
    }

    public void onEnter() {
        // Do nothing
    }

    public void onExit() {
        // Do nothing
    }

    /**
     * An id of 0 keeps the current selection. Any other id checks that button, and the tool
     * buttons' checked listener then makes it the selected one. If the listener reports a visible
     * toolbar, only showToolbar is called. Otherwise the tool list opens, and when notifyListener
     * is true the listener gets the selected id through setMode.
     */
    public void selectTool(int id, boolean notifyListener) {
        if (id != 0) {
            if (selectedButton != null) {
                selectedButton.setChecked(false);
            }
            View button = findViewById(id);
            if (button instanceof MaterialButton) {
                ((MaterialButton) button).setChecked(true);
            }
        }
        if (listener != null && listener.isToolbarVisible()) {
            listener.showToolbar();
        } else {
            if (stylePanel != null) {
                stylePanel.setVisibility(View.GONE);
                onLayoutChanged();
            }

            if (listener != null) {
                listener.showColorPicker();
            }

            // With id 0 and no options showing, the tool buttons are refreshed from activeTools
            // before the list opens.
            if (!toolsHidden && id == 0) {
                selectInitialTool();
            }

            showToolsPanel();

            if (notifyListener && listener != null && toolsLayout != null && selectedButton != null) {
                listener.setMode(selectedButton.getId());
            }
        }
    }

    /**
     * Decided by the tools container alone, which onShown and showToolOptions make visible and
     * onHidden hides.
     */
    public boolean isPanelVisible() {
        return toolsContainerView.getVisibility() == View.VISIBLE;
    }

    /**
     * Does nothing when no tool is selected. On the first call after a reset it hides the title,
     * shows the tools button and unchecks the check box. It then closes the list and color group
     * and shows every options view. The preview is loaded with the current tool's effective color
     * and size.
     */
    public void showToolOptions() {
        int resId = getSelectedToolResId();
        if (resId == 0) {
            return;
        }

        if (!toolsHidden) {
            toolsHidden = true;
            showToolsButton.setVisibility(View.VISIBLE);
            if (toolbar != null && !titleHidden) {
                toolbar.setVisibility(View.GONE);
            }
            if (checkBox != null) {
                checkBox.setChecked(false);
            }
        }

        if (mainPanel != null) {
            mainPanel.setVisibility(View.GONE);
            onLayoutChanged();
        }

        if (scrollPanel != null && scrollPanel.getVisibility() != View.GONE) {
            scrollPanel.setVisibility(View.GONE);
            if (listener != null) {
                listener.setLocked(false);
            }
        }
        if (shapeGroup != null) {
            shapeGroup.setVisibility(View.GONE);
        }

        if (optionsPanel != null) {
            optionsPanel.setVisibility(View.VISIBLE);
        }

        if (callback != null && isDrawing) {
            callback.onVisibilityChanged(true);
        }

        if (toolsContainerView != null) {
            toolsContainerView.setVisibility(View.VISIBLE);
        }
        if (stylePanel != null) {
            stylePanel.setVisibility(View.VISIBLE);
            onLayoutChanged();
        }
        if (bottomPanel != null) {
            bottomPanel.setVisibility(View.VISIBLE);
        }

        if (hintView != null) {
            hintView.setVisibility(View.VISIBLE);
        }

        if (currentToolButton != null) {
            currentToolButton.setVisibility(View.VISIBLE);
            currentToolButton.setIconResource(resId);
            currentToolButton.setChecked(true);
        }

        // Effective values fall back to defaults while unset: with penColor 0 and defaultPenColor
        // set by the host, a pen tool previews that default, and the same holds for each size.
        if (colorPreview != null) {
            if (isPenTool(resId)) {
                if (penColor == 0) {
                    colorPreview.setFilledColor(defaultPenColor);
                } else {
                    colorPreview.setFilledColor(penColor);
                }
                if (penSize == 0) {
                    colorPreview.setStrokeSize(defaultPenSize);
                } else {
                    colorPreview.setStrokeSize(penSize);
                }
            } else if (isHighlightTool(resId)) {
                if (highlightColor == 0) {
                    colorPreview.setFilledColor(defaultHighlightColor);
                } else {
                    colorPreview.setFilledColor(highlightColor);
                }
                if (highlightSize == 0) {
                    colorPreview.setStrokeSize(defaultHighlightSize);
                } else {
                    colorPreview.setStrokeSize(highlightSize);
                }
            } else if (isArrowTool(resId)) {
                if (arrowColor == 0) {
                    colorPreview.setFilledColor(defaultArrowColor);
                } else {
                    colorPreview.setFilledColor(arrowColor);
                }
                if (arrowSize == 0) {
                    colorPreview.setStrokeSize(defaultArrowSize);
                } else {
                    colorPreview.setStrokeSize(arrowSize);
                }
            }

            // keep the space even when color button is hidden
            colorPreview.setVisibility(isShapeSelected() ? View.VISIBLE : View.INVISIBLE);

            // The listener receives the preview's values so drawing matches what is shown; for
            // tools outside the three categories these are whatever the preview already held.
            if (listener != null) {
                listener.setColor(colorPreview.getFilledColor());
                listener.onScrolled(resId, colorPreview.getStrokeSize());
            }
        }

        if (callback != null && isDrawing) {
            callback.onVisibilityChanged(true);
        }
    }

    /**
     * Uses the presenter, which is released on detach, so this must run while the view is
     * attached.
     */
    public void loadActiveTools() {
        setActiveTools(presenter.getTools());
    }

    public boolean isToolsHidden() {
        return toolsHidden;
    }

    public boolean isViewOnly() {
        return viewOnly;
    }

    /**
     * Only the check box mapped to LaserPointer is forwarded; posting delivers it after the check
     * change has finished.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == ViewIds.xp && listener != null) {
            new Handler().post(() -> dispatchCheck(buttonView, isChecked));
        }
    }

    /**
     * Dispatches by view id: the toggle image selects the default tool, the tools button resets
     * the toolbar, the seven swatches pick a color, the preview opens the size popup, the
     * current-tool button opens the list, and the undo, redo, more and title views go to their own
     * handlers.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == ViewIds.lp) {
            selectDefaultTool();
        } else if (viewId == ViewIds.np) {
            if (listener != null) {
                listener.showPanel(v);
            }
            resetToolbar();
        } else if (viewId == ViewIds.mp) {
            if (listener != null) {
                listener.togglePanel(v);
            }
        } else if (viewId == ViewIds.Fp) {
            onMenuClick(v);
        } else if (viewId == ViewIds.Bp) {
            onToolsClick(v);
        } else if (viewId == ViewIds.Ap) {
            showSizePopup(v);
        } else if (viewId == ViewIds.qp) {
            onColorSelected(v);
        } else if (viewId == ViewIds.rp) {
            onColorSelected(v);
        } else if (viewId == ViewIds.sp) {
            onColorSelected(v);
        } else if (viewId == ViewIds.tp) {
            onColorSelected(v);
        } else if (viewId == ViewIds.up) {
            onColorSelected(v);
        } else if (viewId == ViewIds.vp) {
            onColorSelected(v);
        } else if (viewId == ViewIds.wp) {
            onColorSelected(v);
        } else if (viewId == ViewIds.Dp) {
            onExtraClick(v);
        } else if (viewId == ViewIds.zp) {
            onSettingsClick(v);
        } else if (viewId == ViewIds.E0) {
            onInfoClick(v);
        } else if (viewId == ViewIds.U2) {
            hideHint();
        }
    }

    /**
     * Dismisses the popup, drops every pending message and posted runnable, removes the observers,
     * and releases the presenter before leaving drawing mode; later presenter calls such as
     * loadActiveTools need it again.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (sizePopup != null) {
            sizePopup.dismiss();
            sizePopup = null;
        }
        handler.removeCallbacksAndMessages(null);
        observable.deleteObservers();
        if (presenter != null) {
            presenter.detachView();
            presenter.cleanup();
            presenter = null;
        }

        ApplicationDelegate.getInstance().setDrawingMode(false);
    }

    /**
     * Enters drawing mode with a clean dirty flag; from now on the callback receives visibility
     * changes.
     */
    public void enableEditing() {
        ApplicationDelegate.getInstance().setDrawingMode(true);
        isDrawing = true;
        isModeOn = false;
    }

    /**
     * Looks up every child once, binds listeners and sets the starting visibilities: the optional
     * panels hidden, the main panel shown when allowed. The layout must contain the toggle image,
     * which is used without a null check, and a redo button whenever it contains an undo button.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        toolsContainerView = super.findViewById(ViewIds.f);
        stylePanel = super.findViewById(ViewIds.g);
        bottomPanel = super.findViewById(ViewIds.h);
        if (bottomPanel != null) {
            bottomPanel.setVisibility(View.GONE);
        }
        hintView = super.findViewById(ViewIds.i);
        if (hintView != null) {
            hintView.setVisibility(View.GONE);
        }
        hintContainer = super.findViewById(ViewIds.j);
        if (hintContainer != null) {
            hintContainer.setVisibility(View.GONE);
        }

        extraToolsLayout = super.findViewById(ViewIds.xl);
        bindToolButtons();

        toolImageButton3 = super.findViewById(ViewIds.V2);
        if (toolImageButton3 != null) {
            toolImageButton3.setOnClickListener(this);
        }

        bottomBar = super.findViewById(ViewIds.Cp);
        if (bottomBar != null) {
            bottomBar.setVisibility(View.GONE);
        }

        mainPanel = super.findViewById(ViewIds.yp);
        if (mainPanel != null && canShowOptions()) {
            mainPanel.setVisibility(View.VISIBLE);
        }

        toggleImage = super.findViewById(ViewIds.lp);
        toggleImage.setVisibility(View.VISIBLE);
        toggleImage.setOnClickListener(this);
        checkBox = super.findViewById(ViewIds.xp);
        if (checkBox != null) {
            toolKeys.put(ViewIds.xp, ElementType2.LaserPointer);
            checkBox.setOnCheckedChangeListener(this);
        }

        showToolsButton = super.findViewById(ViewIds.np);
        if (showToolsButton != null) {
            showToolsButton.setOnClickListener(this);
        }

        showHiddenButton = super.findViewById(ViewIds.mp);
        if (showHiddenButton != null) {
            showHiddenButton.setOnClickListener(this);
        }

        toolsLayout = super.findViewById(ViewIds.x0);

        scrollPanel = super.findViewById(ViewIds.y0);
        if (scrollPanel != null) {
            scrollPanel.setVisibility(View.GONE);
        }

        shapeGroup = super.findViewById(ViewIds.r6);
        if (shapeGroup != null) {
            shapeGroup.setVisibility(View.GONE);
        }

        userPointerButton = super.findViewById(ViewIds.C0);
        // The key is recorded even when the button is absent, so setShapeDrawTool can still
        // resolve the type to this id.
        toolKeys.put(ViewIds.C0, ElementType2.UserPointer);
        if(userPointerButton != null) {
            userPointerButton.addOnCheckedChangeListener(toolClickListener);
        }

        pointsButton = super.findViewById(ViewIds.z0);
        toolKeys.put(ViewIds.z0, ElementType2.Points);
        if(pointsButton != null) {
            pointsButton.addOnCheckedChangeListener(toolClickListener);
        }

        highlightButton = super.findViewById(ViewIds.B0);
        toolKeys.put(ViewIds.B0, ElementType2.Highlight);
        if(highlightButton != null) {
            highlightButton.addOnCheckedChangeListener(toolClickListener);
        }

        audioButton = super.findViewById(ViewIds.w0);
        toolKeys.put(ViewIds.w0, ElementType2.AudioBubble);
        if(audioButton != null) {
            audioButton.addOnCheckedChangeListener(toolClickListener);
        }

        imageButton = super.findViewById(ViewIds.G0);
        toolKeys.put(ViewIds.G0, ElementType2.Image);
        if(imageButton != null) {
            imageButton.addOnCheckedChangeListener(toolClickListener);
        }

        arrowButton = super.findViewById(ViewIds.v0);
        toolKeys.put(ViewIds.v0, ElementType2.ArrowLine);
        if(arrowButton != null) {
            arrowButton.addOnCheckedChangeListener(toolClickListener);
        }

        selectButton = super.findViewById(ViewIds.I0);
        toolKeys.put(ViewIds.I0, ElementType2.Select);
        if(selectButton != null) {
            selectButton.addOnCheckedChangeListener(toolClickListener);
        }

        eraserButton = super.findViewById(ViewIds.A0);
        toolKeys.put(ViewIds.A0, ElementType2.Eraser);
        if(eraserButton != null) {
            eraserButton.addOnCheckedChangeListener(toolClickListener);
        }

        textButton = super.findViewById(ViewIds.J0);
        toolKeys.put(ViewIds.J0, ElementType2.Text);
        if(textButton != null) {
            textButton.addOnCheckedChangeListener(toolClickListener);
        }

        lineButton = super.findViewById(ViewIds.D0);
        toolKeys.put(ViewIds.D0, ElementType2.Line);
        if(lineButton != null) {
            lineButton.addOnCheckedChangeListener(toolClickListener);
        }

        ellipseButton = super.findViewById(ViewIds.F0);
        toolKeys.put(ViewIds.F0, ElementType2.Ellipse);
        if(ellipseButton != null) {
            ellipseButton.addOnCheckedChangeListener(toolClickListener);
        }

        rectButton = super.findViewById(ViewIds.H0);
        toolKeys.put(ViewIds.H0, ElementType2.Rect);
        if(rectButton != null) {
            rectButton.addOnCheckedChangeListener(toolClickListener);
        }

        moreButton = super.findViewById(ViewIds.E0);
        if (moreButton != null) {
            moreButton.setOnClickListener(this);
            moreButton.setVisibility(moreEnabled ? View.VISIBLE : View.GONE);
        }

        currentToolButton = super.findViewById(ViewIds.Bp);
        if (currentToolButton != null) {
            currentToolButton.setVisibility(View.GONE);
            currentToolButton.setOnClickListener(this);
        }

        colorPreview = super.findViewById(ViewIds.Ap);
        if (colorPreview != null) {
            // The preview starts with the last default color and stays hidden until
            // showToolOptions runs.
            colorPreview.setFilledColor(defaultColors[6]);
            colorPreview.setVisibility(View.GONE);
            colorPreview.setOnClickListener(this);
            observable.addObserver(colorPreview);
        }
        optionsPanel = super.findViewById(ViewIds.AH);
        if (optionsPanel != null) {
            optionsPanel.setVisibility(View.GONE);
        }

        undoButton = super.findViewById(ViewIds.Dp);
        if (undoButton != null) {
            undoButton.setOnClickListener(this);
            undoButton.setEnabled(false);
            redoButton = super.findViewById(ViewIds.zp);
            redoButton.setOnClickListener(this);
            redoButton.setEnabled(false);
        }

        color1Button = super.findViewById(ViewIds.qp);
        if (color1Button != null) {
            color1Button.setOnClickListener(this);
            color1Button.setFilledColor(defaultColors[0]);
            observable.addObserver(color1Button);
        }

        highlightColorButton = super.findViewById(ViewIds.rp);
        if (highlightColorButton != null) {
            highlightColorButton.setOnClickListener(this);
            highlightColorButton.setFilledColor(defaultColors[1]);
            observable.addObserver(highlightColorButton);
        }

        color3Button = super.findViewById(ViewIds.sp);
        if (color3Button != null) {
            color3Button.setOnClickListener(this);
            color3Button.setFilledColor(defaultColors[2]);
            observable.addObserver(color3Button);
        }

        color4Button = super.findViewById(ViewIds.tp);
        if (color4Button != null) {
            color4Button.setOnClickListener(this);
            color4Button.setFilledColor(defaultColors[3]);
            observable.addObserver(color4Button);
        }

        color5Button = super.findViewById(ViewIds.up);
        if (color5Button != null) {
            color5Button.setOnClickListener(this);
            color5Button.setFilledColor(defaultColors[4]);
            observable.addObserver(color5Button);
        }

        color6Button = super.findViewById(ViewIds.vp);
        if (color6Button != null) {
            color6Button.setOnClickListener(this);
            color6Button.setFilledColor(defaultColors[5]);
            observable.addObserver(color6Button);
        }

        color7Button = super.findViewById(ViewIds.wp);
        if (color7Button != null) {
            color7Button.setOnClickListener(this);
            color7Button.setFilledColor(defaultColors[6]);
            observable.addObserver(color7Button);
        }

        hintText = super.findViewById(ViewIds.kH);
        titleView = super.findViewById(ViewIds.U2);
        if (titleView != null) {
            titleView.setOnClickListener(this);
        }

        toolbar = super.findViewById(ViewIds.Ry);

        // After 2000 ms message 1 runs dismissPending, which toggles the panels unless refresh,
        // onHidden or onMenuClick removed it first.
        if (isAutoHint() && !fullScreen) {
            handler.sendEmptyMessageDelayed(1, 2000);
        }

        if (presenter != null) {
            // Attached last, so any tools the presenter pushes find every view already bound.
            presenter.attachView(this);
        }
    }

    /**
     * Id 0 keeps the current selection and may reselect the initial tool before opening the list.
     */
    protected void selectDefaultTool() {
        selectTool(0, true);
    }

    @Override
    public void setActiveTools(List<ToolItem> tools) {
        applyTools(filterTools(tools));
    }

    public void setCallback(VisibilityListener callback) {
        this.callback = callback;
    }

    public void setDefaultArrowColor(int defaultArrowColor) {
        this.defaultArrowColor = defaultArrowColor;
    }

    public void setDefaultArrowSize(int defaultArrowSize) {
        this.defaultArrowSize = defaultArrowSize;
    }

    public void setDefaultHighlightColor(int defaultHighlightColor) {
        this.defaultHighlightColor = defaultHighlightColor;
    }

    public void setDefaultHighlightSize(int defaultHighlightSize) {
        this.defaultHighlightSize = defaultHighlightSize;
    }

    public void setDefaultPenColor(int defaultPenColor) {
        this.defaultPenColor = defaultPenColor;
    }

    public void setDefaultPenSize(int defaultPenSize) {
        this.defaultPenSize = defaultPenSize;
    }

    public void setOnActionPanelEventListener(AnnotationToolbarCallbacks listener) {
        this.listener = listener;
    }

    public void setRedoEnabled(boolean canRedo) {
        if (this.redoButton != null) {
            redoButton.setEnabled(canRedo);
        }
    }

    /**
     * Picks the first key whose type equals shapeType and selects it without calling the
     * listener's setMode; an unknown type does nothing.
     */
    public void setShapeDrawTool(ElementType2 shapeType) {
        int index = toolKeys.indexOfValue(shapeType);
        if (index != -1) {
            int toolKey = toolKeys.keyAt(index);
            selectTool(toolKey, false);
        }
    }

    public void setUndoEnabled(boolean canUndo) {
        if (this.undoButton != null) {
            undoButton.setEnabled(canUndo);
        }
    }

    public void setViewOnly(boolean viewOnly) {
        this.viewOnly = viewOnly;
    }

    /**
     * Subclasses return false to skip the delayed auto-dismiss scheduled after inflation.
     */
    protected boolean isAutoHint() {
        return true;
    }

    public void hidePanel() {
        if (bottomPanel != null) {
            bottomPanel.setVisibility(View.GONE);
        }
    }

    /** The toolbar shows no progress of its own. */
    @Override
    public void showProgress() {
    }

    @Override
    public void hideProgress() {
    }

    /**
     * Short toast on the view's context.
     */
    @Override
    public void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Broadcasts stroke sizes to the swatches and the preview.
     */
    private static class SizeObservable extends Observable {

        public SizeObservable() {
            super();
        }

        public void notifyStrokeSize(int strokeSize) {
            // Observable notifies only when its changed flag is set, and clears the flag after
            // notifying, so each call needs it set again.
            super.setChanged();
            super.notifyObservers(Integer.valueOf(strokeSize));
        }

    }
}
