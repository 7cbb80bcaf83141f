/*
 * View callbacks the presenter uses for preview-removal results and menu refreshes.
 */
package app.message;

import app.feed2.FeedView;

public interface MessageDetailView extends FeedView {
    void showDeleteUrlPreviewConfirm();

    void refreshOptionsMenu();

    void onUrlPreviewDeleted();
}
