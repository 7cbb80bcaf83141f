/*
 * Lets the user browse the folders of the binder passed in the fragment arguments and pick one as
 * the destination for a save, copy or move action. A SelectFolderPresenter2, built in onCreate
 * only when a UserBinderVO argument is present, loads folders and calls back showCurrentFolder,
 * showFolderContents and showSubFolders, which fill a BinderItemAdapter. Double-clicking a folder
 * row or pressing the toolbar up arrow goes through showCreatedFolder, which records currentFolder
 * and asks the presenter for the new folder. Search text is remembered per folder in the queries
 * map and put back when navigating up. The action button either returns straight away or first
 * shows a confirm dialog, and returnResult then calls presenter.finishSelection and closes the
 * activity.
 */
package app.binder.list;

import app.ui.BaseFragment3;

import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.files.BinderListAdapter;
import app.files.FileItem;

import app.pdf.form.SortOrder;

import app.ui2.DividerItemDecoration;

import app.feed.AclManager;
import app.feed.CoreManager;

import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.mepsdk.addfile.FileImportPresenter;
import com.belrazo.mepsdk.alerts.AlertDialogFragment;

/**
 * Acts as its own listener for the action and new-folder buttons, for adapter item actions, as the
 * divider filter, and as the callback for the file-entry loader started in onViewCreated.
 */
public class SelectFolderFragment extends BaseFragment3<SelectFolderPresenter> implements SelectFolderView, View.OnClickListener, BinderListAdapter.ItemActionListener, DividerItemDecoration.ItemFilter, FileImportPresenter.EntriesCallback {
    private static final java.lang.String TAG = "SelectFolderFragment";
    private TextView emptyView;
    private Button actionButton;
    private BinderItemAdapter adapter;
    private android.os.Handler handler;
    private androidx.appcompat.widget.SearchView searchView;
    /**
     * True while the search action view is expanded; while it is true and the query is empty the
     * list stays hidden.
     */
    private boolean searching;
    private MenuItem searchItem;
    private Toolbar toolbar;
    /**
     * Set by onNavigateUp so that the next showFolderContents applies the saved query of the
     * folder being entered as the adapter constraint; it is cleared once used.
     */
    private boolean restoreQuery;
    private Button newFolderButton;
    private androidx.recyclerview.widget.RecyclerView recyclerView;

    /**
     * The observer is registered on the adapter in onCreate and unregistered in onDestroy, so it
     * is created here before either runs. jumpToSelect stays false unless onCreate reads the
     * argument.
     */
    public SelectFolderFragment() {
        handler = new android.os.Handler();
        searching = false;
        restoreQuery = false;
        observer = new androidx.recyclerview.widget.RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
            }
        };
        jumpToSelect = false;
    }

    /**
     * Calls equals on the literals, so a null action gives false rather than throwing.
     */
    private boolean isSaveAction(java.lang.String action) {
        boolean save = ("action_save".equals(action)) ||
                ("action_snap_screen".equals(action)) ||
                ("action_snap_page".equals(action));

        return save;
    }

    /**
     * Three action strings count as copy; like the other checks, a null action gives false.
     */
    private boolean isCopyAction(java.lang.String action) {
        boolean copy = ("action_copy".equals(action)) ||
                ("action_copy_pages".equals(action)) ||
                ("action_copy_feed_resource".equals(action));

        return copy;
    }

    private boolean isMoveFilesAction(java.lang.String action) {
        return "action_move_files".equals(action);
    }

    /**
     * Still checked by confirmAction and onViewCreated, so "action_move_pages" gets a Move label
     * and the leave-binder dialog.
     */
    @Deprecated
    private boolean isMovePagesAction(java.lang.String action) {
        return "action_move_pages".equals(action);
    }

    /**
     * Unwraps the parceled UserBinderVO stored under "UserBinderVO" and converts it on each call;
     * returns null when that argument holds no VO.
     */
    private com.belrazo.binder.model.entity.UserBinder getTargetBinder() {
        com.belrazo.binder.model.entity.UserBinder userBinder = null;
        android.os.Bundle args = getArguments();

        com.belrazo.binder.ui.vo.UserBinderVO binderVO = (com.belrazo.binder.ui.vo.UserBinderVO) org.parceler.Parcels.unwrap(args.getParcelable("UserBinderVO"));
        if (binderVO != null) {
            userBinder = binderVO.toUserBinder();
        }

        return userBinder;
    }

    /**
     * Returns null when there are no arguments or no "action_type" key, and every is*Action check
     * then answers false.
     */
    private java.lang.String getActionType() {
        android.os.Bundle args = getArguments();
        if (args == null) return null;
        return args.getString("action_type");
    }

    /**
     * The presenter is null when no UserBinderVO was passed; then the activity is closed without
     * finishSelection. finishSelection runs first so the presenter gets the arguments while the
     * fragment is still attached.
     */
    private void returnResult() {
        if (presenter != null) {
            presenter.finishSelection(getTargetBinder(), getArguments());
        }
        com.belrazo.binder.ui.util.UiUtils.finishActivity(getActivity());
    }

    /**
     * Save actions get showConfirmIfBound, and copy or move actions get showLeaveBinderDialog. Any
     * other action shows no dialog and returns nothing. For example, "action_copy_pages" passes
     * isCopyAction, so the leave-binder dialog appears, and its listener ends in returnResult.
     */
    private void confirmAction() {
        java.lang.String action = getActionType();
        com.belrazo.binder.model.entity.UserBinder binder = getTargetBinder();
        if (isSaveAction(action)) {
            com.belrazo.binder.ui.util.AndroidUtils.showConfirmIfBound(getContext(), true, binder, currentFolder,
                    (dialog, which) -> SelectFolderFragment.this.onSaveConfirmed(dialog, which));
        } else if (isCopyAction(action) || isMoveFilesAction(action) || isMovePagesAction(action)) {
            com.belrazo.binder.ui.util.AndroidUtils.showLeaveBinderDialog(getContext(), binder, currentFolder,
                    (dialog, which) -> SelectFolderFragment.this.onMoveConfirmed(dialog, which));
        }
    }

    /**
     * The dialog and the button index are ignored, so any call of this listener returns the
     * result.
     */
    private void onSaveConfirmed(android.content.DialogInterface dialog, int which) {
        returnResult();
    }

    /**
     * As with saving, any call of this listener returns the result, whatever button was pressed.
     */
    private void onMoveConfirmed(android.content.DialogInterface dialog, int which) {
        returnResult();
    }

    /**
     * The presenter exists only when a UserBinderVO argument is present. It is given an entity
     * whose object id is the binder's board id. sortAsMoveFiles is false for copy actions and
     * "action_move_files" and true for everything else. For example, "action_save" gives true and
     * "action_copy" gives false.
     */
    @Override
    public void onCreate(android.os.Bundle bundle) {
        super.onCreate(bundle);
        if (getArguments() != null) {
            jumpToSelect = getArguments().getBoolean("arg_jump_to_select_folder_fragment", false);
            com.belrazo.binder.ui.vo.UserBinderVO binderVO = (com.belrazo.binder.ui.vo.UserBinderVO) org.parceler.Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
            if (binderVO != null) {
                com.belrazo.binder.model.entity.UserBinder binder = binderVO.toUserBinder();
                com.belrazo.binder.model.entity.BinderEntity entity = new com.belrazo.binder.model.entity.BinderEntity();
                entity.setObjectId(binder.getBoardId());
                java.lang.String action = getActionType();
                boolean sortAsMoveFiles = !isCopyAction(action) && !isMoveFilesAction(action);
                presenter = new SelectFolderPresenter2(getArguments().getBoolean("lazy_unload_board", false), sortAsMoveFiles);
                presenter.initialize(entity);
            }
        }
        // The adapter is built even when there is no presenter, so the view setup and the filter
        // can always use it.
        adapter = new BinderItemAdapter(this);
        adapter.registerAdapterDataObserver(observer);
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        // Also stores the inflated view in the inherited rootView field.
        return rootView = inflater.inflate(app.resources.LayoutRes.fragmentSelectFolder, container, false);
    }

    @Override
    public void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        androidx.fragment.app.FragmentActivity activity = getActivity();
        // The toolbar and action bar are wired only when the host is an AppCompatActivity;
        // otherwise toolbar stays null.
        if ((activity instanceof androidx.appcompat.app.AppCompatActivity)) {
            toolbar = view.findViewById(app.resources.ViewIds.toolbar);
            ((androidx.appcompat.app.AppCompatActivity) activity).setSupportActionBar(toolbar);
            actionBar = ((androidx.appcompat.app.AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
                // currentFolder is still null at this point, so the title starts as the root
                // folder title.
                updateTitle(currentFolder);
            }
            toolbar.setNavigationOnClickListener(view1 -> SelectFolderFragment.this.onNavigateUp(view1));
        }
        recyclerView = view.findViewById(app.resources.ViewIds.recyclerView);
        emptyView = view.findViewById(android.R.id.empty);
        emptyView.setVisibility(android.view.View.GONE);

        newFolderButton = view.findViewById(app.resources.ViewIds.newFolderButton);
        newFolderButton.setOnClickListener(this);

        actionButton = view.findViewById(app.resources.ViewIds.actionButton);
        actionButton.setOnClickListener(this);

        // The four action groups match disjoint strings, so at most one branch sets the tag and
        // label. A null or unknown action hides the button.
        final java.lang.String action = getActionType();
        if (isCopyAction(action)) {
            actionButton.setTag(action);
            actionButton.setText(app.resources.StringRes.copy);
        } else if (isMoveFilesAction(action)) {
            actionButton.setTag("action_move_files");
            actionButton.setText(app.resources.StringRes.move);
        } else if (isMovePagesAction(action)) {
            actionButton.setTag("action_move_pages");
            actionButton.setText(app.resources.StringRes.move);
        } else if (isSaveAction(action)) {
            actionButton.setTag(action);
            actionButton.setText(app.resources.StringRes.save);
        } else {
            actionButton.setVisibility(android.view.View.GONE);
        }

        androidx.recyclerview.widget.LinearLayoutManager layoutManager = new androidx.recyclerview.widget.LinearLayoutManager(this.getActivity());
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this.getActivity(), null);
        itemDecoration.setFilter(this);

        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setLayoutManager(layoutManager);
        // With selection mode off the list is used only for navigation; double-click is the only
        // item action handled.
        adapter.setSelectionMode(false);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(androidx.recyclerview.widget.RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any change in scroll state, including the start of a drag, hides the soft
                // keyboard opened by the search view.
                com.belrazo.binder.ui.util.AndroidUtils.hideSoftKeyboard2(getActivity(), recyclerView);
            }
        });

        // init data
        AclManager aclManager = CoreManager.getInstance().getBinderManager();
        // A null AclManager counts as permitted. Only when editing is allowed is the file loader
        // started, and it may still hide the button in onEntriesLoaded.
        if (aclManager != null && !aclManager.canEditFile()) {
            com.belrazo.util.Log.d(TAG, "onViewCreated: folder disabled");
            newFolderButton.setVisibility(android.view.View.GONE);
        } else {
            com.belrazo.util.Log.d(TAG, "onViewCreated: check file entries");
            com.belrazo.binder.ui.vo.UserBinderVO binderVO = (com.belrazo.binder.ui.vo.UserBinderVO) org.parceler.Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
            if (binderVO != null) {
                com.belrazo.binder.model.entity.UserBinder binder = binderVO.toUserBinder();
                // A loader from an earlier view is released here. The last one is released and
                // cleared in onDestroy.
                if (fileLoader != null) {
                    fileLoader.cleanup();
                }
                // The loader fetches the "FILES" entries for the binder's board and reports them
                // to onEntriesLoaded through this fragment.
                fileLoader = new com.belrazo.mepsdk.addfile.FileImportPresenterImpl(requireContext(), binder.getBoardId(), "FILES");
                fileLoader.initialize("FILES");
                fileLoader.preloadEntries(this);
            }
        }

        // Attaching after the buttons and adapter are bound means any callback the presenter makes
        // from attachView finds them set.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    /**
     * Bounds are not checked here; a position with no item yields null from getItem4, and the
     * method returns.
     */
    @Override
    public void onItemDoubleClicked(android.view.View view, int position, long id) {
        final BinderItemAdapter adapter = this.adapter;
        if (adapter == null) return;
        FileItem item = adapter.getItem4(position);
        if (item == null) return;

        // Only items whose entity is a Folder are navigated into. onEntryPicked casts their entity
        // to Folder.
        if (item.getEntity() instanceof Folder) {
            onEntryPicked(item);
        }
    }

    @Override
    public void onItemClicked(android.view.View view, int position, long id) {

    }

    @Override
    public void onItemMenuClicked(android.view.View view, int position, long id) {

    }

    @Override
    public void onItemLongClicked(android.view.View view, int position, long id) {

    }

    @Override
    public void onItemSelectionToggled(android.view.View view, int position, long id, boolean itemSelected) {

    }

    @Override
    public void onSelectionCountChanged(int count) {

    }

    @Override
    public void onPositionSelected(int position) {

    }

    /**
     * Answers false for every child and id.
     */
    @Override
    public boolean shouldDecorate(androidx.recyclerview.widget.RecyclerView parent, int childPos, long id) {
        return false;
    }

    private androidx.appcompat.app.ActionBar actionBar;
    private Folder currentFolder = null;
    /**
     * Maps a folder key from getFolderKey to the last non-empty search text typed in that folder.
     */
    private final java.util.Map<java.lang.String, java.lang.String> queries = new java.util.HashMap<java.lang.String, java.lang.String>();
    private androidx.recyclerview.widget.RecyclerView.AdapterDataObserver observer;
    /**
     * Read from "arg_jump_to_select_folder_fragment". When it is true, going up from the root
     * closes the whole activity instead of navigating back.
     */
    private boolean jumpToSelect;

    /**
     * A null folder or a folder with an empty name shows the root folder title.
     */
    private void updateTitle(com.belrazo.binder.model.entity.Folder folder) {
        if (actionBar == null) {
            return;
        }
        if ((folder == null) || (android.text.TextUtils.isEmpty(folder.getName()))) {
            actionBar.setTitle(app.resources.StringRes.rootFolderTitle);
        } else {
            actionBar.setTitle(folder.getName());
        }
    }

    /**
     * Filters the adapter and records the text under the current folder's key; empty text removes
     * the entry. For example, typing "inv" inside a folder with sequence 42 stores "42" -> "inv",
     * and clearing the box deletes it.
     */
    private void applyFilter(final java.lang.String newFilter) {
        adapter.getFilter().filter(newFilter);
        if (!android.text.TextUtils.isEmpty(newFilter)) {
            queries.put(getFolderKey(), newFilter);
        } else {
            queries.remove(getFolderKey());
        }
    }

    /**
     * Uses the folder's sequence as text, or "root_directory" when no folder is open. Keys are
     * read after currentFolder changes, so they always refer to the folder now shown.
     */
    private java.lang.String getFolderKey() {
        if (currentFolder != null) {
            return java.lang.String.valueOf(currentFolder.getSequence());
        } else {
            return "root_directory";
        }
    }

    /**
     * The cancel item closes the activity with RESULT_CANCELED and no data.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (item.getItemId() == app.resources.ViewIds.cancelMenuItem) {
            com.belrazo.binder.ui.util.UiUtils.finishWithResult(getActivity(), android.app.Activity.RESULT_CANCELED, null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * In a subfolder this moves to the parent and sets restoreQuery so the list reloads filtered.
     * getFolderKey then returns the parent's key. For example, going from folder 42 to the root
     * looks up "root_directory": a stored query re-expands search and sets the text without
     * submitting it, and with no stored query search is collapsed.
     */
    private void onNavigateUp(android.view.View view) {
        if (currentFolder != null) {
            restoreQuery = true;
            showCreatedFolder(currentFolder.getParent());
            if (searchItem != null) {
                if (queries.containsKey(getFolderKey())) {
                    final java.lang.String query = queries.get(getFolderKey());
                    searchItem.expandActionView();
                    searchView.setQuery(query, false);
                } else {
                    searchItem.collapseActionView();
                }
            }
        } else {
            // At the root there is nothing above, so the screen is left, either by navigating back
            // or by closing the activity when jumpToSelect is set.
            if (!jumpToSelect) {
                com.belrazo.binder.ui.util.UiUtils.navigateBack(getActivity());
            } else {
                com.belrazo.binder.ui.util.UiUtils.finishActivity(getActivity());
            }
        }
    }

    /**
     * Dialogs are told apart by their tag. A create-folder result creates a folder only for a
     * non-empty name and only when a presenter exists, and the keyboard is hidden in either case.
     * A confirm result returns the selection.
     */
    @Override
    public void onDialogResult(AlertDialogFragment dlgFragment) {
        final java.lang.String tag = dlgFragment.getTag();
        if ("create_folder_dlg".equals(tag)) {
            final android.widget.EditText edittext = (android.widget.EditText) dlgFragment.getDialogView().findViewById(app.resources.ViewIds.folderNameInput);
            final java.lang.String name = edittext.getText().toString();
            if (!android.text.TextUtils.isEmpty(name) && presenter != null) {
                presenter.createFolder(name);
            }
            com.belrazo.binder.ui.util.UiUtils.hideSoftInputView(getActivity(), edittext);
        } else if ("action_confirm_dlg".equals(tag)) {
            returnResult();
        }
    }

    /**
     * Only the title follows the folder; the list is refreshed by showFolderContents.
     */
    @Override
    public void showCurrentFolder(com.belrazo.binder.model.entity.Folder folder) {
        updateTitle(folder);
    }

    /**
     * Each load re-enables both buttons and replaces the list. The saved query is set as the
     * constraint before items are added, so the new items are filtered by it. When no query is
     * stored for the folder, the constraint becomes null. Folders are added before files.
     */
    @Override
    public void showFolderContents(final java.util.List<Folder> folders, final java.util.List<Document2> files) {
        newFolderButton.setEnabled(true);
        actionButton.setEnabled(true);

        if (adapter != null) {
            adapter.clear();
            if (restoreQuery) {
                final java.lang.String query = queries.get(getFolderKey());
                adapter.setConstraint(query);
                restoreQuery = false;
            }
            if (folders != null) {
                for (Folder folder : folders) {
                    adapter.addEntity(folder);
                }
            }
            if (files != null) {
                for (Document2 doc : files) {
                    adapter.addBinder(doc);
                }
            }
            adapter.clearCaches();
        }
    }

    /**
     * Appends to the current list without clearing it and skips null entries, clearing the adapter
     * caches after each added folder.
     */
    @Override
    public void showSubFolders(final java.util.List<Folder> folders) {
        if (folders != null && adapter != null) {
            for (Folder subFolder : folders) {
                if (subFolder != null) {
                    adapter.addEntity(subFolder);
                    adapter.clearCaches();
                }
            }
        }
    }

    /**
     * Without a presenter neither currentFolder nor the list changes. Both opening a folder and
     * going up to its parent pass through here.
     */
    @Override
    public void showCreatedFolder(com.belrazo.binder.model.entity.Folder folder) {
        if (presenter != null) {
            currentFolder = folder;
            presenter.onFolderSelected(folder);
        }
    }

    @Override
    public void onCurrentFolderChanged(Folder previousFolder, Folder currentFolder) {

    }

    /**
     * After the base handling, the create-folder dialog gets focus and the keyboard.
     */
    @Override
    public void onDialogShow(AlertDialogFragment dlgFragment) {
        super.onDialogShow(dlgFragment);
        focusNameInput(dlgFragment);
    }

    private void focusNameInput(final AlertDialogFragment dlgFragment) {
        final java.lang.String tag = dlgFragment.getTag();
        if ("create_folder_dlg".equals(tag)) {
            final android.widget.EditText edittext = (android.widget.EditText) dlgFragment.getDialogView().findViewById(app.resources.ViewIds.folderNameInput);
            edittext.requestFocus();
            com.belrazo.binder.ui.util.UiUtils.showKeyboard(requireContext(), edittext);
        }
    }

    /**
     * Only the create-folder dialog gets a custom view; for other tags null is returned. The
     * watcher enables the positive button only when the trimmed text is non-empty, so "  " keeps
     * it disabled and "A" enables it.
     */
    @Override
    public android.view.View onCreateDialogView(AlertDialogFragment dlgFragment) {
        android.view.View view = null;
        final java.lang.String tag = dlgFragment.getTag();
        if ("create_folder_dlg".equals(tag)) {
            view = getActivity().getLayoutInflater().inflate(app.resources.LayoutRes.createFolderDialog, null);
            android.widget.EditText edittext = (android.widget.EditText) view.findViewById(app.resources.ViewIds.folderNameInput);
            edittext.setHint(app.resources.StringRes.folderNameHint);
            final AlertDialogFragment dialog = dlgFragment;
            edittext.addTextChangedListener(new android.text.TextWatcher() {
                @Override
                public void beforeTextChanged(java.lang.CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(java.lang.CharSequence charSequence, int i, int i1, int i2) {
                    if (charSequence != null && charSequence.toString().trim().length() > 0) {
                        dialog.setPositiveEnabled(true);
                    } else {
                        dialog.setPositiveEnabled(false);
                    }
                }

                @Override
                public void afterTextChanged(android.text.Editable editable) {

                }
            });
        }
        return view;
    }

    /**
     * The confirm dialog is used only when a target binder exists and its board id differs from
     * "sourceBoardId". TextUtils.equals treats two nulls as equal. For example, target "b1" and
     * source "b2" leads to confirmAction, while the same board, or no target binder, returns at
     * once.
     */
    @Override
    public void onClick(android.view.View view) {
        int id = view.getId();
        // onActionClicked
        if (id == app.resources.ViewIds.actionButton) {
            final com.belrazo.binder.model.entity.UserBinder targetBinder = getTargetBinder();
            final java.lang.String srcBoardId = getSourceBoardId();
            if (targetBinder != null && !android.text.TextUtils.equals(targetBinder.getBoardId(), srcBoardId)) {
                confirmAction();
            } else {
                returnResult();
            }
        } else if (id == app.resources.ViewIds.newFolderButton) {
            showCreateFolderDialog();
        }
    }

    private java.lang.String getSourceBoardId() {
        if (getArguments() == null) return null;
        return getArguments().getString("sourceBoardId");
    }

    /**
     * The fragment is the dialog's listener, and the "create_folder_dlg" tag links this dialog to
     * onCreateDialogView, onDialogShow and onDialogResult. It cannot be dismissed by tapping
     * outside.
     */
    private void showCreateFolderDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setTitle(app.resources.StringRes.createFolderTitle);

        // Setup dialog listener
        builder.setListener(this);
        // Setup positive button
        builder.setPositiveButton(app.resources.StringRes.create, this);
        // Setup negative button
        builder.setNegativeButton(app.resources.StringRes.cancel, this);
        builder.setCancelable(false);
        // Show dialog
        showDialog(builder.build(), "create_folder_dlg");
    }

    @Override
    public void onActivityCreated(android.os.Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(android.view.Menu menu, android.view.MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is cleared before inflating so a repeat call does not add the items twice.
        menu.clear();
        inflater.inflate(app.resources.MenuRes.selectFolder, menu);

        searchItem = menu.findItem(app.resources.ViewIds.searchMenuItem);
        searchView = (androidx.appcompat.widget.SearchView) searchItem.getActionView();
        // The search view is set to show its field, with the close button and the plate background
        // removed, and is then put into its collapsed state until the menu item is expanded.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        android.widget.ImageView closeButton = (android.widget.ImageView) searchView.findViewById(app.resources.ViewIds.searchCloseButton);
        closeButton.setVisibility(android.view.View.GONE);
        closeButton.setImageDrawable(null);
        android.view.View vPlate = searchView.findViewById(widget.SearchViewIds.searchPlate);
        if (vPlate != null) {
            vPlate.setBackground(null);
        }
        searchView.setQueryHint(getString(app.resources.StringRes.searchHint));
        searchView.onActionViewCollapsed();
        // Expanding hides the list and collapsing shows it again, keeping the searching flag in
        // step.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                SelectFolderFragment.this.searching = true;
                SelectFolderFragment.this.recyclerView.setVisibility(View.INVISIBLE);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                SelectFolderFragment.this.recyclerView.setVisibility(View.VISIBLE);
                SelectFolderFragment.this.searching = false;
                return true;
            }
        });
        // Both listeners hide the list only while searching with empty text; otherwise they show
        // it and filter. Empty text also clears the folder's saved query through applyFilter. They
        // return false so the search view keeps its default handling.
        searchView.setOnQueryTextListener(new androidx.appcompat.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                SelectFolderFragment.this.recyclerView.setVisibility((SelectFolderFragment.this.searching && TextUtils.isEmpty(query)) ? View.INVISIBLE : View.VISIBLE);
                SelectFolderFragment.this.applyFilter(query);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String newText) {
                SelectFolderFragment.this.recyclerView.setVisibility((SelectFolderFragment.this.searching && TextUtils.isEmpty(newText)) ? View.INVISIBLE : View.VISIBLE);
                SelectFolderFragment.this.applyFilter(newText);
                return false;
            }
        });
    }

    /**
     * Releases what onCreate and onViewCreated set up before the base class is torn down.
     */
    @Override
    public void onDestroy() {

        if (adapter != null) {
            adapter.unregisterAdapterDataObserver(observer);
        }

        if (fileLoader != null) {
            fileLoader.cleanup();
            fileLoader = null;
        }

        super.onDestroy();
    }

    /**
     * Holds at most one loader at a time; the previous one is cleaned up when the view is
     * recreated, and this one is cleaned up and cleared in onDestroy.
     */
    private com.belrazo.mepsdk.addfile.FileImportPresenterImpl fileLoader;

    /**
     * Casts the entity to Folder, so callers must pass only folder rows, as onItemDoubleClicked
     * does. The search action view is collapsed after navigating.
     */
    private void onEntryPicked(final FileItem entry) {
        if (entry != null) {
            showCreatedFolder((Folder) entry.getEntity());
        }
        toolbar.collapseActionView();
    }

    /**
     * A null or empty list leaves the new-folder button as it is. Otherwise the entries are sorted
     * in place by priority and turned into AddFileEntry objects. AddFileManager then decides
     * whether the folder entry should be hidden, and if so the button is removed.
     */
    @Override
    public void onEntriesLoaded(final java.util.List<SortOrder> entries) {
        com.belrazo.util.Log.d(TAG, "onEntriesPreloaded: entries={}", entries);
        if (entries != null && !entries.isEmpty()) {
            java.util.Collections.sort(entries, com.belrazo.mepsdk.addfile.AddFileManager.byPriority);
            final java.util.List<com.belrazo.mepsdk.addfile.AddFileEntry> mepFileEntries = new java.util.ArrayList<>(entries.size());
            for (SortOrder entry : entries) {
                com.belrazo.mepsdk.addfile.AddFileEntry mepFileEntry = com.belrazo.mepsdk.addfile.AddFileManager.createEntry(entry, null);
                mepFileEntries.add(mepFileEntry);
            }
            boolean hideFolderEntry = com.belrazo.mepsdk.addfile.AddFileManager.shouldHideFolderEntry(mepFileEntries);
            if (hideFolderEntry && newFolderButton != null) {
                com.belrazo.util.Log.d(TAG, "onEntriesPreloaded: hide new folder button");
                newFolderButton.setVisibility(View.GONE);
            }
        }
    }
}
