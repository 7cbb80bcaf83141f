/*
 * Receives ChatPresenter's results: a BoardItem for plain transactions, or a UserBinderTransaction
 * as is.
 */
package app.chat;

import app.ui.BaseView;

import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.binder.model.entity.UserBinderTransaction;

public interface ChatView extends BaseView {

    void onTransactionLoaded(BoardItem item);

    void onUserTransactionLoaded(UserBinderTransaction transaction);

}
