/*
 * Shows the invite QR image for the current group and hands the work to a PhotoPresenter created
 * in onCreate. onViewCreated sets up the toolbar with an up arrow, binds the views and only then
 * attaches itself to the presenter. The presenter later calls back showPhoto, hidePhoto or
 * showEmptyState. The container is visible only when the presenter's hasPhoto reports the current
 * group ready.
 */
package com.belrazo.mepsdk.clientgroup;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.ui.BaseFragment2;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.helpers.CommonUtils;

public class QrScannerFragment extends BaseFragment2 implements PhotoView {
    private View qrContainer;
    private TextView hintText;
    private ImageView qrImage;
    private PhotoPresenter presenter;

    @Override
    public void showEmptyState() {
        CommonUtils.showAlert(getContext());
    }

    /**
     * Shows an alert whose callback presses back, so the screen closes after a failure. Nothing
     * happens if the fragment is no longer attached to an activity.
     */
    @Override
    public void hidePhoto() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        AndroidUtils.showCallbackAlert(activity, () -> goBack(activity));
    }

    private static void goBack(Activity activity) {
        activity.onBackPressed();
    }

    @Override
    public void showPhoto(Bitmap photo) {
        qrImage.setImageBitmap(photo);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new QrScannerPresenterImpl();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_qr_scanner, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onViewCreated arrives as android.R.id.home. It is consumed even
        // when no activity is attached.
        if (item.getItemId() == android.R.id.home) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppCompatActivity compatActivity = (AppCompatActivity) getActivity();
        Toolbar toolbar = view.findViewById(ViewIds.qr_scanner_toolbar);
        if (compatActivity != null) {
            compatActivity.setSupportActionBar(toolbar);
            ActionBar actionBar = compatActivity.getSupportActionBar();
            // setHasOptionsMenu is called only when an action bar exists, so without one the home
            // item never reaches onOptionsItemSelected.
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }
        qrContainer = view.findViewById(ViewIds.qr_scanner_container);
        qrContainer.setVisibility(presenter.hasPhoto() ? View.VISIBLE : View.GONE);
        hintText = view.findViewById(ViewIds.qr_scanner_hint);
        qrImage = view.findViewById(ViewIds.qr_scanner_image);
        hintText.setText(StringRes.qr_scanner_hint_text);
        // Attaching comes last because the presenter's chain can call showPhoto, which needs
        // qrImage to be already bound.
        presenter.attachView(this);
    }
}
