package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderEntity;

/**
 * One binder: BinderInteractor2 under the name its callers use.
 */
public class BinderInteractorImpl extends BinderInteractor2 {

    public BinderInteractorImpl() {
        super();
    }

    public BinderInteractorImpl(BinderEntity entity) {
        super(entity);
    }
}
