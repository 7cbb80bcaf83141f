package app.annotation;

import app.ui.BaseView;

import java.util.List;

/**
 * AnnotationToolsView is used to set annotation tools list items.
 */
public interface AnnotationToolsView extends BaseView {
    /**
     * Called by the presenter right after attachView with the loaded tools.
     */
    void setListItems(List<ToolItem> items);
}
