/*
 * Shows the call-in location and number for the current meeting and dials it on confirmation.
 * onCreate loads the last saved selection into the presenter. onViewCreated looks up the views and
 * attaches the presenter, which fills them through the LocationView callbacks. Tapping the
 * location row opens the picker for a result, which is saved and shown. Tapping the number asks
 * for confirmation, and then the presenter builds a dial string and calls back into dialNumber.
 */
package app.share.location;

import app.ApplicationDelegate;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseFragment2;
import util.StringUtils2;
import app.util2.StringUtils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.alerts.Navigator;

public class LocationShareFragment extends BaseFragment2 implements
        LocationView,
        View.OnClickListener{

    private TextView locationView;
    private TextView numberView;
    private TextView formattedNumberView;
    private TextView statusView;
    private TextView titleView;
    private LinearLayout addressContainer;
    private TextView addressView;
    private LocationPresenter presenter;

    private void onNavigationClicked(View v) {
        goBack();
    }

    private void goBack(){
        UiUtils.finishActivity(getActivity());
    }

    @Override
    public void showFormattedNumber(String formattedNumber) {
        // Example: 123456789 becomes "123 456 789 " with a trailing space, and 12345 becomes "123
        // 45". A null or empty id leaves the previous text.
        if (formattedNumberView != null && !StringUtils.isNullOrEmpty(formattedNumber)) {
            // Inserts a space after every group of three characters
            formattedNumberView.setText(formattedNumber.replaceAll("(.{3})", "$1 "));
        }
    }

    @Override
    public void showStatus(String status) {
        // An empty status keeps whatever text is already shown.
        if (statusView != null && !StringUtils2.isEmpty(status)) {
            statusView.setText(status);
        }
    }

    public void confirmShare(View view) {
        if (view == null) {
            return;
        }
        // The clicked view is the number label, so its current text is the number that will be
        // dialed. It is captured now so that later label changes do not affect this confirmation.
        final String number = ((TextView) view).getText().toString();
        if (StringUtils2.isEmpty(number)) {
            return;
        }
        // The confirmation names the app using its label from the package manager.
        CharSequence appName = ApplicationDelegate.getContext()
                .getPackageManager()
                .getApplicationLabel(ApplicationDelegate
                                .getContext()
                                .getApplicationInfo()
                );
        String message = getString(StringRes.share_confirm_message) + "\n"
                + String.format(getString(StringRes.share_confirm_app_format),appName.toString() );
        MXAlertDialog.showConfirm(getActivity(), null, message, StringRes.share_confirm_button, new MXAlertDialog.ConfirmCallback() {
            @Override
            public void onPositiveClick() {
                if (presenter != null) {
                    presenter.shareLocation(number);
                }
            }

            @Override
            public void onNegativeClick() {

            }
        });
    }

    @Override
    public void showLocation(String location, String number) {
        // Each label is updated only when its value is non-empty, so a missing value leaves the
        // earlier text in place.
        if (locationView != null && !StringUtils2.isEmpty(location)) {
            locationView.setText(location);
        }
        if (numberView != null && !StringUtils2.isEmpty(number)) {
            numberView.setText(number);
        }
    }

    @Override
    public void showAddress(String address) {
        // There are no null checks here, so this must only run after onViewCreated has found both
        // views.
        addressContainer.setVisibility(StringUtils.isNullOrEmpty(address)?View.GONE:View.VISIBLE);
        addressView.setText(StringUtils.isNullOrEmpty(address)? "": address);
    }

    @Override
    public void dialNumber(String number) {
        if (!StringUtils.isNullOrEmpty(number)) {
            // ACTION_DIAL opens the dialer with the number filled in, and the user still places
            // the call.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 11 matches the one passed when the picker is started in onClick. Saving the
        // pair means the next onCreate reads it through getLastCallInInfo, so the presenter
        // prefers it when this screen opens again.
        if (resultCode == Activity.RESULT_OK && requestCode == 11) {
            String location = (String) data.getExtras().get("extra_key_location");
            String number = (String) data.getExtras().get("extra_key_number");
            LiveMeetManager.saveLastCallInInfo(getContext(), location, number);
            showLocation(location, number);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.location_row) {
            Bundle bundle = new Bundle();
            // Passing the shown location and number lets the picker check the matching row.
            if (locationView != null) {
                bundle.putString("extra_key_location", locationView.getText().toString());
                bundle.putString("extra_key_number", numberView.getText().toString());
            }
            UiUtils.startFragmentForResult(getActivity(), this, 11, Navigator.getActivityClass(8), ContactPickerFragment.class.getName(),
                    bundle, null);

        } else if (id == ViewIds.number_text) {
            confirmShare(v);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new LocationPresenterImpl();
        // This is loaded before any view exists, and the presenter keeps it until attachView runs
        // in onViewCreated.
        String[] initialSelection = LiveMeetManager.getLastCallInInfo(getContext());
        presenter.initialize(initialSelection);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.fragment_location_share, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            // After detaching, a confirmation that completes late still reaches shareLocation but
            // no longer dials.
            presenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(ViewIds.toolbar);
        toolbar.setNavigationOnClickListener(v->onNavigationClicked(v));
        rootView.findViewById(ViewIds.location_row).setOnClickListener(this);
        locationView = rootView.findViewById(ViewIds.location_text);
        numberView = rootView.findViewById(ViewIds.number_text);
        numberView.setOnClickListener(this);
        formattedNumberView = rootView.findViewById(ViewIds.formatted_number_text);
        statusView = rootView.findViewById(ViewIds.status_text);
        titleView = rootView.findViewById(ViewIds.title_text);
        titleView.setText(ApplicationDelegate.getStringById(StringRes.location_share_title));
        addressContainer = rootView.findViewById(ViewIds.address_container);
        addressView = rootView.findViewById(ViewIds.address_text);
        // The presenter is attached last, because attachView immediately calls the show methods,
        // which need every view looked up above.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }
}
