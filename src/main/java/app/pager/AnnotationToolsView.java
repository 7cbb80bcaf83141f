/*
 * View side of the annotation tools presenter; receives the tools to show as active.
 */
package app.pager;

import app.annotation.ToolItem;
import app.ui.BaseView;

import java.util.List;

public interface AnnotationToolsView extends BaseView {
    void setActiveTools(List<ToolItem> tools);
}
