package com.belrazo.binder.ui.page;

import com.belrazo.binder.model.entity.Page;

/**
 * T is the type accepted by setData. The page is supplied separately through attachPage.
 */
public interface PageComponent<T> {
    /**
     * Attach a page to this component.
     *
     * @param page the page
     */
    void attachPage(Page page);

    /**
     * Set data for this component.
     *
     * @param data to set
     */
    void setData(T data);

    void detach();

    void destroy();
}
