/*
 * Hosts the scan flow and turns ScanManager's PDF outcome into the activity result. A created PDF
 * name is returned under "file_name" with RESULT_OK. A cancel or a back press finishes at once
 * when no pages exist, or first asks for confirmation, and the positive answer in that dialog
 * finishes the activity.
 */
package com.belrazo.binder.ui.scan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import app.ui.BaseActivity;
import app.resources.LayoutRes;
import app.resources.StringRes;

import com.belrazo.mepsdk.alerts.AlertDialogFragment;

public class DocScanActivity extends BaseActivity {
    private static final String TAG = "DocScanActivity";

    private ScanManager viewModel;
    private final ScanManager.PdfListener scanListener = new ScanManager.PdfListener() {
        @Override
        public void onPdfCreated(String fileName) {
            // An empty name finishes without setting a result, so the caller gets the default
            // result and no file name.
            if (!TextUtils.isEmpty(fileName)) {
                Intent data = new Intent();
                data.putExtra("file_name", fileName);
                setResult(Activity.RESULT_OK, data);
            }
            finish();
        }

        @Override
        public void onCanceled() {
            if (viewModel.getPages().isEmpty()) {
                finish();
            } else {
                showExitDialog();
            }
        }
    };

    private void showExitDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this);
        builder.setTitle(StringRes.kf)
                .setMessage(StringRes.cr)
                .setNegativeButton(StringRes.gp)
                .setPositiveButton(StringRes.gf, this);
        super.showDialog(builder.build(), TAG);
    }

    @Override
    public void onDialogResult(AlertDialogFragment dialogFragment) {
        super.onDialogResult(dialogFragment);
        // Only the exit dialog, shown under TAG, ends the activity here; results from other
        // dialogs go only to the base class.
        if (TAG.equals(dialogFragment.getTag())) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (viewModel.getPages().isEmpty()) {
            finish();
        } else {
            showExitDialog();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.u);
        viewModel = new ViewModelProvider(this).get(ScanManager.class);
        viewModel.setPdfListener(scanListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The ViewModel outlives this activity across configuration changes, so the listener,
        // which refers to this activity, is cleared here.
        viewModel.setPdfListener(null);
    }
}
