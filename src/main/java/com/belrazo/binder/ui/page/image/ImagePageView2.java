/*
 * Declares what an image page screen supports: progress, the image with its rotation, GIF,
 * original and MIME details, a blank page or errors, comments by position, and keeping its
 * annotation elements in step as they are loaded, created, updated, deleted or signed.
 */
package com.belrazo.binder.ui.page.image;

import com.belrazo.binder.model.entity.Element2;
import com.belrazo.binder.model.entity.Position;

import java.util.List;

/**
 * The image page's view as PageImagePresenter drives it.
 */
public interface ImagePageView2 {
    boolean canEdit();

    void showProgress();

    void hideProgress();

    void showImage(String path, int rotation, boolean isGif, boolean isOriginal, String mimeType);

    void showBlankPage();

    void setDownloadPromptVisible(boolean visible);

    void showError();

    void showEditNotAllowed();

    void showComments(List<Position> comments);

    void onElementsLoaded(List<Element2> elements);

    void onElementsCreated(List<Element2> elements);

    void onElementsUpdated(List<Element2> elements);

    void onElementsDeleted(List<Element2> elements);

    void onElementSigned(String elementId);

    void refreshElement(Element2 element);

    void replaceElementId(String oldId, String newId);
}
