package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * A presenter that a screen F hands its lifecycle to (the host app supplies it, through
 * app.DataListener): it is bound to the view V it drives, then follows F from create to destroy
 * and receives F's activity results.
 */
public interface BasePresenterView<V, F> {

    void bind(V view);

    void create(F fragment, Bundle savedInstanceState);

    void viewCreated(F fragment, View view, Bundle savedInstanceState);

    void start(F fragment);

    void resume(F fragment);

    void pause(F fragment);

    void stop(F fragment);

    void destroy(F fragment);

    void handleActivityResult(F fragment, int requestCode, int resultCode, Intent data);
}
