package app.annotation;

import app.ui.Presenter;

import android.content.Context;

import java.util.List;

/**
 * AnnotationToolsPresenter manages the annotation tools list's selection logic.
 */
public interface AnnotationToolsPresenter extends Presenter<AnnotationToolsView, Context> {
    /**
     * Persists the given tools; the fragment passes only enabled ones.
     */
    void saveTools(List<ToolItem> tools);
}
