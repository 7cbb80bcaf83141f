package com.belrazo.meetsdk.screenshare;

/*
 * Stand-in for the meeting engine's annotation layer over a shared screen (the native overlay that
 * drew and sent strokes over the presenter's screen, which cannot be had here). It keeps the
 * annotator's state: started or not, the tool, colour and stroke width in use, and counts the undo
 * and redo steps asked for. No stroke is drawn or sent.
 */

import app.talvavia.AnnotationTool;

public class ScreenShareAnnotator {
    private boolean started;
    private AnnotationTool.ToolType tool = AnnotationTool.ToolType.None;
    private int color;
    private int strokeWidth;
    private int undoCount;
    private int redoCount;

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
        tool = AnnotationTool.ToolType.None;
    }

    public boolean isStarted() {
        return started;
    }

    public void setTool(AnnotationTool.ToolType tool) {
        this.tool = tool != null ? tool : AnnotationTool.ToolType.None;
    }

    public AnnotationTool.ToolType getTool() {
        return tool;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public void undo() {
        if (started) {
            undoCount++;
        }
    }

    public void redo() {
        if (started && redoCount < undoCount) {
            redoCount++;
        }
    }
}
