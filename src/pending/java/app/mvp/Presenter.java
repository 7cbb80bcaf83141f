package app.mvp;

/**
 * Binds PresenterView with a Void result, so onSuccess carries no data.
 */
public interface Presenter extends app.ui.Presenter<PresenterView, Void> {

}
