/*
 * Presenter contract bound to a BinderItemView, adding no methods of its own.
 */
package com.belrazo.mepsdk.clientgroup;

import app.ui.Presenter;

public interface BinderItemPresenter extends Presenter<BinderItemView, Void> {

}
