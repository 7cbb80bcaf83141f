/*
 * Keeps annotation tool state in plain fields and forwards each change to up to two listeners: the
 * app's AnnotationToolListener and the SDK's AnnotationComponent.Listener. Tool, color and stroke
 * width changes go through notifyToolChanged, which tells both listeners. Locked and enabled
 * changes also reach both, while undo and redo state and the actions (clear, save, reset, finish,
 * bubble tags, text and selection) reach only the app listener. release() drops both listeners,
 * after which every call just updates fields.
 */
package app.talvavia;

import com.belrazo.binder.ui.annotation.model.BubbleTagData;

public class AnnotationToolPresenter implements AnnotationTool {
    /**
     * Starts as None; color, stroke width and flags start at 0 and false.
     */
    private AnnotationTool.ToolType tool = AnnotationTool.ToolType.None;
    private AnnotationTool.AnnotationToolListener listener;
    private com.belrazo.meetsdk.AnnotationComponent.Listener sdkListener;
    private int color;
    private int strokeWidth;
    private boolean enabled;
    private boolean locked;
    private boolean undoEnabled;
    private boolean redoEnabled;

    /**
     * Only the nine listed types have an SDK counterpart. Every other type is reported to the SDK
     * listener as None.
     */
    private com.belrazo.meetsdk.AnnotationComponent.Tool toSdkTool(AnnotationTool.ToolType aToolType) {
        switch (aToolType) {
            case None:
                return com.belrazo.meetsdk.AnnotationComponent.Tool.None;
            case Handwriting:
                return com.belrazo.meetsdk.AnnotationComponent.Tool.Handwriting;
            case Highlight:
                return com.belrazo.meetsdk.AnnotationComponent.Tool.Highlight;
            case Arrow:
                return com.belrazo.meetsdk.AnnotationComponent.Tool.Arrow;
            case Line:
                return com.belrazo.meetsdk.AnnotationComponent.Tool.Line;
            case RoundRect:
                return com.belrazo.meetsdk.AnnotationComponent.Tool.RoundRect;
            case Eraser:
                return com.belrazo.meetsdk.AnnotationComponent.Tool.Eraser;
            case LaserPointer:
                return com.belrazo.meetsdk.AnnotationComponent.Tool.LaserPointer;
            case Ellipse:
                return com.belrazo.meetsdk.AnnotationComponent.Tool.Ellipse;
            default:
                return com.belrazo.meetsdk.AnnotationComponent.Tool.None;
        }
    }

    /**
     * Each listener is copied to a local before the check, so the null test and the call use the
     * same reference.
     */
    private void notifyToolChanged() {
        AnnotationTool.AnnotationToolListener l = listener;
        if (l != null) {
            l.onToolChanged(this, tool);
        }

        com.belrazo.meetsdk.AnnotationComponent.Listener sdkListener = this.sdkListener;
        if (sdkListener != null) {
            // The SDK gets the mapped tool, so an app-only type arrives there as None; for
            // example, Text reaches the app listener as Text and the SDK as None.
            sdkListener.onToolChanged(this, toSdkTool(tool));
        }
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public void release() {
        // Fields keep their values; only notifications stop.
        listener = null;
        sdkListener = null;
    }

    @Override
    public void onSelectionChanged(int[] selection) {
        AnnotationTool.AnnotationToolListener l = listener;
        if (l != null) {
            l.onSelectionChanged(selection);
        }
    }

    @Override
    public void clear() {
        AnnotationTool.AnnotationToolListener l = listener;
        if (l != null) {
            l.onClear();
        }
    }

    @Override
    public void onTextChanged(String text) {
        AnnotationTool.AnnotationToolListener l = listener;
        if (l != null) {
            l.onTextChanged(text);
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void finish() {
        AnnotationTool.AnnotationToolListener l = listener;
        if (l != null) {
            l.onFinish();
        }
    }

    @Override
    public AnnotationTool.ToolType getTool() {
        return tool;
    }

    @Override
    public void reset() {
        AnnotationTool.AnnotationToolListener l = listener;
        if (l != null) {
            l.onReset();
        }
    }

    @Override
    public void setSdkListener(com.belrazo.meetsdk.AnnotationComponent.Listener sdkListener) {
        this.sdkListener = sdkListener;
    }

    @Override
    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        notifyToolChanged();
    }

    @Override
    public int getStrokeWidth() {
        return strokeWidth;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public void setColor(int color) {
        // As with stroke width, a color change is announced as a tool change carrying the current
        // tool.
        this.color = color;
        notifyToolChanged();
    }

    @Override
    public void onBubbleTag(BubbleTagData tagData) {
        AnnotationTool.AnnotationToolListener l = listener;
        if (l != null) {
            l.onBubbleTag(tagData);
        }
    }

    @Override
    public void save() {
        AnnotationTool.AnnotationToolListener l = listener;
        if (l != null) {
            l.onSave();
        }
    }

    @Override
    public void setListener(AnnotationTool.AnnotationToolListener l) {
        this.listener = l;
    }

    @Override
    public void setLocked(boolean locked) {
        // The SDK listener is told first, then the app listener gets a general state change and
        // re-reads isLocked.
        this.locked = locked;

        com.belrazo.meetsdk.AnnotationComponent.Listener sdkListener = this.sdkListener;
        if (sdkListener != null) {
            sdkListener.onLockedChanged(this, locked);
        }

        AnnotationTool.AnnotationToolListener l = listener;
        if (l != null) {
            l.onToolStateChanged(this);
        }
    }

    /** Undo and redo availability reach the app listener through onToolStateChanged. */
    @Override
    public void setUndoEnabled(boolean enabled) {
        this.undoEnabled = enabled;
        AnnotationTool.AnnotationToolListener l = listener;
        if (l != null) {
            l.onToolStateChanged(this);
        }
    }

    @Override
    public void setRedoEnabled(boolean enabled) {
        this.redoEnabled = enabled;
        AnnotationTool.AnnotationToolListener l = listener;
        if (l != null) {
            l.onToolStateChanged(this);
        }
    }

    @Override
    public boolean isUndoEnabled() {
        return undoEnabled;
    }

    @Override
    public boolean isRedoEnabled() {
        return redoEnabled;
    }

    @Override
    public void setSdkTool(com.belrazo.meetsdk.AnnotationComponent.Tool sdkTool) {
        // Goes through fromSdkTool and setTool, so the SDK listener is told back the tool it just
        // set.
        setTool(AnnotationTool.ToolType.fromSdkTool(sdkTool));
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;

        com.belrazo.meetsdk.AnnotationComponent.Listener sdkListener = this.sdkListener;
        if (sdkListener != null) {
            sdkListener.onEnabledChanged(this, enabled);
        }

        AnnotationTool.AnnotationToolListener l = listener;
        if (l != null) {
            l.onToolStateChanged(this);
        }
    }

    @Override
    public void setMode(com.belrazo.meetsdk.MeetAnnotator.AnnotatorMode mode) {
        // Only LaserPointer mode picks a tool; every other mode selects None.
        setTool(mode == com.belrazo.meetsdk.MeetAnnotator.AnnotatorMode.LaserPointer ? ToolType.LaserPointer : ToolType.None);
    }

    @Override
    public void setTool(ToolType tool) {
        this.tool = tool;
        notifyToolChanged();
    }
}
