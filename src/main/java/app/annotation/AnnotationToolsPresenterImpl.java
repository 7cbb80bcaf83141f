/*
 * Loads tools from a preferences-backed repository into the attached view and saves selections
 * back. initialize must run before attachView, because attachView reads from the repository right
 * away.
 */
package app.annotation;

import android.content.Context;

import java.util.List;

/**
 * AnnotationToolsPresenterImpl is the Implementation of AnnotationToolsPresenter
 */
public class AnnotationToolsPresenterImpl implements AnnotationToolsPresenter {
    private AnnotationToolsView view;
    private ToolsRepository repository;

    @Override
    public void attachView(AnnotationToolsView tempView) {
        view = tempView;
        // The stored tools are pushed as soon as the view attaches, so the list fills without a
        // separate load call.
        List<ToolItem> items = repository.loadTools();
        view.setListItems(items);
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void cleanup() {

    }

    @Override
    public void initialize(Context context) {
        repository = new ToolsPreferenceRepository();
        repository.attach(context);
    }

    @Override
    public void saveTools(List<ToolItem> tools) {
        // Without initialize there is no repository, and nothing is saved.
        if (repository != null) {
            repository.saveTools(tools);
        }
    }
}
