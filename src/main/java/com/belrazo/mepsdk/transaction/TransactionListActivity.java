/*
 * Hosts a stack of transaction fragments in one container and shows a sync progress strip driven
 * by a ProcessPresenter. onCreate adds the root TransactionFragment, or after recreation finds the
 * restored fragments and rebinds their listeners; list callbacks then push search, summary or
 * filter fragments onto the back stack. Filter results go back to the list or the summary
 * fragment, and a TransactionSelectFragment's selection is handed to the filter fragment when back
 * is pressed. A back stack listener asks the presenter for fresh progress while a list or summary
 * fragment is in the container, and hides the strip otherwise.
 */
package com.belrazo.mepsdk.transaction;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseActivity;
import app.transaction.search.TransactionSearchFragment;
import binder.approval.ProcessPresenter;
import binder.approval.ProcessPresenterImpl;
import binder.approval.ProcessView;
import binder.approval.TransactionSelectFragment;
import transaction.ui.TransactionListFragment;
import transactionfilter.TransactionFilter;
import transactionfilter.TransactionFilterFragment;

import com.belrazo.mepsdk.widget.ProgressLineView;
import com.belrazo.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TransactionListActivity extends BaseActivity implements ProcessView, View.OnClickListener {
    public static final String TAG = TransactionListActivity.class.getName();

    /**
     * Root fragment, either created in onCreate or recovered from the FragmentManager after
     * recreation.
     */
    private TransactionFragment listFragment;
    /**
     * Replaced with a new instance each time a filter screen opens, so callbacks always reach the
     * latest one.
     */
    private TransactionFilterFragment filterFragment;
    private TransactionListFragment summaryFragment;

    private ProcessPresenter presenter;

    private View progressContainer;
    private ImageView iconView;
    private TextView actionView;
    private TextView messageView;
    private ProgressLineView progressView;

    /**
     * FLAG_ACTIVITY_NEW_TASK is added only for an Application context, because Android requires a
     * new task when an activity is started from outside an activity.
     */
    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, TransactionListActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * No-op until a summary fragment exists; callers run it right after creating or restoring one.
     */
    private void bindSummaryCallbacks() {
        if (null == summaryFragment) {
            return;
        }

        summaryFragment.setListener(new TransactionListFragment.ActionListener() {
            @Override
            public void onClear() {
                FragmentManager fragmentManager = getSupportFragmentManager();
                TransactionSearchFragment searchFragment = new TransactionSearchFragment();
                fragmentManager.beginTransaction().add(ViewIds.fragment_container, searchFragment, TransactionSearchFragment.TAG).addToBackStack(TransactionSelectFragment.TAG).commit();
                // commit() only schedules the transaction, so arguments set right after it are
                // still in place before the fragment is created.
                Bundle args = new Bundle();
                args.putBoolean("arg_closed", true);
                searchFragment.setArguments(args);
            }

            @Override
            public void onExport(List<TransactionFilter> transactions) {
                filterFragment = new TransactionFilterFragment();
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction().add(ViewIds.fragment_container, filterFragment, TransactionFilterFragment.TAG).addToBackStack(TransactionFilterFragment.TAG).commit();

                Bundle args = new Bundle();
                args.putBoolean("arg_closed", true);
                // The cast requires the passed list to be a Serializable implementation such as
                // ArrayList; any other list type throws ClassCastException here.
                args.putSerializable("arg_transaction_filter", (Serializable) transactions);
                filterFragment.setArguments(args);

                // This listener always sends results to the summary fragment; bindFilterCallbacks
                // sets up the same routing from arg_closed when the fragment is restored.
                filterFragment.setListener(new TransactionFilterFragment.FilterListener() {
                    @Override
                    public void onFiltersApplied(ArrayList<TransactionFilter> filters) {
                        if (summaryFragment != null) {
                            summaryFragment.updateTransactions(filters);
                        }
                    }

                    @Override
                    public void onPickerRequested(Bundle args) {
                        TransactionSelectFragment selectFragment = new TransactionSelectFragment();
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        fragmentManager.beginTransaction().add(ViewIds.fragment_container, selectFragment, TransactionSelectFragment.TAG).addToBackStack(TransactionSelectFragment.TAG).commit();
                        selectFragment.setArguments(args);
                    }
                });

            }
        });

    }

    /**
     * Applied filters go to listFragment as participants, or to summaryFragment when the filter
     * screen was opened from the summary (arg_closed). A picker request opens a
     * TransactionSelectFragment, and its selection comes back to filterFragment through
     * onBackPressed.
     */
    private void bindFilterCallbacks() {
        if (null == filterFragment) {
            return;
        }

        final Bundle filterArgs = filterFragment.getArguments();
        // Read once at binding time; missing arguments or a missing key give false, so results go
        // to the list fragment.
        final boolean fromSummary = filterArgs != null && filterArgs.getBoolean("arg_closed");
        filterFragment.setListener(new TransactionFilterFragment.FilterListener() {
            @Override
            public void onFiltersApplied(ArrayList<TransactionFilter> filters) {
                if (fromSummary) {
                    if (summaryFragment != null) {
                        summaryFragment.updateTransactions(filters);
                    }
                } else if (listFragment != null) {
                    listFragment.setParticipants(filters);
                }
            }

            @Override
            public void onPickerRequested(Bundle args) {
                TransactionSelectFragment selectFragment = new TransactionSelectFragment();
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction().add(ViewIds.fragment_container, selectFragment, TransactionSelectFragment.TAG).addToBackStack(TransactionSelectFragment.TAG).commit();
                selectFragment.setArguments(args);
            }
        });
    }

    /**
     * Three states, for example: total 10, progress 4, error 1 gives 5 < 10, so the bar shows 0.5
     * with the syncing text; total 10, progress 7, error 3 reaches 10, so the failure text "3 of
     * 10" and the action button appear and the strip hides after 5000 ms; progress equal to total
     * hides the strip at once.
     */
    @Override
    public void showProcessingInfo(int total, int progress, int error) {
        Log.d(TAG, "updateProcessView " + total + " - " + progress + " - " + error);
        if (total > 0) {
            if (total == progress) {
                progressContainer.setVisibility(View.GONE);
            } else {
                progressContainer.setVisibility(View.VISIBLE);
                if ((progress + error) < total) {
                    iconView.setVisibility(View.GONE);
                    actionView.setVisibility(View.GONE);
                    messageView.setText(StringRes.syncing_transaction);
                    progressView.setProgress((float) (progress + error) / total);
                } else {
                    if (error > 0) {
                        iconView.setVisibility(View.VISIBLE);
                        actionView.setVisibility(View.VISIBLE);
                        messageView.setText(getString(StringRes.sync_failed_x_of_y, error, total));
                        progressView.setProgress(0);

                        // Message 0 is the pending auto-hide; onClick removes it when the user
                        // cancels.
                        hideHandler.sendEmptyMessageDelayed(0, 5000);
                    }

                }
            }
        } else {
            progressContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Negative translation lifts the strip by the height of the list fragment's bottom area, so
     * the two do not overlap.
     */
    public void setOffsetY(int offsetY) {
        progressContainer.setTranslationY(-offsetY);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        int size = fragments.size();
        // A single fragment means only the root is showing; it handles back itself and nothing is
        // popped.
        if (size <= 1) {
            if (listFragment != null) {
                listFragment.handleBackPressed();
            }
        } else {
            // getFragments lists fragments in the order they were added, so the last one is the
            // screen on top.
            Fragment top = fragments.get(size - 1);
            if (top instanceof TransactionFilterFragment) {
                // Nothing to do now;
            } else {
                if (top instanceof TransactionSelectFragment) {
                    if (filterFragment != null) {
                        // The selection has to be delivered before popBackStack removes the select
                        // fragment and its state.
                        filterFragment.onSelectionResult(top.getArguments().getInt("arg_request_code"),
                                ((TransactionSelectFragment) top).getSelectedItems());
                    }
                }
            }
            fragmentManager.popBackStack();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the progress action view is registered with this listener, in onCreate.
        if (v.getId() == ViewIds.tv_progress_action) {
            if (presenter != null) {
                presenter.cancelProcess();
                // Drops the pending auto-hide so a delayed message cannot hide the strip after the
                // cancel.
                hideHandler.removeMessages(0);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(LayoutRes.activity_transaction_list);

        // Views are looked up before the back stack listener is registered, because that listener
        // can call showProcessingInfo, which uses them.
        progressContainer = findViewById(ViewIds.progress_container);
        iconView = findViewById(ViewIds.iv_progress_icon);
        actionView = findViewById(ViewIds.tv_progress_action);
        actionView.setOnClickListener(this);

        messageView = findViewById(ViewIds.tv_progress_message);
        progressView = findViewById(ViewIds.progress_line);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // With fragments added rather than replaced, this returns the most recently added
                // fragment in the container.
                Fragment topFragment = fragmentManager.findFragmentById(ViewIds.fragment_container);
                if (topFragment instanceof TransactionFragment || topFragment instanceof TransactionListFragment) {
                    if (presenter != null) {
                        presenter.refreshProcessing();
                    }
                } else {
                    showProcessingInfo(0, 0, 0);
                }
            }
        });


        // The FragmentManager restores the fragments itself, but these fields and the listeners
        // are lost, so fragments are matched by type and rebound. If several instances of one type
        // exist, the last one in the list is kept.
        if (savedInstanceState != null) {
            List<Fragment> fragments = fragmentManager.getFragments();
            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    if (fragment instanceof TransactionFragment) {
                        listFragment = (TransactionFragment) fragment;
                    } else if (fragment instanceof TransactionFilterFragment) {
                        filterFragment = (TransactionFilterFragment) fragment;
                    } else if (fragment instanceof TransactionListFragment) {
                        summaryFragment = (TransactionListFragment) fragment;
                    }
                }

                bindFilterCallbacks();
                bindSummaryCallbacks();
            }
        } else {
            // Adds the root only when the container is empty.
            if (fragmentManager.findFragmentById(ViewIds.fragment_container) == null) {
                Bundle args = new Bundle();
                listFragment = new TransactionFragment();
                listFragment.setArguments(args);

                // The root is added to the back stack too; onBackPressed never pops it because it
                // only pops when more than one fragment exists.
                fragmentManager.beginTransaction().add(ViewIds.fragment_container, listFragment, TransactionFragment.TAG).addToBackStack(TransactionFragment.TAG).commit();
            }
        }


        // Runs on both the fresh and the restored path, so the root listener is set again after
        // recreation.
        if (listFragment != null) {
            listFragment.setListener(new TransactionFragment.TransactionListener() {
                @Override
                public void onExportRequested() {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    TransactionSearchFragment searchFragment = new TransactionSearchFragment();
                    fragmentManager.beginTransaction().add(ViewIds.fragment_container, searchFragment, TransactionSearchFragment.TAG).addToBackStack(TransactionSelectFragment.TAG).commit();
                }

                @Override
                public void onAddRequested() {
                    summaryFragment = new TransactionListFragment();
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    fragmentManager.beginTransaction().add(ViewIds.fragment_container, summaryFragment, TransactionListFragment.TAG).addToBackStack(TransactionSelectFragment.TAG).commit();
                    // Bound after commit, while summaryFragment already points at the new
                    // instance.
                    bindSummaryCallbacks();
                }

                @Override
                public void onShareRequested(List<TransactionFilter> transactions) {
                    filterFragment = new TransactionFilterFragment();
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    fragmentManager.beginTransaction().add(ViewIds.fragment_container, filterFragment, TransactionFilterFragment.TAG).addToBackStack(TransactionFilterFragment.TAG).commit();
                    Bundle args = new Bundle();
                    // No arg_closed is set here, so bindFilterCallbacks sends applied filters to
                    // listFragment.setParticipants.
                    args.putSerializable("arg_transaction_filter", (Serializable) transactions);
                    filterFragment.setArguments(args);

                    bindFilterCallbacks();
                }

                @Override
                public void onBottomHeightChanged(int height) {
                    setOffsetY(height);
                }
            });
        }

        // The presenter is created last; until then the back stack listener and onClick skip it
        // through their null checks. attachView lets it call showProcessingInfo.
        presenter = new ProcessPresenterImpl();
        presenter.initialize(null);
        presenter.attachView(this);
    }

    @Override
    protected void onDestroy() {
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        // Removes a pending auto-hide so it cannot touch the views after the activity is
        // destroyed.
        hideHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button is routed through onBackPressed so it follows the same fragment popping
        // and selection hand-off; super is still called afterwards.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, the
     * main thread. Every message, whatever its what value, hides the strip.
     */
    Handler hideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            progressContainer.setVisibility(View.GONE);
        }
    };


}
