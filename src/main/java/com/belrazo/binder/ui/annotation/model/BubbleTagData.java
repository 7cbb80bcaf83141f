package com.belrazo.binder.ui.annotation.model;

/**
 * A text or audio bubble tag on a page: its text style, the recorded audio and its state. Tags
 * built from a placed element carry the element's id; an id ending in ".recording" or ".editing"
 * names a tag in that state, any other id a settled tag.
 */
public class BubbleTagData {
    public final boolean fromElement;
    public String elementId;
    public String tagId;
    public boolean isRecording;
    public boolean isEditing;

    public String text;
    public Integer fillColor;
    public Integer strokeColor;
    public float strokeWidth;
    public boolean isBold;
    public boolean isItalic;
    public String fontFamily;
    public float fontSize;
    public String textAlign;
    public String audioPath;

    public BubbleTagData(boolean fromElement) {
        this.fromElement = fromElement;
    }

    /** Splits elementId into the tag id and its state. */
    public void parseElementId() {
        tagId = elementId;
        isRecording = false;
        isEditing = false;
        if (elementId == null) {
            return;
        }
        int dot = elementId.lastIndexOf('.');
        if (dot > 0) {
            String state = elementId.substring(dot + 1);
            if ("recording".equals(state) || "editing".equals(state)) {
                tagId = elementId.substring(0, dot);
                isRecording = "recording".equals(state);
                isEditing = "editing".equals(state);
            }
        }
    }
}
