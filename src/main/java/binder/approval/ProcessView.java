package binder.approval;

import app.ui.BaseView;

/**
 * Receives progress counts; the presenter sends all zeros once everything is settled.
 */
public interface ProcessView extends BaseView {
    /**
     * Called when progress state update
     *
     * @param pending   pending items to process
     * @param processed processed items
     * @param failed    failed items
     */
    public void showProcessingInfo(int pending, int processed, int failed);
}
