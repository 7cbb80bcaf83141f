/*
 * Dashboard screen shown by RMEKDashboardActivity. newInstance stores BridgeAuthInfo in the
 * arguments, onCreate reads it back into authInfo, and once the view exists initViews fills in the
 * greeting, user name and logo, wires the home and logout buttons, and embeds MepClient's
 * dashboard fragment in a child container. Home opens a support page in an external app; logout
 * sends a CleverTap Logout event and then asks MainApplication to log out and return to
 * MainActivity.
 */
package com.elmerex.rmekonnect.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.clevertap.android.sdk.CleverTapAPI;
import com.elmerex.rmekonnect.MainApplication;
import com.elmerex.rmekonnect.R;
import com.elmerex.rmekonnect.model.BridgeAuthInfo;

import app.resources.MepClient;

public class DashboardFragment extends Fragment implements View.OnClickListener {

    /**
     * RMEKDashboardActivity uses this as the tag when it adds the fragment.
     */
    public static String TAG = "MEPDashboardFragment";

    View rootView;
    BridgeAuthInfo authInfo;
    /**
     * Classification value that selects the coloured logo; every other value gets the plain logo.
     */
    private String bankCode = "KPLOP";

    private void setupDashboardContainer() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // The id is read from the view found by R.id.dashboardContainer, so it is that same id;
        // the child fragment manager ties the embedded dashboard to this fragment's lifecycle.
        transaction.replace(rootView.findViewById(R.id.dashboardContainer).getId(),
                MepClient.createDashboardFragment());
        transaction.commit();
    }

    /**
     * Arguments are used instead of constructor parameters so that a fragment recreated by the
     * framework keeps its auth info.
     */
    public static DashboardFragment newInstance(BridgeAuthInfo authInfo) {
        DashboardFragment fragment = new DashboardFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("bridge_auth_data", authInfo);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Initialise dashboard components
     */
    private void initViews() {
        // bindUserInfo runs first. If it throws (for example when authInfo is null), the exception
        // is swallowed and the embedded dashboard is still added.
        try {
            bindUserInfo();
        } catch (Exception ignored) {
        }
        try {
             setupDashboardContainer();
        } catch (Exception ignored) {
        }
    }

    private void openHelp() {
        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://support.example/HELP_AND_SUPPORT")));
    }

    /**
     * Add username and greeting message
     * Setup click events on home button and logout button
     */
    private void bindUserInfo() {
        // Example: a greet of Good morning shows Hello! Good morning.
        String wish = "Hello! " + authInfo.getGreet();
        ((TextView) rootView.findViewById(R.id.tvGreetings)).setText(wish);
        ((TextView) rootView.findViewById(R.id.tvUserName)).setText(authInfo.getName());
        ImageView logo = (ImageView) rootView.findViewById(R.id.imgLogo);

        // With the constant on the left, a null classification gives the plain logo instead of
        // throwing.
        if(bankCode.equals(authInfo.getClassification())) {
            logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_privy_colored_logo));
        } else {
            logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_privy));
        }

        rootView.findViewById(R.id.ivBtnLogout).setOnClickListener(this);
        rootView.findViewById(R.id.ivBtnHome).setOnClickListener(this);
    }


    private void trackLogout(){
        CleverTapAPI clevertap = CleverTapAPI.getDefaultInstance(getContext());
        if (clevertap != null) {
            clevertap.pushEvent("Logout");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The two checks are separate, but a view has one id, so at most one branch runs.
        if (id == R.id.ivBtnHome) {
            openHelp();
        }
        if (id == R.id.ivBtnLogout) {
            // The event is pushed before logout starts, so it is recorded even if the logout then
            // fails.
            trackLogout();
            MainApplication.getInstance().restartToLogin();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments authInfo stays null, and bindUserInfo then fails inside initViews.
        if (args != null) {
            if (args.containsKey("bridge_auth_data")) {
                try {
                    authInfo = args.getParcelable("bridge_auth_data");
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rmek_dashboard, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        // rootView has to be set before initViews, since every view lookup goes through it.
        initViews();
    }
}
