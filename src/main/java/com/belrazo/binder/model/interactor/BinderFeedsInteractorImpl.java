package com.belrazo.binder.model.interactor;

/**
 * A binder's feeds: BinderFeedsInteractor under the name its callers use.
 */
public class BinderFeedsInteractorImpl extends BinderFeedsInteractor {
}
