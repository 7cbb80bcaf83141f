package com.belrazo.binder.model.interactor;

/**
 * A binder's transactions: BinderTransactionInteractor2 under the name its callers use.
 */
public class BinderTransactionInteractorImpl extends BinderTransactionInteractor2 {
}
