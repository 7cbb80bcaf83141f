package com.belrazo.binder.model.interactor;

/**
 * The signed-in user's binders: UserBindersInteractorImpl under the name its callers use.
 */
public class UserBinderInteractorImpl extends UserBindersInteractorImpl {
}
