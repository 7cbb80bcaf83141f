/*
 * Declares an annotation tool on top of the SDK annotator. It holds a current tool type, color and
 * stroke width, locked and enabled state, and undo and redo availability. Actions such as clear,
 * save, reset and finish reach an AnnotationToolListener.
 */
package app.talvavia;

import com.belrazo.binder.ui.annotation.model.BubbleTagData;

public interface AnnotationTool extends com.belrazo.meetsdk.MeetAnnotator {
    /**
     * Of the 21 tool types, only the nine also named in fromSdkTool exist on the SDK side.
     */
    enum ToolType {
        None,
        Handwriting,
        Highlight,
        Arrow,
        Line,
        RoundRect,
        Ellipse,
        Eraser,
        LaserPointer,
        Select,
        Write,
        FilledRect,
        FilledEllipse,
        Text,
        Image,
        Signature,
        VoiceTag,
        TextTag,
        AudioBubble,
        Cut,
        UserPointer;

        /**
         * Maps each SDK tool to the type of the same name; any other SDK value becomes None, so
         * the mapping never returns a type outside those nine. A null argument throws on the
         * switch.
         */
        static ToolType fromSdkTool(com.belrazo.meetsdk.AnnotationComponent.Tool t) {
            switch (t) {
                case None:
                    return None;
                case Handwriting:
                    return Handwriting;
                case Highlight:
                    return Highlight;
                case Arrow:
                    return Arrow;
                case Line:
                    return Line;
                case RoundRect:
                    return RoundRect;
                case Eraser:
                    return Eraser;
                case LaserPointer:
                    return LaserPointer;
                case Ellipse:
                    return Ellipse;
                default:
                    return None;
            }
        }
    }

    interface AnnotationToolListener {
        void onToolChanged(AnnotationTool tool, ToolType type);

        void onToolStateChanged(AnnotationTool tool);

        void onBubbleTag(BubbleTagData tagData);

        void onTextChanged(String text);

        void onClear();

        void onSave();

        void onReset();

        void onFinish();

        /**
         * The selection is passed as a raw int array.
         */
        void onSelectionChanged(int[] selection);
    }

    void setTool(ToolType t);

    ToolType getTool();

    int getColor();

    int getStrokeWidth();

    void clear();

    void onBubbleTag(BubbleTagData tagData);

    void finish();

    void reset();

    void save();

    void onSelectionChanged(int[] selection);

    void setLocked(boolean locked);

    void setEnabled(boolean enabled);

    void setUndoEnabled(boolean enabled);

    void setRedoEnabled(boolean enabled);

    boolean isUndoEnabled();

    boolean isRedoEnabled();

    void setListener(AnnotationToolListener l);

    void onTextChanged(String text);

    void release();
}
