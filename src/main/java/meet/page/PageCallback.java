/*
 * Receives the page, annotation, drawing, undo/redo, zoom and dismiss events that
 * SharingPageFragment forwards after null-checking its listener. getCurrentPage is the one query,
 * read through getListenerPage.
 */
package meet.page;

import android.graphics.RectF;

import com.belrazo.binder.model.entity.Page;

import annotation.ElementType2;

public interface PageCallback {
    void onPageSelected(Page page);

    void onPageSwitched(String pageUUID);

    void onBubbleTagAdded(Object bubbleTag);

    void onBubbleTagUpdated(Object bubbleTag);

    void onAnnotationUpdated(String action, long when, long by_remote_user);

    void onAnnotationAction(String action, int userid, long time);

    /**
     * SharingPageFragment passes only the rect, type and firstMove flag of its wider onDrawRect.
     */
    void onDrawRect(RectF rect, ElementType2 drawType, boolean firstMove);

    void onPageRefresh();

    void onUndoEnabledChanged(boolean enabled);

    void onRedoEnabledChanged(boolean enabled);

    void onClearRequested();

    Page getCurrentPage();

    void onDismiss();

    void onZoomChanged(boolean isZoom, RectF rect);
}
