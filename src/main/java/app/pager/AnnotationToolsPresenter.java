/*
 * Presenter contract, initialized with an Android Context, that exposes the current annotation
 * tool list.
 */
package app.pager;

import app.annotation.ToolItem;
import app.ui.Presenter;

import android.content.Context;

import java.util.List;

public interface AnnotationToolsPresenter extends Presenter<AnnotationToolsView, Context> {
    List<ToolItem> getTools();
}
