package com.belrazo.binder.ui.page;

import com.belrazo.binder.model.entity.ObjectRef;

/**
 * PageFragment calls attach in onViewCreated, detach in onDestroyView and destroy in onDestroy.
 */
public interface PagePresenter {
    /**
     * Set the entity for PagePresenter
     *
     * @param entity the entity which for PagePresenter to load data
     */
    void setEntity(ObjectRef entity);

    /**
     * Attach the listener that receives the page items.
     *
     * @param pageDataListener the listener to notify
     */
    void attach(PageDataListener pageDataListener);

    void detach();

    void destroy();
}
