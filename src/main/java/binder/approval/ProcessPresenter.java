/*
 * Contract for the presenter showing bulk-processing progress, with cancel and refresh actions.
 */
package binder.approval;

import app.ui.Presenter;

public interface ProcessPresenter extends Presenter<ProcessView, Void> {
    public void cancelProcess();

    /**
     * Update progress indicator
     */
    public void refreshProcessing();
}
