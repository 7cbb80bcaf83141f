package com.belrazo.binder.model.interactor;

/**
 * The signed-in user's meets: UserMeetsInteractor under the name its callers use.
 */
public class UserMeetsInteractorImpl extends UserMeetsInteractor {
}
