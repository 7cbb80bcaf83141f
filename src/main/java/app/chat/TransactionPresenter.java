/*
 * Fixes the presenter contract to TransactionView with Void as its second type argument.
 */
package app.chat;

import app.ui.Presenter;

public interface TransactionPresenter extends Presenter<TransactionView, Void> {
}
