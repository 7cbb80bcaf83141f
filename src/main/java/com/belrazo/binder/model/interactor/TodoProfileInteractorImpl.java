package com.belrazo.binder.model.interactor;

/**
 * One todo: TodoProfileInteractor under the name its callers use.
 */
public class TodoProfileInteractorImpl extends TodoProfileInteractor {
}
