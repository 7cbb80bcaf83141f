/*
 * Declares the presenter side of the image page: it takes a context and a page, binds to one
 * ImagePageView2 through attachView and detachView, and ends with destroy. Element creation,
 * updating and deletion, and resource path lookups, report their outcome later through a Callback
 * instead of returning it.
 */
package com.belrazo.binder.ui.page.image;

import android.content.Context;

import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.interactor.Callback;

import java.util.List;

/**
 * The image page's presenter as its view calls it: page loading, and creating, updating and
 * deleting the page's annotation elements.
 */
public interface PageImageContract {
    void setContext(Context context);

    void setPage(Page page);

    void attachView(ImagePageView2 view);

    void detachView();

    void destroy();

    void loadImage();

    void downloadOriginalImage(boolean showProgressDialog);

    /**
     * Answers at once as a boolean, unlike the element operations below, which answer through
     * their Callback.
     */
    boolean isElementEditable(String elementId);

    void createElement2(String elementId, String binderSvgContent, int elementType,
                        List<String> names, List<String> paths, Callback<Void> callback);

    void updateElement2(String elementId, String binderSvgContent, int elementType,
                        List<String> names, List<String> paths, Callback<Void> callback);

    void deleteElement2(String elementId, int elementType, Callback<Void> callback);

    /**
     * The resolved path arrives through the Callback's String rather than as a return value.
     */
    void fetchResourcePath2(String id, String resourceId, Callback<String> callback);
}
