/*
 * Shows a contact-support screen whose toolbar back arrow closes the hosting activity and whose
 * button opens a mail app addressed to the current group's support email. A click on the button
 * does nothing if the fragment is detached, if the group has no support email, or if no app
 * accepts the mailto intent.
 */
package account;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import app.feed.CoreManager;
import app.resources.LayoutRes;
import app.resources.ViewIds;
import app.ui.BaseFragment2;

import com.belrazo.binder.ui.util.UiUtils;

public class ContactSupportFragment extends BaseFragment2 {

    /**
     * The arguments carry SupportActivity's "tip_off_enabled" extra (true when opened from a
     * conversation's settings).
     */
    public static ContactSupportFragment newInstance(boolean tipOffEnabled) {
        Bundle args = new Bundle();
        args.putBoolean("tip_off_enabled", tipOffEnabled);
        ContactSupportFragment fragment = new ContactSupportFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The last argument is false, so the layout is not added to the container here; the
        // fragment framework adds the returned view itself.
        return inflater.inflate(LayoutRes.fragment_contact_support, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(ViewIds.toolbar);
        // Back finishes the whole activity rather than popping this fragment, so anything else in
        // that activity closes too.
        toolbar.setNavigationOnClickListener(this::onBackClicked);
        view.findViewById(ViewIds.btn_contact_support).setOnClickListener(this::onContactSupportClicked);
    }

    private void onBackClicked(View v) {
        // getActivity returns null once the fragment is detached, so a late click is ignored.
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    private void onContactSupportClicked(View v) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The address is read at click time from the current user's group, so it follows any group
        // change made after the view was built.
        String email = CoreManager.getInstance().getUserManager().getGroup().getSupportEmail();
        if (TextUtils.isEmpty(email)) {
            return;
        }
        // ACTION_SENDTO with a mailto URI asks only apps that handle sending to an address, with
        // the support email as the recipient.
        Intent it = new Intent(Intent.ACTION_SENDTO);
        Uri uri = Uri.parse("mailto:" + email);
        it.setData(uri);
        // startActivity runs only when UiUtils.canResolveIntent accepts the intent, so without a
        // matching app the click has no effect.
        if (UiUtils.canResolveIntent(activity, it)) {
            startActivity(it);
        }
    }
}
