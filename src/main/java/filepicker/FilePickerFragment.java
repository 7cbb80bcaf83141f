/*
 * Lets the user browse one binder's folder tree and pick files, then posts the picked items and
 * closes the activity. onCreate reads the binder id and page-type filters from the arguments and
 * builds the presenter. onViewCreated sets up the toolbar, list and adapter and attaches itself as
 * the view last, and the presenter then pushes each folder's contents through showContents. Row
 * double-click, toolbar up and back all navigate through openFolder, which resets the chosen items
 * and asks the presenter for the new folder. A search query is remembered per folder and restored
 * when the user goes back to that folder.
 */
package filepicker;

import com.google.android.material.color.MaterialColors;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import app.ApplicationDelegate;
import app.files.BinderListAdapter;
import app.files.FileItem;
import app.resources.R;
import app.ui.BaseFragment;
import app.ui.BaseFragment3;
import app.ui2.DividerItemDecoration;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilePickerFragment extends BaseFragment3<FilePickerPresenter> implements View.OnClickListener, FilePickerView, BinderListAdapter.ItemActionListener, DividerItemDecoration.ItemFilter, BaseFragment.BackPressHandler {
    /**
     * Null stands for the binder's root folder.
     */
    private Folder currentFolder = null;
    /**
     * Maps each folder key from currentFolderKey to the last non-empty query typed while in that
     * folder.
     */
    private final Map<String, String> searchQueries = new HashMap<>();
    /**
     * Set when going back up a level, so the next showContents puts that folder's saved query back
     * as the adapter constraint; it is then reset.
     */
    private boolean folderChanged;
    /**
     * True while the search view is expanded; while the query is empty the list stays hidden.
     */
    private boolean searching;
    private MenuItem selectMenuItem;
    private FileListAdapter adapter;
    private RecyclerView recyclerView;
    private MenuItem searchMenuItem;
    private SearchView searchView;
    private ActionBar actionBar;
    private RequestBuilder<Drawable> thumbnailRequest;
    private BinderEntity binder;
    /**
     * Either list is null when its argument is missing, and that filter is then skipped.
     */
    private ArrayList<Integer> pageTypeWhiteList;
    private ArrayList<Integer> pageTypeBlackList;

    public FilePickerFragment() {
        folderChanged = false;
        searching = false;
    }

    /**
     * The root has no folder, so it uses a fixed key; other folders are keyed by their sequence
     * number as text.
     */
    private String currentFolderKey() {
        return (this.currentFolder != null) ? String.valueOf(this.currentFolder.getSequence()) : "root_directory";
    }

    /**
     * Both flags read the fragment arguments, so arguments must be set, and both default to false.
     */
    private boolean isSingleSelect() {
        return getArguments().getBoolean("single_select", false);
    }

    private boolean isUploadingSelect() {
        return getArguments().getBoolean("uploading_select", false);
    }

    /**
     * At the root this returns false so the back press is handled elsewhere. Otherwise it moves to
     * the parent folder first, so the key used below already belongs to the parent, and then shows
     * that folder's saved search or collapses the search field.
     */
    @Override
    public boolean consumeBackPress() {
        boolean save = (this.currentFolder != null);
        if (save) {
            this.folderChanged = true;
            openFolder(this.currentFolder.getParent());
            if (this.searchMenuItem != null) {
                if (this.searchQueries.containsKey(currentFolderKey())) {
                    String savedQuery = this.searchQueries.get(currentFolderKey());
                    this.searchMenuItem.expandActionView();
                    this.searchView.setQuery(savedQuery, false);
                } else {
                    this.searchMenuItem.collapseActionView();
                }
            }
        }
        return save;
    }

    /**
     * Dividers are drawn only under plain rows, not under favorites, placeholders or pinned rows.
     */
    @Override
    public boolean shouldDecorate(RecyclerView parent, int position, long id) {
        if (adapter == null)
            return false;

        FileItem item = adapter.getItem2(position);
        if (item == null)
            return false;

        return !item.isFavorite() && !item.isPlaceholder() && !item.isPinned();
    }

    /**
     * Passes the live chosen list together with the fragment arguments, which carry the action_id
     * the presenter reads, and then finishes the host activity.
     */
    private void submitSelection() {
        if (adapter != null) {
            List<FileItem> selectedItems = adapter.getSelectedItems();
            presenter.submitItems(selectedItems, getArguments());
            UiUtils.finishActivity(getActivity());
        }
    }

    /**
     * Does nothing without a binder. Choices from the previous folder are dropped and Select is
     * hidden until something new is chosen; the adapter's rows and tracker are reset later in
     * showContents.
     */
    private void openFolder(Folder folder) {
        if (binder == null)
            return;

        currentFolder = folder;
        if (adapter != null)
            adapter.clearSelectedItems();

        if (selectMenuItem != null)
            selectMenuItem.setVisible(false);

        updateTitle(folder);
        presenter.setCurrentFolder(folder);
    }

    /**
     * Type 20 folders get a fixed title, named folders show their name, and the root or an unnamed
     * folder shows Files.
     */
    private void updateTitle(Folder folder) {
        if (actionBar == null)
            return;

        if (folder != null && folder.getFolderType() == 20) {
            actionBar.setTitle(getString(R.string.Sign_in_progress));
        } else if (folder != null && !TextUtils.isEmpty(folder.getName())) {
            actionBar.setTitle(folder.getName());
        } else {
            actionBar.setTitle(R.string.Files);
        }
    }

    /**
     * A null page is never blacklisted. For example, with blacklist [20], a type 20 page that
     * still has its original resource passes, while one without it is excluded.
     */
    private boolean isBlacklisted(Page page) {
        if (page == null)
            return false;

        for (Integer pageType : pageTypeBlackList) {

            // Pages of type 20 that still have their original resource are never excluded
            if (page.getPageType() == 20 &&
                    page.getOriginalResource() != null)
                continue;

            if (pageType == page.getPageType())
                return true;
        }

        return false;
    }

    /**
     * A null page is never whitelisted, so while a whitelist is set, documents without a first
     * page are dropped.
     */
    private boolean isWhitelisted(Page page) {
        if (page == null)
            return false;

        for (Integer pageType : pageTypeWhiteList) {
            if (pageType == page.getPageType())
                return true;
        }

        return false;
    }

    /**
     * Runs the adapter's filter and then stores or forgets the query for the current folder, so an
     * empty query drops that folder's saved search.
     */
    private void filterItems(String query) {
        this.adapter.getFilter().filter(query);
        if (!TextUtils.isEmpty(query)) {
            this.searchQueries.put(this.currentFolderKey(), query);
        } else {
            this.searchQueries.remove(this.currentFolderKey());
        }
    }

    /**
     * Null documents are dropped, and each filter applies only when it is set. For example, with
     * whitelist [1, 2] and no blacklist, a document whose first page has type 3 is left out.
     */
    private boolean matchesPageTypes(Document2 entity) {
        return entity != null &&
                (pageTypeWhiteList == null || isWhitelisted(entity.getFirstPage())) &&
                (pageTypeBlackList == null || !isBlacklisted(entity.getFirstPage()));
    }

    @Override
    public void showContents(List<Folder> folders, List<Document2> entities) {
        if (adapter != null) {
            adapter.clear();
            adapter.setSelectionMode(true);
            adapter.setSingleSelect(isSingleSelect());
            if (folderChanged) {
                String savedQuery = this.searchQueries.get(currentFolderKey());
                adapter.setConstraint(savedQuery);
                folderChanged = false;
            }

            if (folders!= null) {
                for (Folder folder : folders) {
                    adapter.addFolder(folder);
                }
            }

            if (entities != null) {
                for (Document2 entity : entities) {
                    if (matchesPageTypes(entity)) {
                        adapter.addEntity(entity);
                    }
                }
            }

            adapter.refresh();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String binderId = getArguments().getString("binder_id", null);
        pageTypeWhiteList = getArguments().getIntegerArrayList("page_type_white_list");
        pageTypeBlackList = getArguments().getIntegerArrayList("page_type_black_list");
        if (binderId != null) {
            this.binder = new BinderEntity();
            this.binder.setObjectId(binderId);
        }
        presenter = new FilePickerPresenterImpl();
        presenter.initialize(this.binder, true, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menu.clear();
        menuInflater.inflate(R.menu.mepsdk_binder_ui_file_picker_menu, menu);
        selectMenuItem = menu.findItem(R.id.option_pick);
        SpannableString sb = new SpannableString(ApplicationDelegate.getStringById(R.string.Select));
        sb.setSpan(new ForegroundColorSpan(MaterialColors.getColor(requireContext(), R.attr.toolbarSelectTextColor,  0)),
                0, sb.length(), 0);
        selectMenuItem.setTitle(sb);
        selectMenuItem.setVisible(false);
        searchMenuItem = menu.findItem(R.id.search);
        searchView = (SearchView)searchMenuItem.getActionView();
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        ImageView closeIcon = (ImageView)searchView.findViewById(R.id.search_close_btn);
        closeIcon.setVisibility(View.GONE);
        closeIcon.setImageDrawable(null);
        View searchIcon = searchView.findViewById(androidx.appcompat.R.id.search_mag_icon);
        if (searchIcon != null)
            searchIcon.setBackground(null);
        searchView.setQueryHint(getString(R.string.Search_File));
        searchView.onActionViewCollapsed();
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing shows the list again and expanding hides it; returning true lets both
                // happen.
                recyclerView.setVisibility(View.VISIBLE);
                searching = false;
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                searching = true;
                recyclerView.setVisibility(View.INVISIBLE);
                return true;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // While searching, an empty query keeps the list hidden; any text shows it.
                // Returning false leaves the default handling in place.
                recyclerView.setVisibility(searching && (query == null || query.isEmpty())? View.INVISIBLE : View.VISIBLE);
                filterItems(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                recyclerView.setVisibility(searching && (newText == null || newText.isEmpty())? View.INVISIBLE : View.VISIBLE);
                filterItems(newText);
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept in the base class's rootView field.
        this.rootView = inflater.inflate(R.layout.mepsdk_binder_ui_fragment_file_picker, container, false);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Picking submits the selection; every other item goes to the base class.
        if (item.getItemId() == R.id.option_pick) {
            submitSelection();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.activity_toolbar);
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity act = (AppCompatActivity)activity;
            act.setSupportActionBar(toolbar);
            actionBar = act.getSupportActionBar();
            if (actionBar != null)
                actionBar.setDisplayHomeAsUpEnabled(true);
            setHasOptionsMenu(true);
            updateTitle(currentFolder);
            toolbar.setNavigationOnClickListener(v -> onNavigateUp(v));
        }

        adapter = new FileListAdapter(binder, this);
        this.recyclerView = view.findViewById(R.id.recycler_view);
        thumbnailRequest = Glide.with(ApplicationDelegate.getContext())
                .asDrawable()
                .apply(((RequestOptions) RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE).centerCrop()).placeholder(R.drawable.file_thumbnail_placeholder))
                .transition(DrawableTransitionOptions.withCrossFade());
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        DividerItemDecoration decoration = new DividerItemDecoration(ApplicationDelegate.getContext(), null);
        decoration.setFilter(this);
        this.recyclerView.addItemDecoration(decoration);
        this.recyclerView.setLayoutManager(manager);
        // No item animator, so full redraws after refresh do not animate.
        this.recyclerView.setItemAnimator(null);
        this.adapter.setSelectionMode(true);
        this.adapter.setSingleSelect(isSingleSelect());
        this.adapter.setSelectable(isUploadingSelect());
        this.adapter.setHasStableIds(true);
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any scroll state change hides the soft keyboard.
                AndroidUtils.hideSoftKeyboard2(getActivity(), recyclerView);
            }
        });

        View addButton = view.findViewById(R.id.add_btn);
        addButton.setVisibility(View.GONE);

        this.presenter.attachView(this);
    }

    /**
     * Behaves like the back press while inside a folder; at the root it passes the back press to
     * the host activity.
     */
    private void onNavigateUp(View view) {
        if (this.currentFolder != null) {
            this.folderChanged = true;
            this.openFolder(this.currentFolder.getParent());
            if (this.searchMenuItem != null) {
                if (this.searchQueries.containsKey(this.currentFolderKey())) {
                    String savedQuery = this.searchQueries.get(this.currentFolderKey());
                    this.searchMenuItem.expandActionView();
                    this.searchView.setQuery(savedQuery, false);
                } else {
                    this.searchMenuItem.collapseActionView();
                }
            }
        } else if (this.getActivity() != null) {
            this.getActivity().onBackPressed();
        }
    }

    /**
     * The click callbacks that are left empty do nothing in the picker.
     */
    @Override
    public void onClick(View v) {}

    @Override
    public void onItemClicked(View v, int id, long position) {}

    @Override
    public void onItemDoubleClicked(View v, int id, long position) {
        if (adapter != null) {
            // A double click opens a folder row, and search collapses after any double
            // click.
            FileItem item = adapter.getItem2(id);
            if (item != null && item.getEntity() instanceof Folder) {
                openFolder((Folder)item.getEntity());
            }
            searchMenuItem.collapseActionView();
        }
    }

    @Override
    public void onItemLongClicked(View v, int id, long position) {}


    @Override
    public void onItemSelectionToggled(View v, int id, long position, boolean selected) {
        List<FileItem> selectedItems = (adapter != null) ?
                adapter.setItemSelected(id, selected) : null;
        boolean hasSelected = selectedItems != null && !selectedItems.isEmpty();
        if (selectMenuItem != null)
            selectMenuItem.setVisible(hasSelected);
    }

    @Override
    public void onPositionSelected(int id) {}

    @Override
    public void onItemMenuClicked(View v, int id, long position) {}

    @Override
    public void onSelectionCountChanged(int count) {}
}
