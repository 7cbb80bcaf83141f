/*
 * Screen for composing a request: the user picks a target BinderTemplate from a drop-down, enters
 * a title and a message, and attaches files through an SrShareFileHelper picker. Each picker
 * callback turns its result into FileInfo items, checks them together with the existing
 * attachments through UserCapUtil, and on success appends them to the attachment adapter. The done
 * action is enabled only while both texts are non-blank and an entity is chosen; pressing it hands
 * everything to the presenter. The presenter then reports save progress, which locks the inputs
 * and unlocks them, finishing the activity on success. The presenter is created in onCreate,
 * attached in onViewCreated and cleaned up in onDestroy, and attachments survive recreation as
 * strings under "paths".
 */
package app.servicerequest;

import app.ui.BaseFragment3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.model.entity.BinderTemplate;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.util2.FileUtils;
import com.belrazo.mepsdk.util2.UserCapUtil;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;

import app.ui2.ActionTextView;
import app.feature.MeetFeatureConfig;
import app.contact.vcard.AsyncMessageTask;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;
import files.FileInfo;
import dialog.AlertDialogBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ComposeFragment extends BaseFragment3<BinderContract.EntityActionListener> implements View.OnClickListener, SrShareFileHelper.ShareFileCallback, SrShareFileHelper.FileSelectorListener, BinderContract.BinderListener, TextWatcher {
    private MaterialButton attachButton;
    private LinearLayout contentLayout;
    private ImageView closeButton;
    private ConstraintLayout bottomBar;
    private TextInputEditText titleInput;
    private TextInputEditText messageInput;

    /**
     * Null until onCreateOptionsMenu runs, which is why every use checks it first.
     */
    private MenuItem doneItem;

    /**
     * Holds the current attachments; its list is what the presenter receives and what
     * onSaveInstanceState saves.
     */
    private SelectedItemAdapter itemAdapter;
    private RecyclerView itemList;
    private SrShareFileHelper picker;

    // Entity
    private AutoCompleteTextView entityInput;
    private ComposeFragment.EntityAdapter entityAdapter;
    /**
     * Null until the user picks an entry or exactly one entity is loaded; the done action stays
     * disabled while it is null.
     */
    private BinderTemplate selectedEntity;
    private TextInputLayout titleLayout;
    private TextInputLayout messageLayout;


    public static final String TAG = ComposeFragment.class.getSimpleName();

    @Override
    public void onBinderFilesSelected(final Folder parentFolder, final List<String> filePaths) {
        // Null or empty paths are skipped; the remaining paths become FileInfo items.
        final List<FileInfo> selection = new ArrayList<>();
        for (String path : filePaths) {
            if (!TextUtils.isEmpty(path)) {
                selection.add(FileInfo.fromPath(path));
            }
        }
        // A rejected batch adds nothing at all, not just the files that pushed past the check.
        if (isDuplicateSelection(selection)) return;
        itemAdapter.addItems(selection);
    }


    @Override
    public void onSaveError(String error) {
        // Runs the listener's default handling first, then re-enables the inputs so the user can
        // edit and retry.
        BinderContract.BinderListener.super.onSaveError(error);
        setInputsEnabled(true);
    }

    @Override
    public void onSaveStarted() {
        // Locks the inputs while a save is in progress so the content cannot change mid-request.
        setInputsEnabled(false);
    }

    @Override
    public void onSaveSuccess() {
        BinderContract.BinderListener.super.onSaveSuccess();
        setInputsEnabled(true);
        // On success the whole hosting activity closes rather than just this fragment.
        getActivity().finish();
    }

    @Override
    public void onFilesTooLarge() {
        // The size limit comes from the presence store and is formatted for display in the alert
        // text.
        String space = FileUtils.formatSize(MeetFeatureConfig.getPresenceStore().getMaxFileSize());
        String desc = getString(StringRes.Cz, space);
        new AlertDialogBuilder(requireActivity())
                .setMessage(desc)
                .setPositiveButton(StringRes.pj, null)
                .show();
    }

    @Override
    public void onContentSizeRejected() {

    }

    @Override
    public void onContentTypeRejected() {
        new AlertDialogBuilder(requireActivity())
                .setMessage(StringRes.Dz)
                .setPositiveButton(StringRes.pj, null)
                .show();
    }

    @Override
    public void showError(int code, String error) {
        AndroidUtils.showUploadError(getContext(), code, error);
    }

    @Override
    public void onUploadFinished() {

    }

    @Override
    public void onSelectorShown() {
        contentLayout.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSelectorDismissed() {
        contentLayout.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
    }

    @Override
    public void onEntitiesLoaded(List<BinderTemplate> entities) {
        // Null is ignored, and entries are appended rather than replaced, so repeated calls
        // accumulate; the list is re-sorted by BinderContract.timeComparator each time.
        if (null != entities) {
            entityAdapter.addAll(entities);
            entityAdapter.sort(BinderContract.timeComparator);
            entityAdapter.notifyDataSetChanged();
            // With exactly one entity it is preselected, for example a single template is shown in
            // the field and done can enable without a pick.
            if (entities.size() == 1) {
                selectedEntity = entityAdapter.getItem(0);
                // The false argument sets the text without running the autocomplete filter.
                entityInput.setText(entityAdapter.getItem(0).getName(), false);
                updateDoneEnabled();
            }
        }
    }

    @Override
    public void onDocScanned(final Folder parentFolder, final List<String> filePaths, boolean isBack) {
        final List<FileInfo> selection = new ArrayList<>();
        for (String path : filePaths) {
            if (!TextUtils.isEmpty(path)) {
                selection.add(FileInfo.fromPath(path));
            }
        }
        if (isDuplicateSelection(selection)) return;
        itemAdapter.addItems(selection);
    }

    @Override
    public void onVideoReady(final AsyncMessageTask.VideoInfo video) {
        // A missing video or one without a URI is silently ignored.
        if (null != video && video.uri != null) {
            FileInfo item = FileInfo.fromUri(getContext(), video.uri);
            // Wrapped in a one-element list so the same combined check as batch selections
            // applies.
            if (isDuplicateSelection(Arrays.asList(item))) return;
            itemAdapter.addItem(item);
        }
    }

    @Override
    public void onPhotosReady(List<AsyncMessageTask.ImageInfo> photos) {
        final List<FileInfo> selection = new ArrayList<>();
        for (AsyncMessageTask.ImageInfo photo : photos) {
            if (!TextUtils.isEmpty(photo.path)) {
                selection.add(FileInfo.fromPath(photo.path));
            }
        }
        if (isDuplicateSelection(selection)) return;
        itemAdapter.addItems(selection);
    }

    @Override
    public void onFilesReady(Folder baseFolder, List<Uri> files, boolean isContent) {
        final List<FileInfo> selection = new ArrayList<>();
        for (Uri file : files) {
            // Null URIs are skipped instead of failing the whole batch.
            if (null == file) continue;
            selection.add(FileInfo.fromUri(getContext(), file));
        }
        if (isDuplicateSelection(selection)) return;
        itemAdapter.addItems(selection);
    }

    /**
     * Despite the name, this returns whatever UserCapUtil.checkTotalCloudUsage reports for the new
     * files and the existing attachments together. For example, 2 attached plus 3 new means 5
     * files are checked, and a true result makes the callers drop the batch.
     */
    private boolean isDuplicateSelection(List<FileInfo> selection) {
        List<FileInfo> all = new ArrayList<>();
        all.addAll(selection);
        all.addAll(itemAdapter.getItems());
        if (UserCapUtil.checkTotalCloudUsage(all)) {
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are dropped before the picker sees them.
        if (resultCode != Activity.RESULT_OK) return;
        picker.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter only exists here; it is attached to the view in onViewCreated, once the
        // views it calls into are present.
        presenter = new SRCreatePresenter();
        ((SRCreatePresenter) presenter).initialize(null);

        // This fragment serves as both the share callback and the file selector listener for the
        // picker.
        picker = new SrShareFileHelper(this, permissionHelper, this, this);
        picker.setPendingBinderId(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is stored in the base class field rootView.
        rootView = inflater.inflate(LayoutRes.f3, container, false);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(MenuRes.t, menu);
        // Must be assigned before setDoneActionView, which installs its action view on this item.
        doneItem = menu.findItem(ViewIds.an);
        setDoneActionView();
    }

    private void setDoneActionView() {
        // The custom action view replaces the menu item's default rendering, so its click is
        // forwarded to onOptionsItemSelected and both paths share one handler.
        ActionTextView doneAction = new ActionTextView(requireContext());
        doneAction.setText(getString(StringRes.tp));
        doneAction.setOnClickListener(this::onActionViewClick);
        doneItem.setActionView(doneAction);
        updateDoneEnabled();
    }

    private void updateDoneEnabled() {
        // Text changes and entity loading can call this before the menu exists, so it does nothing
        // until then.
        if (doneItem == null || doneItem.getActionView() == null) {
            return;
        }
        // Trimming means whitespace-only text counts as empty, for example a title of "  " keeps
        // done disabled.
        if (TextUtils.isEmpty(titleInput.getText().toString().trim()) || TextUtils.isEmpty(messageInput.getText().toString().trim()) ||
                selectedEntity == null) {
            doneItem.getActionView().setEnabled(false);
        } else {
            doneItem.getActionView().setEnabled(true);
        }
    }

    private void onActionViewClick(View v) {
        onOptionsItemSelected(doneItem);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // Home closes the activity at once, discarding any typed text and attachments.
        if (id == android.R.id.home) {
            requireActivity().finish();
        } else if (id == ViewIds.an) {
            if (presenter != null) {
                // The text is passed untrimmed, and the attachment list is the adapter's live
                // list, not a copy.
                presenter.onEntityAction(selectedEntity, titleInput.getText().toString(), messageInput.getText().toString(), itemAdapter.getItems());
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MaterialToolbar toolbar = view.findViewById(ViewIds.ry);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeAsUpIndicator(ResourceIdsMain.H1);
                // The options menu is only requested when an action bar exists, so without one
                // there is no done action.
                setHasOptionsMenu(true);
            }
        }

        // contentLayout and bottomBar are shown and hidden by onSelectorShown and
        // onSelectorDismissed, in step with the file selector.
        contentLayout = view.findViewById(ViewIds.Ii);
        closeButton = view.findViewById(ViewIds.Uv);
        closeButton.setOnClickListener(this);
        bottomBar = view.findViewById(ViewIds.Z5);

        titleLayout = view.findViewById(ViewIds.Qx);
        titleLayout.setOnClickListener(this);
        messageLayout = view.findViewById(ViewIds.Px);
        messageLayout.setOnClickListener(this);

        titleInput = view.findViewById(ViewIds.lb);
        titleInput.addTextChangedListener(this);
        titleInput.setOnClickListener(this);
        messageInput = view.findViewById(ViewIds.kb);
        // While a finger is down the parent may not intercept touches, so a long message can
        // scroll inside its field; the flag is released on ACTION_UP. ACTION_MASK removes
        // pointer-index bits before the comparison, and returning false keeps the normal EditText
        // touch handling.
        messageInput.setOnTouchListener((v, ev) -> {
            v.getParent().requestDisallowInterceptTouchEvent(true);
            if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                v.getParent().requestDisallowInterceptTouchEvent(false);
            }
            return false;
        });
        messageInput.addTextChangedListener(this);
        messageInput.setOnClickListener(this);

        attachButton = view.findViewById(ViewIds.Qv);
        // The attach button is hidden when the feature config does not allow adding files.
        attachButton.setVisibility(MeetFeatureConfig.canAddFile() ? View.VISIBLE : View.GONE);
        attachButton.setOnClickListener(this);
        itemList = view.findViewById(ViewIds.Sv);
        itemList.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        itemAdapter = new SelectedItemAdapter();
        itemList.setAdapter(itemAdapter);

        entityInput = view.findViewById(ViewIds.mb);
        // Starts with an empty list that onEntitiesLoaded fills.
        entityAdapter = new ComposeFragment.EntityAdapter(getContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        entityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        entityInput.setOnItemClickListener(this::onEntityItemClick);
        entityInput.setAdapter(entityAdapter);

        // Attached only after every view and adapter is set, since presenter callbacks such as
        // onEntitiesLoaded write to entityAdapter and entityInput.
        presenter.attachView(this);

        // Restores the attachments written by onSaveInstanceState. A saved string with a URI
        // scheme is rebuilt with FileInfo.fromUri, any other with FileInfo.fromPath.
        if (savedInstanceState != null) {
            ArrayList<String> paths = savedInstanceState.getStringArrayList("paths");
            if (paths != null) {
                for (String path : paths) {
                    Uri savedUri = Uri.parse(path);
                    if (savedUri.getScheme() != null) {
                        itemAdapter.addItem(FileInfo.fromUri(getContext(), savedUri));
                    } else {
                        itemAdapter.addItem(FileInfo.fromPath(path));
                    }
                }
            }
        }

        if (picker != null) {
            // Re-links a file selector that was open before recreation to the picker.
            picker.restoreFileSelector(getChildFragmentManager());
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            // The presenter and the picker are released together when the fragment is destroyed.
            presenter.cleanup();
        }
        if (picker != null) {
            picker.release();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ArrayList<String> paths = new ArrayList<>();
        // A file path is preferred over a URI; an item with neither is dropped from the saved
        // state.
        for (FileInfo item : itemAdapter.getItems()) {
            if (item.getPath() != null) {
                paths.add(item.getPath());
            } else if (item.getUri() != null) {
                paths.add(item.getUri().toString());
            }
        }
        outState.putStringArrayList("paths", paths);
    }

    @Override
    public void onClick(View v) {
        // The attach button opens the selector. The bottom bar then follows the current visibility
        // of contentLayout, which the selector callbacks also toggle.
        if (v.getId() == ViewIds.Qv) {
            UiUtils.hideActivityKeyboard(getActivity());
            if (contentLayout != null) {
                picker.showFileSelector(getChildFragmentManager(), null, "SR");
            }
            if (bottomBar != null) {
                bottomBar.setVisibility(contentLayout != null && contentLayout.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
            }
        } else if (v.getId() == ViewIds.Uv || v.getId() == ViewIds.lb ||
                v.getId() == ViewIds.kb || v.getId() == ViewIds.Qx || v.getId() == ViewIds.Px) {
            // Tapping the close button, either text field or either field layout dismisses the
            // selector and hides the bottom bar.
            picker.dismissFileSelector();
            bottomBar.setVisibility(View.GONE);
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every text edit re-checks whether done can be enabled.
        updateDoneEnabled();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    private void setInputsEnabled(boolean enable) {
        // The done action view is swapped for LayoutRes.fc when disabling. Enabling restores the
        // done action view.
        if (doneItem != null && !enable) {
            doneItem.setActionView(LayoutRes.fc);
        } else if (doneItem != null) {
            // A fresh action view is built here, and it re-runs the enable check so its state
            // reflects the current inputs.
            setDoneActionView();
        }
        if (titleInput != null) {
            titleInput.setEnabled(enable);
        }
        if (messageInput != null) {
            messageInput.setEnabled(enable);
        }
        if (attachButton != null) {
            attachButton.setEnabled(enable);
        }
        // Attachments cannot be removed while a save is in progress.
        itemAdapter.setRemovable(enable);
    }

    /**
     * Adapter for the attachment list, holding FileInfo items that each show a name and a remove
     * button.
     */
    private class SelectedItemAdapter extends RecyclerView.Adapter<ComposeFragment.SelectedItemAdapter.ItemViewHolder> {
        private List<FileInfo> items = new ArrayList<>();
        /**
         * Removal is allowed by default until setInputsEnabled(false) turns it off.
         */
        private boolean removable = true;

        @Override
        public int getItemCount() {
            return items.size();
        }

        public List<FileInfo> getItems() {
            return items;
        }

        public void addItem(FileInfo item) {
            this.items.add(item);
            notifyDataSetChanged();
        }

        public void addItems(List<FileInfo> items) {
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        public void setRemovable(boolean removable) {
            this.removable = removable;
        }

        private void removeItemAt(int pos, View view) {
            // When removal is off the tap does nothing.
            if (removable) {
                this.items.remove(pos);
                this.notifyDataSetChanged();
            }
        }

        @Override
        public void onBindViewHolder(@NonNull ComposeFragment.SelectedItemAdapter.ItemViewHolder holder, int position) {
            FileInfo entity = items.get(position);
            holder.titleView.setText(entity.getName());
            // The lambda keeps the position from bind time; it stays current because every change
            // to items calls notifyDataSetChanged, which rebinds all rows.
            holder.removeButton.setOnClickListener((v) -> removeItemAt(position, v));
        }

        @NonNull
        @Override
        public ComposeFragment.SelectedItemAdapter.ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.Zb, parent, false);
            return new ComposeFragment.SelectedItemAdapter.ItemViewHolder(view);
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {

            private TextView titleView;
            private ImageView removeButton;

            public ItemViewHolder(@NonNull View itemView) {
                super(itemView);
                titleView = itemView.findViewById(ViewIds.g1);
                removeButton = itemView.findViewById(ViewIds.Pf);
            }
        }
    }

    private void onEntityItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Only a tap in the drop-down sets the selection; typing in the field does not change
        // selectedEntity.
        selectedEntity = entityAdapter.getItem(position);
        updateDoneEnabled();
    }

    /**
     * ArrayAdapter over BinderTemplate that labels each row with the template's name rather than
     * its toString.
     */
    private class EntityAdapter extends ArrayAdapter<BinderTemplate> {

        public EntityAdapter(@NonNull Context context, int resource, @NonNull List<BinderTemplate> objects) {
            super(context, resource, objects);
        }

        @Override
        public String toString() {
            return super.toString();
        }

        @Override
        public BinderTemplate getItem(int position) {
            return super.getItem(position);
        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BinderTemplate item = getItem(position);
            // The drop-down layout set through setDropDownViewResource is used for the normal view
            // too, and its text1 is then set to the template name.
            View label = super.getDropDownView(position, convertView, parent);
            TextView textView = label.findViewById(android.R.id.text1);
            textView.setText(item.getName());
            return label;
        }

    }


}
