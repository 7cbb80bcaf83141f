/*
 * Shows file search results in a RecyclerView and relays user actions to a presenter that reports
 * back through the SearchListener callbacks (showPage, showLoadingState, showNoResults and
 * others). The presenter is created and initialized in onCreate, attached in onViewCreated once
 * the views exist, and cleaned up and detached in onDestroyView. A shared Handler runs two
 * runnables: one calls presenter.refresh and the other presenter.reset, and lifecycle and result
 * callbacks cancel them. Tapping a row loads its binder through a BinderLoadPresenter behind a
 * progress dialog, then opens the page viewer. A long press offers copy and share actions, and the
 * action-bar button opens a filter picker whose chosen index is passed to presenter.loadMore.
 */
package app.search2;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.feature.MeetFeatureConfig;

import app.ApplicationDelegate;

import dialog.AlertDialogBuilder;

import app.util.FileUtils2;

import app.files.AttachmentProvider;

import app.binder.list2.SelectBinderFragment;

import app.share.ShareManager;

import app.ui.BaseFragment2;

import app.util2.StringUtils;

import com.bumptech.glide.Glide;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.alerts.ProgressHelper;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.BinderFileUtil;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.DateFormatter;
import com.belrazo.mepsdk.util2.PageHelper;
import com.belrazo.mepsdk.util2.PreferenceUtil;
import com.belrazo.mepsdk.util2.SnackbarUtils;

import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import app.feed.CoreManager;


import app.resources.DimenRes;
import app.res.ResourceIdsMain;
import app.resources.ViewIds;
import app.resources.StringRes;
import app.resources.MenuRes;
import app.resources.LayoutRes;

/**
 * 搜索结果
 */
public class SearchFragment extends BaseFragment2 implements SearchListener {

    /**
     * Handler built with no looper argument, so it uses the looper of the thread that constructs
     * the fragment; most posts remove the same runnable first so only one copy is pending.
     */
    private final Handler handler = new Handler();
    private View loadingView;
    private View emptyView;
    private ImageView emptyImage;
    private TextView emptyTitle;
    private TextView emptyMessage;
    private RecyclerView recyclerView;
    /**
     * Starts true so the first onResume calls presenter.onLoaded; openFolderPicker clears it and
     * openBinderFile sets it again, so only a return from the viewer triggers another onLoaded.
     */
    private boolean needsRefresh = true;
    private ResultsAdapter adapter;
    private SearchPresenter presenter;
    private Button selectButton;
    /**
     * The single in-flight binder load started by downloadItem; cancelPendingTask is the only
     * place that cleans it up and drops it.
     */
    private BinderLoadPresenter pendingTask;
    /**
     * Adapter position saved on long press; the context-menu methods fall back to it when the menu
     * info is null.
     */
    private int contextPosition = -1;
    /**
     * Posted 1000 ms after showLoadingState gets code 3000 while the network is connected.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            presenter.refresh();
        }
    };
    /**
     * Posted when scrolling stops with the footer row visible, and 1000 ms after showNoResults.
     */
    private final Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            presenter.reset();
        }
    };
    /**
     * Option labels passed to FilterFragment; the picker returns an index into this choice as
     * "selected_index".
     */
    private static final int[] filterIds = new int[]{
            StringRes.G5,
            StringRes.F5,
    };

    /**
     * Gates the copy entry (item id 100) in the context menu.
     */
    private boolean canCopyItem() {
        // Check whether is able to copy item
        return CoreManager.getInstance().getBinderManager().canCopyFiles();
    }

    /**
     * The share entry (item id 200) needs both the binder manager's share permission and the
     * meet-link feature flag.
     */
    private boolean canSaveItem() {
        return CoreManager.getInstance().getBinderManager().canShareFiles() && MeetFeatureConfig.isMeetLinkAllowed();
    }

    /**
     * Called before every new load, from the load's own callbacks, and when the progress dialog is
     * cancelled; nulling the field makes a repeated call do nothing.
     */
    private void cancelPendingTask() {
        if (pendingTask != null) {
            pendingTask.cleanup();
            pendingTask = null;
        }
    }

    private void openFolderPicker() {
        // Request code 2021 is the one onActivityResult matches; the current presenter item count
        // goes into the picker arguments.
        UiUtils.startStackActivityForResultFragment(requireContext(), this, 2021,
                Navigator.getActivityClass(8),
                FilterFragment.class.getName(),
                FilterFragment.newArguments(StringRes.ro, presenter.getItemCount(), filterIds));
        // Cleared so the onResume that follows the picker does not call presenter.onLoaded;
        // onActivityResult reloads through loadMore instead.
        needsRefresh = false;
    }

    /**
     * Shown when a binder load succeeds but returns a null entity; does nothing if the fragment is
     * no longer attached.
     */
    private void showNoResultDialog() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        builder.setTitle(StringRes.fj)
                .setMessage(StringRes.Dq)
                .setPositiveButton(StringRes.T6, null);
        builder.show();
    }

    /**
     * Negative button only dismisses; the positive button runs the given listener, which in this
     * class always starts the failed operation again.
     */
    private void showRetryDialog(DialogInterface.OnClickListener listener) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        builder.setTitle(StringRes.ej)
                .setMessage(StringRes.Jk)
                .setNegativeButton(StringRes.T6, null)
                .setPositiveButton(StringRes.xm, listener);
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (2021 == requestCode) {
            // A cancelled picker changes nothing and does not reach super.
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            int selectedIndex = -1;
            if (data != null) {
                // A missing intent or a missing extra both leave -1, which loadMore receives as
                // the unfiltered choice.
                selectedIndex = data.getIntExtra("selected_index", -1);
            }
            // Pending refresh or reset runs are cancelled so they cannot replace the filtered load
            // started next.
            handler.removeCallbacks(refreshRunnable);
            handler.removeCallbacks(loadRunnable);
            presenter.loadMore(selectedIndex);

            // -1 restores the default button label set in onCreateOptionsMenu; any other index
            // shows the filtered label formatted with 1, for example index 0 gives the same text
            // as index 1.
            String text = selectedIndex == -1 ? getString(StringRes.fb) :
                    getString(StringRes.gb, 1);
            selectButton.setText(text);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only group 123, added in onCreateContextMenu, is handled here; other items go to super.
        if (item.getGroupId() != 123) {
            return super.onContextItemSelected(item);
        }
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = menuInfo != null ? menuInfo.position : contextPosition;
        GlobalSearchInteractor.SearchItem data;
        // The banner occupies adapter row 0, so data indices shift by one: with the banner shown,
        // position 3 maps to items.get(2).
        if (adapter.showBanner) {
            data = adapter.items.get(position - 1);
        } else {
            data = adapter.items.get(position);
        }
        EntityBase doc = data.getEntity();

        int itemId = item.getItemId();
        if (itemId == 100) {
            // Opens the binder picker in folder-only mode for a copy action, identifying the file
            // by its object id and item id.
            Bundle args = new Bundle();
            args.putString("sourceBoardId", data.getBoardId());
            args.putBoolean("only_show_folders", true);
            args.putInt("action_module", 6);
            args.putString("action_type", "action_copy");
            args.putInt("action_id", 124);
            EntityVO entityVO = new BinderFileVO();
            entityVO.setObjectId(doc.getObjectId());
            entityVO.setItemId(doc.getId());
            args.putParcelable("entity", org.parceler.Parcels.wrap(entityVO));
            UiUtils.startStackActivityWithArg(
                    getActivity(),
                    Navigator.getActivityClass(8),
                    SelectBinderFragment.class.getName(),
                    args,
                    "select_binder_fragment"
            );
            return true;
        } else if (itemId == 200) {
            // The ShareManager singleton is released before it is configured, so an earlier
            // activity, item or session does not carry over.
            ShareManager.getInstance().release();
            ShareManager.getInstance().setActivity(getActivity());
            ShareManager.getInstance().setItem(doc);
            // Requires the presenter to implement AttachmentProvider; otherwise this cast throws.
            ShareManager.getInstance().setSession((AttachmentProvider) presenter);
            ShareManager.getInstance().showShareOptions(true, false, null, 0);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void onSelectClicked(View view) {
        openFolderPicker();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ResultsAdapter();
        // The presenter gets the general file repository plus two filtered ones, one built from
        // createdByMe and one from createdByOthers.
        presenter = new FilterResultsPresenter(
                ActionRepos.getFileRepo(),
                ActionRepos.createFileRepo(c -> c.createdByMe(),
                        "YouCreatedFileRepo"),
                ActionRepos.createFileRepo(c -> c.createdByOthers(),
                        "OthersCreatedFileRepo"));
        // Initialized before any view exists; the view is attached later in onViewCreated.
        presenter.initialize(null);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = adapterMenuInfo != null ? adapterMenuInfo.position : contextPosition;
        List<GlobalSearchInteractor.SearchItem> list = adapter.items;
        int index;
        // Same banner offset as onContextItemSelected, so both methods resolve a position to the
        // same item.
        if (adapter.showBanner) {
            index = position - 1;
        } else {
            index = position;
        }
        GlobalSearchInteractor.SearchItem data = list.get(index);
        // Each entry is added only when its permission check passes, so the menu can end up with
        // no entries.
        if (canCopyItem()) {
            menu.add(123, 100, 0, StringRes.z5);
        }
        if (canSaveItem()) {
            menu.add(123, 200, 0, StringRes.ko);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(MenuRes.Y, menu);
        MenuItem menuItem = menu.findItem(ViewIds.Mm);
        // The button lives in the action view of the inflated menu item; it is null until this
        // runs, which is why showPage checks it.
        selectButton = menuItem.getActionView().findViewById(ViewIds.O3);
        selectButton.setText(StringRes.fb);
        selectButton.setOnClickListener(v -> onSelectClicked(v));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.F1, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleanup and detach happen before the runnables are removed; removing them stops
        // presenter calls from firing against a fragment without views.
        presenter.cleanup();
        presenter.detachView();
        handler.removeCallbacks(loadRunnable);
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs only after creation or after returning from the viewer; the flag is cleared so
        // later resumes skip the reload.
        if (needsRefresh) {
            handler.removeCallbacks(loadRunnable);
            handler.removeCallbacks(refreshRunnable);
            presenter.onLoaded();
            needsRefresh = false;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        super.setHasOptionsMenu(true);
        if (requireActivity() instanceof AppCompatActivity) {
            ((AppCompatActivity) requireActivity()).getSupportActionBar().setTitle(StringRes.ab);
        }
        // rootView is an inherited field that hideLoading uses to anchor its snackbar.
        rootView = view;
        loadingView = view.findViewById(ViewIds.jp);
        emptyView = view.findViewById(ViewIds.Po);
        emptyImage = view.findViewById(ViewIds.Qo);
        emptyTitle = view.findViewById(ViewIds.So);
        emptyMessage = view.findViewById(ViewIds.Ro);

        recyclerView = view.findViewById(ViewIds.ap);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        // The fragment supplies the context menu for the list; the rows record their own position
        // on long press.
        recyclerView.setOnCreateContextMenuListener(this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView2, int newState) {
                super.onScrollStateChanged(recyclerView2, newState);
                // Only a scroll that has come to rest decides whether to load more.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    return;
                }
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView2.getLayoutManager();
                if (layoutManager == null) {
                    return;
                }
                // Loading is posted only when the footer row is visible: with 10 items and no
                // banner, last row 9 cancels and footer row 10 posts; with the banner, rows 1 to
                // 10 are items, so 10 cancels and footer row 11 posts. Without a footer (hasMore
                // false) the last row never passes these checks.
                int endPosition = layoutManager.findLastVisibleItemPosition();
                if (endPosition < adapter.items.size()) {
                    handler.removeCallbacks(loadRunnable);
                } else if (endPosition <= adapter.items.size() && adapter.showBanner) {
                    handler.removeCallbacks(loadRunnable);
                } else {
                    // load more here
                    handler.removeCallbacks(loadRunnable);
                    handler.post(loadRunnable);
                }
            }
        });
        // Attached last because presenter callbacks touch the views found above.
        presenter.attachView(this);
    }

    /**
     * Loads a centre-cropped, rounded-corner thumbnail; page type 0 and every other type get
     * different fallbacks and different force-dark settings.
     */
    private void loadThumbnail(ImageView thumbnailView, String path, Document2 entity) {
        Object thumbUrl = path;
        RequestOptions coreOptions = new RequestOptions();
        CenterCrop usCenter = new CenterCrop();
        coreOptions.transform(usCenter, new RoundedCorners(ApplicationDelegate.getDimensionPixelSize2(DimenRes.O)));
        Page p = entity.getFirstPage();
        // Force-dark is set in both branches because recycled image views would otherwise keep the
        // value from their previous file.
        if (p != null && p.getPageType() == 0) {
            // support dark theme for android 10+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                thumbnailView.setForceDarkAllowed(true);
            }
            if (StringUtils.isNullOrEmpty(path)) {
                // An empty path for a type 0 page is replaced by a placeholder built from that
                // page.
                thumbUrl = PageHelper.createPagePlaceholder(entity.getFirstPage());
            }

            Glide.with(ApplicationDelegate.getContext())
                    .load(thumbUrl)
                    .apply(coreOptions)
                    .into(thumbnailView);
            return;
        }

        // support dark theme for android 10+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            thumbnailView.setForceDarkAllowed(false);
        }
        if (TextUtils.isEmpty(path)) {
            String fileext = FileUtils2.getFileExtension(entity);
            // Without a path, the model is an Integer chosen from the file extension, which Glide
            // loads as a resource id.
            thumbUrl = Integer.valueOf(BinderFileUtil.getFileTypeByExtension(fileext));
        }
        Glide.with(ApplicationDelegate.getContext())
                .load(thumbUrl)
                .apply(coreOptions)
                .into(thumbnailView);
    }

    @Override
    public void hideLoading() {
        // Does not touch loadingView; it only shows a snackbar message, and does so only once
        // rootView has been set.
        if (rootView != null) {
            SnackbarUtils.showSnackbarFromResId(rootView, StringRes.xo, -1);
        }
    }

    @Override
    public void showResults() {
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showLoadingState(int code) {
        // Any code other than 3000 gets a confirm dialog; 3000 with a connection shows the spinner
        // and refreshes after 1000 ms; 3000 without a connection gets the retry dialog. Every path
        // ends in presenter.refresh.
        if (3000 != code) {
            showConfirmDialog((dialog, which) -> onConfirmRetry(dialog, which));
        } else if (AndroidUtils.isNetworkConnected(ApplicationDelegate.getContext()))  {
            showLoading();
            handler.postDelayed(refreshRunnable, 1000);
        } else {
            showRetryDialog((dialog, which) -> onRetryConfirmed(dialog, which));
        }
    }

    @Override
    public void showNoResults() {
        // Replaces any pending reset with a new one 1000 ms later.
        handler.removeCallbacks(loadRunnable);
        handler.postDelayed(loadRunnable, 1000);
    }

    @Override
    public void showPage(List<GlobalSearchInteractor.SearchItem> items, boolean loadMore) {
        // An empty page leaves adapter.items as it was and only swaps in the empty view.
        if (items.isEmpty()) {
            // A non-negative presenter count selects the first empty texts and enables the select
            // button; a negative count selects the second texts and disables the button.
            boolean isWrite = presenter.getItemCount() >= 0;
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            if (selectButton != null) {
                selectButton.setEnabled(isWrite);
            }
            emptyImage.setImageResource(ResourceIdsMain.S2);
            if (isWrite) {
                emptyTitle.setText(StringRes.Ui);
                emptyMessage.setText(StringRes.h4);
            } else {
                emptyTitle.setText(StringRes.Xi);
                emptyMessage.setText(StringRes.lc);
            }
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            if (selectButton != null) {
                selectButton.setEnabled(true);
            }
            adapter.items = items;
            adapter.hasMore = loadMore;
            // The banner can appear only when the count is negative, and even then only while the
            // preference, defaulting to true, allows it. For example, with a count of -1, an unset
            // preference and 10 items with more to load, the adapter has 12 rows.
            adapter.showBanner = presenter.getItemCount() < 0;
            FragmentActivity activity = getActivity();
            if (adapter.showBanner && activity != null) {
                // The cast assumes the preference is stored as a Boolean, which onBannerDismissed
                // writes.
                adapter.showBanner = (Boolean) PreferenceUtil.getPreference(activity, "show_overview_files_banner", Boolean.valueOf(true));
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Positive-button handler of the no-connection retry dialog from showLoadingState; it
     * refreshes just as onConfirmRetry does.
     */
    private void onRetryConfirmed(DialogInterface dialog, int which) {
        presenter.refresh();
    }

    private void onConfirmRetry(DialogInterface dialog, int which) {
        presenter.refresh();
    }

    /**
     * Cancelling the progress dialog discards the in-flight binder load.
     */
    private void onDownloadCancelled(DialogInterface dialog) {
        cancelPendingTask();
    }

    private void showConfirmDialog(DialogInterface.OnClickListener listener) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        builder.setTitle(StringRes.Lo)
                .setMessage(StringRes.Du)
                .setNegativeButton(StringRes.T6, null)
                .setPositiveButton(StringRes.xm, listener);
        builder.show();
    }

    private void openBinderFile(GlobalSearchInteractor.SearchItem item) {
        // launch viewer
        Document2 f = (Document2) item.getEntity();
        String boardId = item.getBoardId();

        BinderEntity binder = new BinderEntity(boardId);
        // The file and its parent folder both get the board id as object id before navigation; the
        // parent is copied into a BinderFolderVO, and a null parent passes a null folder.
        f.setObjectId(boardId);
        Folder parentFolder = ((Document2) item.getEntity()).getParent();
        BinderFolderVO folderVO = null;
        if (parentFolder != null) {
            parentFolder.setObjectId(boardId);
            folderVO = new BinderFolderVO();
            folderVO.copyFrom(parentFolder);
        }
        Navigator.navigateToPageViewInFolder(getActivity(), binder, f, false, item.getFeedSequence(), folderVO);
        // Set so that returning from the viewer makes onResume call presenter.onLoaded.
        needsRefresh = true;
    }

    private void downloadItem(GlobalSearchInteractor.SearchItem item) {
        Document2 f = (Document2) item.getEntity();
        FragmentActivity activity = getActivity();
        // Any earlier load is cleaned up first, so only one BinderLoadPresenter is pending at a
        // time.
        cancelPendingTask();
        pendingTask = new BinderLoadPresenter(item.getBoardId(),
                "file", f.getSequence(), new Callback<EntityBase>() {
            @Override
            public void onSuccess(EntityBase entity) {
                // Each callback drops the task and dismisses the progress dialog before deciding
                // what to show.
                cancelPendingTask();
                ProgressHelper.dismiss2();
                if (entity != null) {
                    openBinderFile(item);
                } else {
                    showNoResultDialog();
                }
            }

            @Override
            public void onError3(int errorCode, String errorString) {
                cancelPendingTask();
                ProgressHelper.dismiss2();
                // Same three-way split on 3000 as showLoadingState, but every retry calls
                // downloadItem again, which repeats the whole load cycle.
                if (3000 != errorCode) {
                    showConfirmDialog((dialog, which) -> retryOnError(item, dialog, which));
                } else if (AndroidUtils.isNetworkConnected(ApplicationDelegate.getContext())) {
                    showConfirmDialog((dialog, which) -> retryOnConnected(item, dialog, which));
                } else {
                    showRetryDialog((dialog, which) -> retryOnDisconnected(item, dialog, which));
                }
            }

            private void retryOnError(GlobalSearchInteractor.SearchItem item, DialogInterface dialog, int which) {
                downloadItem(item);
            }

            private void retryOnConnected(GlobalSearchInteractor.SearchItem item, DialogInterface dialog, int which) {
                downloadItem(item);
            }

            private void retryOnDisconnected(GlobalSearchInteractor.SearchItem item, DialogInterface dialog, int which) {
                downloadItem(item);
            }
        });
        // The progress dialog appears only while the fragment is attached; the load still starts
        // if it is not.
        if (activity != null) {
            ProgressHelper.showIndefiniteWithListener(activity, true, (dialog -> onDownloadCancelled(dialog)));
        }
        // Called after pendingTask is assigned, because the callbacks clear that field through
        // cancelPendingTask.
        pendingTask.loadBinder();
    }

    /**
     * Rows are laid out as an optional banner at 0, then the items, then an optional footer; view
     * type 0 is the banner, 1 an item and 2 the footer.
     */
    private class ResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<GlobalSearchInteractor.SearchItem> items = new ArrayList<>();
        private boolean showBanner = false;
        private boolean hasMore = false;

        /**
         * Persisting false makes later showPage calls keep the banner hidden.
         */
        private void onBannerDismissed(View view) {
            FragmentActivity activity = getActivity();
            showBanner = false;
            if (activity != null) {
                PreferenceUtil.putPreference(activity, "show_overview_files_banner", Boolean.valueOf(false));
            }
            notifyDataSetChanged();
        }

        private void onItemClicked(GlobalSearchInteractor.SearchItem data, View view) {
            // launch viewer
            downloadItem(data);
        }

        private void bindThumbnail(ItemHolder holder, Document2 f) {
            if (holder.thumbnailView != null) {
                // The file id is stored as the view's tag, and each load checks it first, so a
                // recycled holder now showing another file ignores a late result.
                holder.thumbnailView.setTag(f.getId());
                Page p = f.getFirstPage();
                if (p == null) {
                    if (f.getId().equals(holder.thumbnailView.getTag())) {
                        loadThumbnail(holder.thumbnailView, null, f);
                    }
                } else if (!TextUtils.isEmpty(p.getThumbnailPath())) {
                    if (f.getId().equals(holder.thumbnailView.getTag())) {
                        loadThumbnail(holder.thumbnailView, p.getThumbnailPath(), f);
                    }
                } else {
                    // No thumbnail path exists yet, so one is requested; the string and int
                    // property callbacks both load the thumbnail once it is available.
                    f.getFirstPage().createThumbnailPath(new EntityBase.PropertyListener() {
                        @Override
                        public void onStringProperty(String propertyName, String value) {
                            if (f.getId().equals(holder.thumbnailView.getTag())) {
                                loadThumbnail(holder.thumbnailView, p.getThumbnailPath(), f);
                            }
                        }

                        @Override
                        public void onIntProperty(String propertyName, int value, String message) {
                            if (f.getId().equals(holder.thumbnailView.getTag())) {
                                loadThumbnail(holder.thumbnailView, p.getThumbnailPath(), f);
                            }
                        }

                        @Override
                        public void onLongProperty(String propertyName, long oldValue, long newValue) {

                        }
                    });
                }
            }
            // The badge is loaded for every item, whether or not the thumbnail view exists.
            Glide.with(ApplicationDelegate.getContext())
                    .load(FileUtils2.getThumbnailUrl(f))
                    .transform(new RoundedCorners(ApplicationDelegate.getDimensionPixelSize2(DimenRes.H)))
                    .into(holder.badgeView);
        }

        @Override
        public int getItemCount() {
            // For example, 10 items with more to load and the banner shown give 12 rows.
            return items.size() + (hasMore ? 1 : 0) + (showBanner ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            // With the banner and 10 items: row 0 is the banner, row 10 is still an item because
            // of the offset, and row 11 is the footer. Without the banner, row 10 is the footer.
            if (position == 0) {
                if (showBanner) {
                    return 0;
                }
            } else if (position == items.size()) {
                if (!showBanner) {
                    return 2;
                }
            } else if (position == items.size() + 1) {
                return 2;
            }
            return 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof ItemHolder) {
                ItemHolder holder = (ItemHolder) viewHolder;
                // Subtracts the banner row, matching the mapping in the context-menu methods.
                GlobalSearchInteractor.SearchItem data = showBanner ? items.get(position - 1) : items.get(position);
                Document2 entity = (Document2) data.getEntity();

                bindThumbnail(holder, entity);
                holder.titleView.setText(getString(
                        StringRes.Uz,
                        BinderUtil.getEntityDisplayName(data.getInnerBoard())));
                holder.ownerView.setText(entity.getName());
                holder.infoView.setText(DateFormatter.formatRelativeShort(entity.getCreatedTime())
                        + " • " + ActorNames.getFallbackName(entity.getCreator()));
                // The divider is hidden only on the adapter's last row.
                holder.divider.setVisibility(position >= (getItemCount() - 1) ? View.GONE : View.VISIBLE);
                holder.itemView.setOnClickListener(v -> onItemClicked(data, v));
                holder.itemView.setOnLongClickListener(v -> {
                    // Stores the position for the context-menu fallback and returns false, leaving
                    // the long press unconsumed so the context menu can still open.
                    contextPosition = holder.getAdapterPosition();
                    return false;
                });
            } else if (viewHolder instanceof BannerHolder) {
                ((BannerHolder) viewHolder).bannerView.setOnClickListener(v -> onBannerDismissed(v));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Any type other than 0 or 2 is inflated as an item row.
            if (viewType == 0) {
                View view = inflater.inflate(LayoutRes.x5, parent, false);
                return new BannerHolder(view);
            } else if (viewType == 2) {
                View view = inflater.inflate(LayoutRes.C8, parent, false);
                return new FooterHolder(view);
            }
            View view = inflater.inflate(LayoutRes.q4, parent, false);
            return new ItemHolder(view);
        }
    }

    /**
     * Footer row that marks more results to load; it has no bindings.
     */
    private static class FooterHolder extends RecyclerView.ViewHolder {

        public FooterHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Banner row; a click on its view dismisses it for good through onBannerDismissed.
     */
    private static class BannerHolder extends RecyclerView.ViewHolder {

        private final View bannerView;

        public BannerHolder(View itemView) {
            super(itemView);
            bannerView = itemView.findViewById(ViewIds.Yb);
        }
    }

    private static class ItemHolder extends RecyclerView.ViewHolder {

        private final AppCompatImageView thumbnailView;
        private final AppCompatImageView badgeView;
        private final TextView titleView;
        private final TextView ownerView;
        private final TextView infoView;
        private final View divider;

        public ItemHolder(View itemView) {
            super(itemView);
            thumbnailView = itemView.findViewById(ViewIds.Xo);
            badgeView = itemView.findViewById(ViewIds.Yo);
            titleView = itemView.findViewById(ViewIds.To);
            ownerView = itemView.findViewById(ViewIds.Vo);
            infoView = itemView.findViewById(ViewIds.Wo);
            divider = itemView.findViewById(ViewIds.Uo);
            // Made long-clickable so a long press records contextPosition and leads to the context
            // menu.
            itemView.setLongClickable(true);
        }
    }
}
