package com.belrazo.binder.model.interactor;

/**
 * A binder's files and folders: BinderFileFolderInteractor under the name its callers use.
 */
public class BinderFileFolderInteractorImpl extends BinderFileFolderInteractor {
}
