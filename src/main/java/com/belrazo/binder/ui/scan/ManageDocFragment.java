/*
 * Shows the scanned pages in a ViewPager with a page counter, and lets the user rename the
 * document, crop, delete or add pages, export the PDF or back out. All state lives in the
 * activity-scoped ScanManager. Its PageListener callbacks and onResume both call onPagesUpdated,
 * which reloads the adapter and clamps currentPage, while the pager's own selection events move
 * currentPage and refresh the counter. Crop opens CropDocFragment with the current page path, and
 * both the scan button and an empty page list navigate to the d0 destination.
 */
package com.belrazo.binder.ui.scan;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;
import androidx.viewpager.widget.ViewPager;

import app.ui.BaseFragment2;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.resources.StringRes;
import app.resources.ViewIds;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.alerts.AlertDialogFragment;
import com.belrazo.util.Log;

import java.util.List;

import dialog.AlertDialogBuilder;

public class ManageDocFragment extends BaseFragment2 {
    private static final String TAG = "ManageDocFragment";

    private TextView titleView;
    private MaterialButton cropButton;
    private ImageButton scanButton;
    private MaterialButton deleteButton;
    private TextView pageCounter;
    private ViewPager viewPager;
    /**
     * Index into the adapter's pages; it stays -1 until the first refresh sets it to a valid page.
     */
    private int currentPage = -1;
    private ScanPagerAdapter pagesAdapter;
    private ScanManager viewModel;

    private void onCropClicked(View view) {
        // Navigates with the path of the page now shown, taken from the adapter by currentPage.
        Navigation.findNavController(cropButton).navigate(ViewIds.c0, buildCropArgs());
    }

    private Bundle buildCropArgs() {
        Bundle bundle = new Bundle();
        // CropDocFragment reads this same key in onCreate.
        bundle.putString("crop_file_name", pagesAdapter.getPage(currentPage));
        return bundle;
    }

    /**
     * Returns without showing anything if the fragment is not attached. The field is prefilled
     * with the current title and fully selected, so typing replaces it.
     */
    private void showRenameDialog() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View dialogBody = inflater.inflate(LayoutRes.W4, null);
        EditText editText = dialogBody.findViewById(ViewIds.s9);
        editText.setSingleLine();
        editText.setText(viewModel.getTitle());
        editText.selectAll();

        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        // The same string resource serves as both the dialog title and the positive button label.
        final int dialogNegative = StringRes.Tl;
        builder.setTitleRes(dialogNegative).setView(dialogBody)
                .setPositiveButton(dialogNegative, (d, which) -> onRenameConfirmed(editText, d, which))
                .setNegativeButton(StringRes.X3, null);
        builder.showDialog();
    }

    @Override
    public View onCreateDialogView(AlertDialogFragment dialogFragment) {
        // Builds the same single-line, prefilled body as showRenameDialog for a dialog restored
        // under the "dlg_rename" tag; any other tag falls through to the base class.
        if ("dlg_rename".equals(dialogFragment.getTag())) {
            LayoutInflater inflater = requireActivity().getLayoutInflater();
            View dialogBody = inflater.inflate(LayoutRes.W4, null);
            EditText editText = dialogBody.findViewById(ViewIds.s9);
            editText.setSingleLine();
            editText.setText(viewModel.getTitle());
            editText.selectAll();
            return dialogBody;
        }
        return super.onCreateDialogView(dialogFragment);
    }

    /**
     * Shows a one-based position: currentPage 2 with 5 pages gives page 3 and count 5, and with no
     * pages both values are 0 rather than currentPage + 1.
     */
    private void updatePageCount() {
        int count = pagesAdapter.getCount();
        int page = currentPage + 1;
        if (count == 0) {
            page = 0;
        }
        String pageStr = getString(StringRes.vB, page, count);
        pageCounter.setText(pageStr);
    }

    private void onRenameConfirmed(EditText editText, DialogInterface dialog, int which) {
        String title = editText.getText().toString();
        // A blank entry leaves the title unchanged; the keyboard is hidden either way.
        if (!TextUtils.isEmpty(title)) {
            viewModel.setTitle(title);
            titleView.setText(title);
        }
        UiUtils.hideSoftInputView(getActivity(), editText);
    }

    /**
     * Only an added page jumps to the end; removals and crops keep the current index, clamped if
     * it now falls past the last page.
     */
    private final ScanManager.PageListener pagesListener = new ScanManager.PageListener() {
        @Override
        public void onPageRemoved(String path) {
            onPagesUpdated(false);
        }

        @Override
        public void onPageAdded(String path) {
            onPagesUpdated(true);
        }

        @Override
        public void onPageCropped(String path) {
            onPagesUpdated(false);
        }
    };

    /**
     * Example: with 3 pages and currentPage 4 after deletions, currentPage becomes 2, and with
     * toLastPage it becomes 2 regardless. setCurrentItem runs without animation. When no pages
     * remain, the fragment navigates away before touching the adapter.
     */
    private void onPagesUpdated(boolean toLastPage) {
        List<String> pages = viewModel.getPages();
        int pageCount = pages.size();

        if (pageCount == 0) {
            Navigation.findNavController(viewPager).navigate(ViewIds.d0);
            return;
        }

        Log.d(TAG, "onPagesUpdated, pages count = " + pageCount);
        pagesAdapter.setPages(pages);
        pagesAdapter.notifyDataSetChanged();
        if (currentPage < 0) {
            currentPage = 0;
        }
        if (toLastPage || currentPage >= pageCount) {
            currentPage = pageCount - 1;
        }

        viewPager.setCurrentItem(currentPage, false);
        Log.d(TAG, "onPagesUpdated, scroll to page " + currentPage);
        updatePageCount();
    }
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            currentPage = position;
            Log.d(TAG, "onPageSelected: " + position);
            updatePageCount();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Progress is shown before the export starts; DocScanActivity finishes in its
     * PdfListener.onPdfCreated callback.
     */
    private void onScanClicked(View view) {
        showProgress();
        viewModel.exportPdf();
    }

    private void onBackClicked(View view) {
        // The outcome rests with DocScanActivity's PdfListener.onCanceled, which finishes or asks
        // for confirmation depending on whether pages remain.
        viewModel.cancelPdf();
    }

    /**
     * Removes by path, not by index, so ScanManager deletes the page the adapter holds at
     * currentPage; if ScanManager then reports onPageRemoved, the refresh keeps the index and
     * clamps it.
     */
    private final View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // delete current page, here
            viewModel.removePage(pagesAdapter.getPage(currentPage));
        }
    };

    private void onTitleClicked(View view) {
        showRenameDialog();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Shared with DocScanActivity and CropDocFragment through the activity, so crops and
            // page changes made from those screens reach this fragment's listener.
            viewModel = new ViewModelProvider(activity)
                    .get(ScanManager.class);
            viewModel.setPageListener(pagesListener);
            pagesAdapter = new ScanPagerAdapter(activity);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(MenuRes.A, menu);
        MenuItem scanItem = menu.findItem(ViewIds.Mm);
        View view = scanItem.getActionView();
        Button scanButton = view.findViewById(ViewIds.O3);
        scanButton.setText(StringRes.Wn);
        scanButton.setOnClickListener(this::onScanClicked);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        return inflater.inflate(LayoutRes.d2, container, false);
    }

    @Override
    public void onDestroyView() {
        // Cleared with the view because onPagesUpdated touches viewPager and pageCounter;
        // onViewCreated registers it again.
        viewModel.setPageListener(null);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        viewPager.removeOnPageChangeListener(pageChangeListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        onPagesUpdated(false);
        // The page-change listener is attached after the refresh, so that refresh sets currentPage
        // directly instead of through onPageSelected, and onPause removes it again.
        viewPager.addOnPageChangeListener(pageChangeListener);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            Toolbar toolbar = view.findViewById(ViewIds.Jy);
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(false);
                setHasOptionsMenu(true);
            }
            toolbar.setNavigationOnClickListener(this::onBackClicked);
        }

        titleView = view.findViewById(ViewIds.dD);
        titleView.setText(viewModel.getTitle());
        titleView.setOnClickListener(this::onTitleClicked);
        cropButton = view.findViewById(ViewIds.El);
        cropButton.setOnClickListener(this::onCropClicked);
        scanButton = view.findViewById(ViewIds.Il);
        // Adding a page goes straight to the d0 destination, the same one shown when the page list
        // becomes empty.
        scanButton.setOnClickListener(Navigation.createNavigateOnClickListener(ViewIds.d0));
        deleteButton = view.findViewById(ViewIds.Fl);
        deleteButton.setOnClickListener(deleteClickListener);
        pageCounter = view.findViewById(ViewIds.Gl);
        viewPager = view.findViewById(ViewIds.Hl);
        viewPager.setAdapter(pagesAdapter);
        // Registered again because onDestroyView clears it; the registration in onCreate alone
        // would leave a recreated view without updates.
        viewModel.setPageListener(pagesListener);
    }
}
