/*
 * Lets the user adjust the crop corners of one page image and hands the result to the
 * activity-scoped ScanManager. The page path arrives as the "crop_file_name" argument, which
 * ManageDocFragment sets, and the bitmap is decoded from that path on each resume. The Save button
 * in the options menu queues the bitmap and corner points. Save stays disabled while the crop is
 * queued, and the result callback enables it again and, on success, navigates back up.
 */
package com.belrazo.binder.ui.scan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.resources.StringRes;
import app.resources.ViewIds;

import me.pqpo.smartcropperlib.view.CropImageView;

public class CropDocFragment extends Fragment {
    /**
     * Created once in the constructor, so the same callback instance goes with every queueCrop
     * call; it only forwards to onCropResult.
     */
    private final ScanManager.ResultCallback cropCallback;

    private ScanManager viewModel;
    private Button saveButton;
    private String cropFileName;
    private CropImageView cropImageView;

    public CropDocFragment() {
        cropCallback = new ScanManager.ResultCallback() {
            @Override
            public void onResult(boolean result) {
                onCropResult(result);
            }
        };
    }

    /**
     * The controller is looked up from cropImageView, so this needs the view to exist and still be
     * attached.
     */
    private void navigateUp() {
        Navigation.findNavController(cropImageView).navigateUp();
    }

    /**
     * Save is enabled again on both outcomes so a failed crop can be retried; only a true result
     * leaves the screen.
     */
    private void onCropResult(boolean result) {
        setSaveEnabled(true);
        if (result) {
            navigateUp();
        }
    }

    private void setSaveEnabled(boolean enabled) {
        saveButton.setEnabled(enabled);
    }

    private void onSaveClicked(View view) {
        // Disabling first keeps a second tap from queueing the same crop twice before the callback
        // fires.
        setSaveEnabled(false);
        viewModel.queueCrop(cropImageView.getBitmap(), cropImageView.getCropPoints(),
                cropFileName, cropCallback);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            cropFileName = args.getString("crop_file_name");
        }
        FragmentActivity activity = getActivity();
        // Scoped to the activity, so this is the same ScanManager instance that DocScanActivity
        // and ManageDocFragment get.
        viewModel = new ViewModelProvider(activity)
                .get(ScanManager.class);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(MenuRes.A, menu);
        MenuItem item = menu.findItem(ViewIds.Mm);
        View view = item.getActionView();
        saveButton = view.findViewById(ViewIds.O3);
        saveButton.setText(StringRes.S7);
        saveButton.setOnClickListener(this::onSaveClicked);
        setSaveEnabled(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.l1, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // An empty or missing path skips loading and leaves the crop view as it was; a non-empty
        // path is decoded again every time the fragment resumes.
        if (!TextUtils.isEmpty(cropFileName)) {
            Bitmap bitmap = BitmapFactory.decodeFile(cropFileName);
            cropImageView.setImageToCrop(bitmap);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            Toolbar toolbar = view.findViewById(ViewIds.yy);
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Popping the back stack leaves without queueing anything, so the adjusted
                    // corners are dropped.
                    Navigation.findNavController(view).popBackStack();
                }
            });
        }
        cropImageView = view.findViewById(ViewIds.S7);
    }
}
