package com.belrazo.meetsdk;

/**
 * The annotator of the meeting's presented file: its annotation tools, and the mode it runs in
 * (drawing off, or the laser pointer shown to everyone).
 */
public interface MeetAnnotator extends AnnotationComponent {
    enum AnnotatorMode {
        None,
        LaserPointer
    }

    void setMode(AnnotatorMode mode);
}
