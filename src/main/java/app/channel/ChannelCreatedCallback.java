/*
 * Finishes a confirmed relation: on success it sends the stored welcome message to the returned
 * id, then has the presenter fetch and open that binder. On error it hands the error to any
 * attached view.
 */
package app.channel;

import com.belrazo.binder.model.interactor.Callback;

class ChannelCreatedCallback implements Callback<String> {
    final ChannelPresenter presenter;
    final String message;

    ChannelCreatedCallback(ChannelPresenter presenter, String message) {
        this.presenter = presenter;
        this.message = message;
    }


    @Override
    public void onError3(int errorCode, String message) {
        if(presenter.view != null) {
            presenter.view.onError(errorCode, message);
        }
    }

    @Override
    public void onSuccess(String userRelationId) {
        ChannelPresenter.sendWelcomeMessage(userRelationId, message);
        presenter.fetchUserBinder(userRelationId);
    }
}
