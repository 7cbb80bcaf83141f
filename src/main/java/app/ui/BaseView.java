package app.ui;

/**
 * What every screen offers its presenter: a busy indicator and a short message. The presenters
 * call the indicator under several names (showLoading, showBusyIndicator); they are the same
 * indicator.
 */
public interface BaseView {

    void showProgress();

    void hideProgress();

    void showToast(String message);

    default void showLoading() {
        showProgress();
    }

    default void hideLoading() {
        hideProgress();
    }

    default void showBusyIndicator() {
        showLoading();
    }

    default void hideBusyIndicator() {
        hideLoading();
    }
}
