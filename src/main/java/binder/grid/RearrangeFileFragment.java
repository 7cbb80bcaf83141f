/*
 * Lets the user choose pages of a file in a two-column grid and create a new file from them.
 * onCreate turns the BinderFileVO argument into a file and keeps its page list as the original
 * order. The presenter then delivers the pages through setListItems. The remove button drops the
 * selected pages from the adapter. The toolbar action compares the adapter's list with the
 * original and, if it differs, asks for a name, checks it with verifyInput and passes the
 * remaining pages to addMembers. A data observer and check callbacks keep the page count and
 * button states current.
 */
package binder.grid;

import app.ApplicationDelegate;
import app.drag.list.DragItemAdapter;
import app.drag.list.NoOpItemChangeListener;
import util.FileNames;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseFragment3;
import app.util.FileUtils2;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.mepsdk.alerts.AlertDialogFragment;
import com.belrazo.mepsdk.util2.PageHelper;
import com.belrazo.util.Log;
import com.wonshinhyo.dragrecyclerview.DragRecyclerView;

import org.parceler.Parcels;

import java.util.List;

/**
 * 重新排列及删除文件中的页面
 */
public class RearrangeFileFragment extends BaseFragment3<ItemListPresenter> implements ItemListView, SelectableGridAdapter.ItemActionListener, View.OnClickListener {

    private static final String TAG = "RearrangeFileFragment";

    /**
     * 可拖拽重排序的文件页面RecyclerView
     */
    private DragRecyclerView recyclerView;

    /**
     * 显示页面数量
     */
    private TextView pageCountView;

    private Button doneButton;

    private Button actionButton;

    private SelectableGridAdapter pageAdapter;

    private Document2 binderFile;

    private List<Page> originalPages;


    @Nullable
    private Document2 loadFileArgument() {
        Bundle args = getArguments();
        if (args == null) {
            return null;
        }
        final BinderFileVO binderFileVO = (BinderFileVO) Parcels.unwrap(args.getParcelable("vo"));
        if (binderFileVO == null) {
            return null;
        }
        return binderFileVO.isSignFile() ? binderFileVO.toSignatureFile() : binderFileVO.toBinderFile();
    }

    /**
     * Example: original [A,B,C] against adapter [B,A,C] gives true through List.equals, while
     * [A,B] against [A,B,C] gives true through the size check. It is false when the adapter is
     * empty or no original list was loaded.
     */
    private boolean hasPageOrderChanged() {
        boolean changed = false;
        if (pageAdapter instanceof DragItemAdapter) {
            final List<Page> adapterPages = pageAdapter.getItems();
            if (adapterPages != null && adapterPages.size() > 0 && originalPages != null) {
                if (originalPages.size() == adapterPages.size()) {
                    changed = !originalPages.equals(adapterPages);
                } else {
                    changed = true;
                }
            }
        }
        return changed;
    }

    private void saveRearrange() {
        if (pageAdapter != null) {
            // Removing the selected pages changes the adapter's list, and dataObserver then
            // refreshes the count and buttons.
            pageAdapter.removeSelectedItems();
        }
    }

    /**
     * 当选中的页面页数大于0且小于全部时候Done按钮可用
     */
    private void updateDoneEnabled() {
        // Example with 5 pages: 3 selected enables Done, while 5 or 0 disable it. A null adapter
        // yields 0, so the short-circuit never reads its item count.
        int count = pageAdapter != null ? pageAdapter.getSelectedCount() : 0;
        final boolean enabled = count > 0 && count != pageAdapter.getItemCount();
        if (doneButton != null) {
            doneButton.setEnabled(enabled);
        }

    }

    private void performFinish(final String fileName) {
        // If the source file is gone, the screen closes without creating anything.
        if (binderFile != null && binderFile.isDeleted()) {
            Log.w(TAG, "performFinish: the original file is deleted!");
            UiUtils.finishActivity(getActivity());
            return;
        }
        // The name checked keeps the original's extension: "Part" with the original "scan.docx"
        // becomes "Part.docx". With no display name, ".pdf" is used.
        String originalName = PageHelper.getDisplayName(binderFile);
        String newName;
        if (!TextUtils.isEmpty(originalName)) {
            newName = String.format("%s.%s", fileName, FileNames.getExtension(originalName));
        } else {
            newName = String.format("%s.pdf", fileName);
        }
        // 检查文件是否已存在
        presenter.verifyInput(newName, new Callback<Boolean>() {
            // A 404 reopens an empty rename dialog; any other code shows the server message in its
            // own dialog.
            @Override
            public void onError3(int code, String msg) {
                // Only a 404 reopens an empty rename dialog. Every other error is shown in a
                // message dialog.
                if (code == 404) {
                    showRenameDialog(null, false);
                } else {
                    Log.w(TAG, "performFinish: name check failed, code={}", code);
                    AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
                    builder.setTitle(StringRes.rename_file_title);
                    builder.setMessage(msg);
                    builder.setPositiveButton(StringRes.ok, RearrangeFileFragment.this);
                    RearrangeFileFragment.super.showDialog(builder.build(), "name_check_error_dlg");
                }
            }

            // An existing name reopens the rename dialog prefilled with the rejected name. A
            // missing adapter ends silently.
            @Override
            public void onSuccess(Boolean exists) {
                Log.i(TAG, "checkFileExists: {}", exists);
                if ((pageAdapter == null) || exists) {
                    if (exists) {
                        showRenameDialog(fileName, true);
                    }
                } else {
                    // Creates the file only from a non-empty page list and passes the typed name
                    // without the extension added for the check.
                    List<Page> pages = pageAdapter.getItems();
                    if (pages != null && pages.size() > 0) {
                        presenter.addMembers(pages, fileName);
                    } else {
                        Log.w(TAG, "performFinish: cannot create a file with empty pages!");
                    }
                }
            }
        });
    }

    /**
     * Shows the selected count. The action button, by contrast, is enabled whenever the adapter
     * holds any page, whatever is selected.
     */
    private void updatePageCount() {
        int count = pageAdapter != null ? pageAdapter.getSelectedCount() : 0;
        if (pageCountView != null) {
            pageCountView.setText(String.format("%d %s", count, ApplicationDelegate.getStringById(StringRes.pages_selected)));
        }
        setActionEnabled(pageAdapter != null && pageAdapter.getItemCount() > 0);
    }

    /**
     * When nameExists, the dialog is prefilled with lastName and explains the clash. Otherwise it
     * uses the generic message and the base name of the original. The extension always comes from
     * the original's display name.
     */
    private void showRenameDialog(String lastName, boolean nameExists) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setPositiveButton(StringRes.ok, this);
        builder.setNegativeButton(StringRes.cancel, this);
        Bundle args = new Bundle();
        if (binderFile != null) {
            BinderFileVO binderFileVO = new BinderFileVO();
            binderFileVO.setItemId(binderFile.getId());
            binderFileVO.setObjectId(binderFile.getObjectId());
            binderFileVO.setSignFile(binderFile instanceof SignatureFile);
            args.putParcelable("entity", Parcels.wrap(binderFileVO));
        }
        String prefix = PageHelper.getDisplayName(binderFile);
        if (nameExists) {
            if (!TextUtils.isEmpty(lastName)) {
                builder.setMessage(ApplicationDelegate.getString(StringRes.file_name_already_exists, lastName));
            }
            args.putString("defaultText", lastName);
        } else {
            builder.setMessage(StringRes.rename_file_message);
            args.putString("defaultText", FileUtils2.getBaseName(prefix));
        }

        args.putString("extension", FileNames.getExtension(prefix));

        builder.setExtras(args);
        builder.setViewProvider(this);
        builder.setTitle(StringRes.rename_file_title);
        super.showDialog(builder.build(), "rename_dlg");
    }

    private void setActionEnabled(boolean enabled) {
        // Requires onViewCreated to have set actionButton.
        actionButton.setEnabled(enabled);
    }

    private void onNavigationClick(View view) {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    /**
     * With unchanged order there is nothing to save, so the screen just closes.
     */
    private void onActionButtonClick(View view) {
        if (hasPageOrderChanged()) {
            showRenameDialog(null, false);
        } else {
            UiUtils.finishActivity(getActivity());
        }
    }

    @Override
    public void showSuccess() {
        UiUtils.showLongToast(getContext(), StringRes.file_created);
        UiUtils.finishActivity(getActivity());
    }

    @Override
    public void onDialogResult(AlertDialogFragment dialog) {
        if ("rename_dlg".equals(dialog.getTag())) {
            EditText editText = dialog.getDialogContent().findViewById(ViewIds.rename_edit_text);
            UiUtils.hideSoftInputView(getActivity(), editText);
            String fileName = editText.getText().toString();
            // A blank or whitespace-only name reopens the rename dialog; otherwise the trimmed
            // name starts the existence check.
            if (!TextUtils.isEmpty(fileName.trim())) {
                Bundle args = dialog.getArguments();
                if (args != null) {
                    final Object object = Parcels.unwrap(args.getParcelable("entity"));
                    if (object instanceof BinderFileVO) {
                        Document2 binderFile = new Document2();
                        BinderFileVO binderFileVO = (BinderFileVO) object;
                        binderFile.setId(binderFileVO.getItemId());
                        binderFile.setObjectId(binderFileVO.getObjectId());
                        performFinish(fileName.trim());
                    }
                }
            } else {
                showRenameDialog(null, false);
            }
        }
    }

    @Override
    public void onItemCheckChanged(View view, int position, long id, boolean isChecked) {
        // Keeps the count label and Done state in step with every checkbox change.
        updatePageCount();
        updateDoneEnabled();
    }

    @Override
    public void onDialogShow(AlertDialogFragment dialog) {
        if ("rename_dlg".equals(dialog.getTag())) {
            // Runs when the rename dialog appears and calls hideSoftKeyboard2 for its rename_input
            // view.
            AndroidUtils.hideSoftKeyboard2(getContext(), dialog.getDialogContent().findViewById(ViewIds.rename_input));
        }
    }

    @Override
    public void onItemClick(View view, int position, long id) {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ViewIds.btn_remove) {
            saveRearrange();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The original order is captured from the argument file before the presenter exists. The
        // presenter receives the file even when it is null.
        binderFile = loadFileArgument();
        if (binderFile != null) {
            originalPages = binderFile.getPages();
        }
        presenter = new ItemListPresenter();
        presenter.setBinder(binderFile);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.fragment_rearrange_file, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Cleans up the presenter before the base teardown and clears it so later calls skip it.
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Detaches the presenter and unregisters the observer before the views go away, so adapter
        // changes stop reaching them.
        if (presenter != null) {
            presenter.detachView();
        }
        if (pageAdapter != null) {
            pageAdapter.unregisterAdapterDataObserver(dataObserver);
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MaterialToolbar toolbar = view.findViewById(ViewIds.rearrange_toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        // The action button sits in the toolbar menu item's action view and stays disabled until
        // pages arrive.
        MenuItem item = toolbar.getMenu().findItem(ViewIds.menu_action);
        actionButton = item.getActionView().findViewById(ViewIds.btn_action);
        actionButton.setText(StringRes.done);
        actionButton.setOnClickListener(this::onActionButtonClick);
        setActionEnabled(false);

        pageCountView = view.findViewById(ViewIds.tv_page_count);

        recyclerView = view.findViewById(ViewIds.page_list);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
        recyclerView.setLayoutManager(layoutManager);

        doneButton = view.findViewById(ViewIds.btn_remove);
        doneButton.setOnClickListener(this);

        // Attaches the presenter last, so recyclerView and the buttons exist before any
        // setListItems call.
        presenter.attachView(this);
    }

    @Override
    public View onCreateDialogView(AlertDialogFragment dialog) {
        // Builds a single-line input prefilled from defaultText and fully selected, so typing
        // replaces it; other dialogs get no custom view.
        if ("rename_dlg".equals(dialog.getTag())) {
            View dialogView = getActivity().getLayoutInflater().inflate(LayoutRes.dialog_rename_file, null);
            EditText edittext = dialogView.findViewById(ViewIds.rename_edit_text);
            edittext.setSingleLine();
            Bundle args = dialog.getArguments();
            if (args != null) {
                edittext.setText(args.getString("defaultText", ""));
            }
            edittext.selectAll();
            return dialogView;
        }
        return null;
    }

    @Override
    public void setListItems(final List<Page> files) {
        // Each call builds a new adapter and observer registration.
        pageAdapter = new SelectableGridAdapter(getContext(), this, files);
        pageAdapter.setItemChangeListener(new NoOpItemChangeListener() {
            @Override
            public void onItemRemoved(int position) {
            }

            @Override
            public void onDataMoved(int oldIndex, int newIndex) {
                // After a move, selection is cleared and everything is rebound;
                // notifyDataSetChanged also triggers dataObserver.
                pageAdapter.clearSelection();
                pageAdapter.notifyDataSetChanged();
            }
        });
        pageAdapter.registerAdapterDataObserver(dataObserver);
        recyclerView.setAdapter(pageAdapter);
        // Long-press drag is enabled and swipe is off; selection mode shows the pages as checkable
        // items.
        pageAdapter.setLongPressDragEnabled(true);
        pageAdapter.setDragEnabled(false);
        pageAdapter.setSwipeEnabled(false);
        pageAdapter.setSelectionMode(true);
    }

    /**
     * Triggered by notifyDataSetChanged; refreshes the Done state and the page count after any
     * full data change.
     */
    private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateDoneEnabled();
            updatePageCount();
        }
    };
}
