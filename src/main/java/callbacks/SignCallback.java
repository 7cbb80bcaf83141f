package callbacks;

import android.view.View;

import com.belrazo.binder.ui.pageview.PageViewFragment;

import listeners.Callback;

/**
 * Handed to the host's WillSubmitESignListener: when the host answers with the signature, the
 * submission resumes in the page view as already handled, with the same view and selfSign flag.
 */
public class SignCallback implements Callback<String> {
    private final PageViewFragment fragment;
    private final View view;
    private final boolean selfSign;

    public SignCallback(PageViewFragment fragment, View view, boolean selfSign) {
        this.fragment = fragment;
        this.view = view;
        this.selfSign = selfSign;
    }

    @Override
    public void onAction(View v, String signature) {
        fragment.onSignConfirmAction(view, true, selfSign, signature);
    }
}
