/*
 * Shows a paged list of mentions, backed by MentionsViewModel. onViewCreated builds the toolbar,
 * the RecyclerView with its adapter, divider, context menu and end-of-list loader, and the menu
 * with a dismiss-all button, and creates the view model last. onStart attaches three observers and
 * starts the first fetch; onStop detaches them, so the view model must exist before onStart runs.
 * The observers turn each AsyncResult state into adapter changes, progress display, the empty view
 * and the dismiss-all button's enabled flag. Tapping an item opens its chat, a long-press removes
 * one item, and the toolbar button removes all items after confirmation.
 */
package app.mentions;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.util.Log;

import app.chatmodel.AsyncResult;

import java.util.ArrayList;
import java.util.List;

import app.ui.BaseFragment2;
import app.resources.ViewIds;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.resources.StringRes;
import app.resources.ClientInternal;
import app.resources.ColorIds;

import app.ApplicationDelegate;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.helpers.EndOfListScrollListener;
import com.belrazo.mepsdk.util2.SignViewModelFactory;
import theme.ThemeColors;
import dialog.AlertDialogBuilder;
import com.google.android.material.divider.MaterialDividerItemDecoration;
import analytics.AnalyticsTracker;

public class MentionsListFragment extends BaseFragment2 {
    private MentionsViewModel viewModel;
    private MentionAdapter adapter;
    private View emptyView;
    private ProgressBar progressBar;
    private Button dismissAllButton;
    /**
     * REQUESTING shows the list's own progress bar. COMPLETED and FAILED replace the rows.
     * LOAD_MORE_COMPLETED appends a page. Both the replace and append paths pass the view model's
     * current hasMore flag to the adapter.
     */
    private final Observer<AsyncResult<List<MentionItem>>> mentionsObserver = new Observer<AsyncResult<List<MentionItem>>>() {

        @Override
        public void onChanged(AsyncResult<List<MentionItem>> asyncResult) {
            if (asyncResult != null) {
                AsyncResult.RequestState state = asyncResult.getState();
                if (state == AsyncResult.RequestState.REQUESTING) {
                    MentionsListFragment.this.progressBar.setVisibility(View.VISIBLE);
                } else if (state == AsyncResult.RequestState.COMPLETED || state == AsyncResult.RequestState.FAILED) {
                    // A FAILED result with null data keeps the current rows. A FAILED result that
                    // still carries data replaces them like a completed one.
                    List<MentionItem> data = asyncResult.getData();
                    // A completed fetch of an empty page gives null data; it clears the list too.
                    if (data != null || state == AsyncResult.RequestState.COMPLETED) {
                        MentionsListFragment.this.adapter.setItems(data != null ? data : new ArrayList<>(), MentionsListFragment.this.viewModel.getHasMore().get());
                        MentionsListFragment.this.adapter.notifyDataSetChanged();
                    }
                    // The spinner is hidden and the empty state recomputed for both outcomes,
                    // including a failure that kept the old rows.
                    MentionsListFragment.this.progressBar.setVisibility(View.GONE);
                    MentionsListFragment.this.updateEmptyState();
                } else if (state == AsyncResult.RequestState.LOAD_MORE_COMPLETED) {
                    // Unlike the replace path, no notifyDataSetChanged call, progress change or
                    // empty-state update follows the append here.
                    MentionsListFragment.this.adapter.appendItems(asyncResult.getData(), MentionsListFragment.this.viewModel.getHasMore().get());
                }
            }
        }
    };
    /**
     * Uses the base fragment's showProgress/hideProgress rather than the list's progress bar. On
     * failure, code 3000 selects showDialogWithButtons and every other code selects
     * showLogoutAlert.
     */
    private final Observer<AsyncResult<MentionItem>> removeMentionObserver = new Observer<AsyncResult<MentionItem>>() {

        @Override
        public void onChanged(AsyncResult<MentionItem> asyncResult) {
            if (asyncResult != null) {
                AsyncResult.RequestState state = asyncResult.getState();
                if (state == AsyncResult.RequestState.REQUESTING) {
                    MentionsListFragment.this.showProgress();
                } else if (state == AsyncResult.RequestState.COMPLETED) {
                    MentionsListFragment.this.hideProgress();
                    // The result's data must be the removed MentionItem itself, since that object
                    // is what the adapter is asked to drop.
                    MentionsListFragment.this.adapter.removeItem(asyncResult.getData());
                    MentionsListFragment.this.adapter.notifyDataSetChanged();
                    MentionsListFragment.this.updateEmptyState();
                } else if (state == AsyncResult.RequestState.FAILED) {
                    MentionsListFragment.this.hideProgress();
                    if (asyncResult.getCode() == 3000) {
                        AndroidUtils.showDialogWithButtons(MentionsListFragment.this.getContext(), null);
                    } else {
                        AndroidUtils.showLogoutAlert(MentionsListFragment.this.getContext(), null);
                    }
                }
            }
        }
    };
    /**
     * The button is disabled while the request runs and re-enabled only on failure. On success,
     * updateEmptyState finds the cleared list empty and keeps it disabled.
     */
    private final Observer<AsyncResult<Boolean>> removeAllObserver = new Observer<AsyncResult<Boolean>>() {

        @Override
        public void onChanged(AsyncResult<Boolean> asyncResult) {
            if (asyncResult != null) {
                AsyncResult.RequestState state = asyncResult.getState();
                if (state == AsyncResult.RequestState.REQUESTING) {
                    MentionsListFragment.this.showProgress();
                    MentionsListFragment.this.setDismissAllEnabled(false);
                } else if (state == AsyncResult.RequestState.COMPLETED) {
                    MentionsListFragment.this.hideProgress();
                    MentionsListFragment.this.adapter.clear();
                    MentionsListFragment.this.adapter.notifyDataSetChanged();
                    MentionsListFragment.this.updateEmptyState();
                } else if (state == AsyncResult.RequestState.FAILED) {
                    MentionsListFragment.this.hideProgress();
                    MentionsListFragment.this.setDismissAllEnabled(true);
                    if (asyncResult.getCode() == 3000) {
                        AndroidUtils.showDialogWithButtons(MentionsListFragment.this.getContext(), null);
                    } else {
                        AndroidUtils.showLogoutAlert(MentionsListFragment.this.getContext(), null);
                    }
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called from ShowErrorDialogTask with the task's Activity as context. The dialog has a single
     * dismiss button with no listener.
     */
    final void showErrorDialog(Context context) {
        new AlertDialogBuilder(context).setTitle(ApplicationDelegate.getStringById(StringRes.not_found_title)).setMessageText(ApplicationDelegate.getStringById(StringRes.not_found_message)).setNegativeButton(StringRes.dismiss, null).showDialog();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The observer is attached before the fetch so that it sees the REQUESTING state. The
        // false argument is the first-page fetch; onLoadMore passes true to load the next page.
        this.viewModel.getMentionsResult().observe(this, this.mentionsObserver);
        this.viewModel.fetchMentionsList(false);
        this.viewModel.saveLastTimestamp();
        // The fragment itself, not the view lifecycle, owns these observations, and onStop removes
        // them by hand, so the two methods must stay paired.
        this.viewModel.getRemoveMentionResult().observe(this, this.removeMentionObserver);
        this.viewModel.getRemoveAllResult().observe(this, this.removeAllObserver);
    }

    @Override
    public void onStop() {
        super.onStop();
        // When onStart re-adds these observers, LiveData delivers each result's latest stored
        // value to them again.
        this.viewModel.getMentionsResult().removeObserver(this.mentionsObserver);
        this.viewModel.getRemoveMentionResult().removeObserver(this.removeMentionObserver);
        this.viewModel.getRemoveAllResult().removeObserver(this.removeAllObserver);
    }

    /**
     * This does nothing until the adapter exists. Example: with 0 items, hasData is false, the
     * empty view becomes VISIBLE and dismiss-all is disabled; with 3 items, the empty view is GONE
     * and the button is enabled.
     */
    private void updateEmptyState() {
        if (this.adapter != null) {
            boolean hasData = !this.adapter.getItems().isEmpty();
            View view = this.emptyView;
            if (view != null) {
                view.setVisibility(hasData ? View.GONE : View.VISIBLE);
            }
            setDismissAllEnabled(hasData);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_mentions_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(ViewIds.toolbar);
        setupToolbar(getActivity(), toolbar);
        RecyclerView recyclerView = view.findViewById(ViewIds.mention_list);
        // Item taps are routed to onMentionClicked, which opens the tapped mention's chat.
        this.adapter = new MentionAdapter(mentionItem -> onMentionClicked(mentionItem));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Orientation 1 equals LinearLayoutManager.VERTICAL, matching the layout manager set just
        // above.
        MaterialDividerItemDecoration itemDecoration = new MaterialDividerItemDecoration(requireContext(), 1);
        // The 24dp start inset and 0.5dp thickness are converted to pixels for the current screen
        // density.
        itemDecoration.setDividerInsetStart(UiUtils.dpToPx(getContext(), 24.0f));
        itemDecoration.setDividerThickness(UiUtils.dpToPx(getContext(), 0.5f));
        itemDecoration.setDividerColor(ThemeColors.getColor(recyclerView, ColorIds.divider_color));
        recyclerView.addItemDecoration(itemDecoration);
        // The menu gets a single Dismiss entry with id 1, which onContextItemSelected matches.
        recyclerView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            @Override
            public final void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
                MentionsListFragment.addContextMenuItems(contextMenu, view, contextMenuInfo);
            }
        });
        recyclerView.addOnScrollListener(new EndOfListScrollListener() {

            @Override
            public void onLoadMore() {
                Log.v("MentionsListFragment", "onLoadMore()");
                // This skips the load while any fetch is still REQUESTING, so pages are not
                // requested twice. getValue() is dereferenced directly, so the mentions result
                // must already hold a value when the list end is reached.
                if (MentionsListFragment.this.viewModel.getMentionsResult().getValue().getState() != AsyncResult.RequestState.REQUESTING) {
                    MentionsListFragment.this.viewModel.fetchMentionsList(true);
                }
            }
        });
        recyclerView.setAdapter(this.adapter);
        this.progressBar = view.findViewById(ViewIds.progress_bar);
        this.emptyView = view.findViewById(ViewIds.empty_view);
        // Tied to the view lifecycle at RESUMED, so the menu is added once the view resumes and
        // taken away when it drops below that state.
        requireActivity().addMenuProvider(new MenuProvider() {

            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                menuInflater.inflate(MenuRes.menu_mention_list, menu);
                View actionView = menu.findItem(ViewIds.menu_dismiss_all).getActionView();
                // The button reference exists only from this point, so setDismissAllEnabled does
                // nothing before the menu is built; the next lines sync its state with the current
                // rows.
                MentionsListFragment.this.dismissAllButton = (Button) actionView.findViewById(ViewIds.action_button);
                MentionsListFragment.this.dismissAllButton.setText(StringRes.dismiss_all);
                MentionsListFragment.this.dismissAllButton.setOnClickListener(v -> onDismissAllClicked(v));
                if (MentionsListFragment.this.adapter != null) {
                    MentionsListFragment.this.setDismissAllEnabled(!MentionsListFragment.this.adapter.getItems().isEmpty());
                }
            }

            private void onDismissAllClicked(View v) {
                AnalyticsTracker.getInstance().logEvent("mention_list", "dismiss_all");
                MentionsListFragment.this.showDismissAllDialog(MentionsListFragment.this.getContext());
            }

            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {
                // The dismiss-all action has its own click listener, so menu selection is never
                // handled here.
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
        // The view model is assigned last. The lambdas above read it only when they later run, and
        // onStart needs it to be set.
        this.viewModel = new ViewModelProvider(this, SignViewModelFactory.getOrCreateInstance(ApplicationDelegate.getInstance().getApplication())).get(MentionsViewModel.class);
    }

    /**
     * A null check is needed because the button is created only when the menu is inflated.
     */
    private void setDismissAllEnabled(boolean enabled) {
        Button button = this.dismissAllButton;
        if (button != null) {
            button.setEnabled(enabled);
        }
    }

    /**
     * The up arrow is enabled only when the host is an AppCompatActivity, but the navigation click
     * handler is attached in every case.
     */
    private void setupToolbar(Activity activity, Toolbar toolbar) {
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity baseActivity = (AppCompatActivity) activity;
            baseActivity.setSupportActionBar(toolbar);
            ActionBar actionBar = baseActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                MentionsListFragment.this.onNavigateBack(view);
            }
        });
    }

    private void onNavigateBack(View v) {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    /**
     * The confirm text is tinted with the theme's dismiss color, with 0 as the fallback value.
     * Confirming leads to removeAllMentions, while cancel just closes the dialog.
     */
    private void showDismissAllDialog(Context context) {
        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(context);
        alertDialogBuilder.setTitleId(StringRes.dismiss_all_title).setMessageId(StringRes.dismiss_all_message).setPositiveButton(AndroidUtils.colorText(getString(StringRes.dismiss_all), ThemeColors.getColor(requireContext(), ColorIds.dismiss_text_color, 0)), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                MentionsListFragment.this.onDismissAllConfirmed(dialogInterface, i);
            }
        }).setNegativeButton(StringRes.cancel, null);
        alertDialogBuilder.showDialog();
    }

    private void onDismissAllConfirmed(DialogInterface dialog, int which) {
        this.viewModel.removeAllMentions();
    }

    private static void addContextMenuItems(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        contextMenu.add(0, 1, 0, StringRes.dismiss);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // A missing menu info, or any item id other than the Dismiss entry's 1, is passed to the
        // default handling.
        AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (itemId != 1 || adapterContextMenuInfo == null) {
            return super.onContextItemSelected(item);
        }
        // The context menu position indexes the adapter. The row disappears only when
        // removeMentionObserver sees COMPLETED.
        this.viewModel.removeMention(this.adapter.getItem(adapterContextMenuInfo.position));
        AnalyticsTracker.getInstance().logEvent("mention_list", "dismiss_item");
        return true;
    }

    private void onMentionClicked(MentionItem item) {
        // MentionsCallback finishes the activity once the chat opens, and also on the not-found
        // error after queueing a dialog.
        ClientInternal.openChat(item.getBinderId(), item.getItemId(), true, new MentionsCallback(this));
        AnalyticsTracker.getInstance().logEvent("mention_list", "mention_item");
    }
}
