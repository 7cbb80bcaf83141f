/*
 * Abstract base fragment that shows one transaction's details. It acts as the view for
 * TransactionPresenter2, which createPresenter builds and which is reached as super.presenter, and
 * as the action listener for TransactionViewHolder, which is held in this class's own presenter
 * field. Presenter callbacks about steps and attachments are passed to the view holder for
 * rebinding. User actions coming from the holder (errors, results, completions) are passed to the
 * presenter for submission, and some also trigger a callback-URL request. The options menu offers
 * a pin toggle when canEdit allows it, plus a chat item when the fragment was opened with start
 * tag 5; onOptionsItemSelected handles both ids.
 */
package com.belrazo.mepsdk.transaction2;

import app.ApplicationDelegate;
import app.feed2.AbsFlowDetailsFragment;
import app.resources.MepClient;
import app.resources.StringRes;
import app.resources.ViewIds;

import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.binderlist.WebApp;
import com.belrazo.mepsdk.quicklink.QuickLinkBrowser;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import webapp.WebAppConfig;

/**
 * The base fragment showing the details of a transaction
 */
public abstract class TransactionDetailFragment extends AbsFlowDetailsFragment<TransactionPresenter2, BinderTransaction, TransactionViewHolder> implements TransactionView2, TransactionViewHolder.TransactionActionListener {
    public static final String TAG = "h";

    /**
     * The view holder that renders the transaction. It shadows the inherited presenter field, so
     * plain presenter means this holder and super.presenter means the TransactionPresenter2; the
     * forwarding methods null-check it before use.
     */
    public TransactionViewHolder presenter;

    private void goBack(View v) {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    private long getFeedSequence() {
        // Returns 0 both when there are no arguments and when the key is absent.
        return getArguments() != null ? getArguments().getLong("feed_sequence", 0L) : 0L;
    }

    protected boolean isStartFromTag() {
        // True only when arguments exist, contain the key and hold exactly 5. An absent key gives
        // false instead of falling through to getInt's default.
        return getArguments() != null && getArguments().containsKey("arg_start_from_tag") && (getArguments().getInt("arg_start_from_tag") == 5);
    }

    @Override
    protected void initExtras() {
        // The toolbar is installed as the support action bar even when showToolbar hides it with
        // GONE. setHasOptionsMenu is needed for onCreateOptionsMenu to be called at all.
        toolbar = (MaterialToolbar) findViewById(ViewIds.toolbar);
        toolbar.setVisibility(showToolbar() ? View.VISIBLE : View.GONE);
        toolbar.setNavigationOnClickListener(this::goBack);
        setHasOptionsMenu(true);
        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected TransactionPresenter2 createPresenter() {
        return new TransactionPresenter2();
    }

    @Override
    public void showAttachments(List<BinderEntity> list) {
        if (presenter != null) {
            presenter.bindLinkedItems(list);
        }
    }

    @Override
    public void onIdsChanged(List<Long> list) {
        if (presenter != null) {
            presenter.retryAction(list);
        }
    }

    @Override
    public void onStepIdsUpdated(List<Long> list) {
        if (presenter != null) {
            presenter.onItemsChanged(list);
        }
    }

    @Override
    public void onTransactionUpdated() {
        // Skips the refresh once the fragment is detached from its activity.
        if (getActivity() == null) {
            return;
        }
        // notify the first item
        if (feedAdapter != null) {
            feedAdapter.notifyItemChanged(0);
        }
    }

    @Override
    public void showLoading() {
        if (entity != null && toolbar != null) {
            // Both the entity and the toolbar may still be unset here, so the title is set only
            // when both exist.
            toolbar.setTitle(((BinderTransaction) this.entity).getTitle());
        }
    }


    @Override
    public void onStepsUpdated(List<BinderTransaction.Step> list, BinderTransaction.Step currentStep, BinderTransaction.StepAction currentAction) {
        // Step ids are collected in list order; an empty list still submits an empty id list.
        List<String> stepIds = new ArrayList<>();
        for (BinderTransaction.Step s : list) {
            stepIds.add(s.getId());
        }
        // The callback URL request is sent only after the step ids are submitted, and is skipped
        // entirely when the presenter is null.
        if (super.presenter != null) {
            super.presenter.submitStepIds(stepIds);
            TransactionPresenter2.sendRequestToCallbackUrl((BinderTransaction) entity, currentStep, currentAction);
        }
    }

    @Override
    public void showBinderInfo(BoardItem binder) {
        // Once the base class has handled the binder, the binder listener is unregistered, then
        // the transaction and its attachments are reloaded.
        super.showBinderInfo(binder);
        if (super.presenter != null) {
            super.presenter.unregisterBinderListener();
            super.presenter.loadTransaction();
            super.presenter.refreshAttachments();
        }
    }

    @Override
    public void showStepsLoaded(List<BinderTransaction.Step> list) {
        if (presenter != null) {
            presenter.bindContent();
        }
    }

    @Override
    public void showUpdatedSteps(List<BinderTransaction.Step> list) {
        if (presenter != null) {
            presenter.bindContent();
        }
    }

    @Override
    public void showStepList(List<BinderTransaction.Step> steps) {
        if (presenter != null) {
            presenter.bindContent();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The pin item depends only on canEdit in both branches; only the tag branch adds chat.
        // The label follows the current pin: a non-empty pin shows unpin, an empty one shows pin.
        if (isStartFromTag()) {
            if (canEdit()) {
                menu.add(Menu.NONE, 1026, 2, getString(!TextUtils.isEmpty(((BinderTransaction) this.entity).getPin()) ? StringRes.unpin : StringRes.pin));
            }
            menu.add(Menu.NONE, 1023, 3, StringRes.chat);
        } else {
            if (canEdit()) {
                menu.add(Menu.NONE, 1026, 2, getString(!TextUtils.isEmpty(((BinderTransaction) this.entity).getPin()) ? StringRes.unpin : StringRes.pin));
            }
        }
        // Closes the menu when nothing was added, for example when not started from the tag and
        // canEdit is false. getActivity is not null-checked here.
        if (menu.size() == 0) {
            getActivity().closeOptionsMenu();
        }
    }

    @Override
    protected void buildContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the application-wide hidden-items collection on every destroy, so other users of
        // that collection lose its contents too.
        ApplicationDelegate.getInstance().getHiddenItems().clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Home finishes the activity, whereas the toolbar navigation click calls
            // onBackPressed.
            getActivity().finish();
        } else if (id == 1026) {
            if (super.presenter != null) {
                // pin is true when the entity has no pin, so selecting the item toggles: an empty
                // pin sends setPin(..., true) and a non-empty pin sends false, matching the label
                // chosen in onCreateOptionsMenu.
                boolean pin = TextUtils.isEmpty(((BinderTransaction) this.entity).getPin());
                super.presenter.setPin("transaction", this.entity.getId(), pin);
            }
        } else if (id == 1023) {
            // The feed sequence falls back to 0 when the argument is missing.
            MepClient.openChat(((BinderTransaction) this.entity).getCustomFolderNameOrDefault(), getFeedSequence(), null);
        }

        // Delegates to the base class for every id, including ids already handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStepDone(BinderTransaction.Step step, Callback<Void> callback) {

    }

    @Override
    public void onCallback(Callback<Void> callback) {
        if (super.presenter != null) {
            // When presenter is null the callback is not passed anywhere by this method.
            super.presenter.updateTransactionViewTime(callback);

        }
    }

    @Override
    public void onActionError(BinderTransaction.Step step, BinderTransaction.StepAction stepAction, int actionStatus, String errorCode, String errorMessage) {
        if (super.presenter != null) {
            // Error code and message are submitted first, then the callback URL is notified for
            // the same step and action.
            super.presenter.submitStepDetails(step, stepAction, actionStatus, errorCode, errorMessage);
            TransactionPresenter2.sendRequestToCallbackUrl((BinderTransaction) entity, step, stepAction);
        }
    }

    @Override
    public void onActionResult(BinderTransaction.Step step, BinderTransaction.StepAction stepAction, int actionStatus, WebAppConfig webAppConfig) {
        Log.d(TAG, "onLaunchWebApp(), stepStatus={}", actionStatus);
        if (super.presenter != null) {
            // A result carries no error code or message, so both are passed as null.
            super.presenter.submitStepDetails(step, stepAction, actionStatus, null, null);
        }
        // The browser is launched even when the presenter is null. Only the step-detail submission
        // depends on it, and webAppConfig is read without a null check.
        WebApp config = new WebApp();
        config.setUrl(webAppConfig.getUrl());
        config.setShowScreenshot(1);
        config.setHttpMethod(webAppConfig.getHttpMethod());
        config.setPostData(webAppConfig.getPostData());
        startActivity(QuickLinkBrowser.newIntent(getContext(), config));
    }

    @Override
    public void onActionCompleted(BinderTransaction.Step step, BinderTransaction.StepAction stepAction, String result) {
        if (super.presenter != null) {
            // Unlike onActionError, completion submits only the message and sends no callback-URL
            // request.
            super.presenter.submitStepMessage(step, stepAction, result);
        }
    }

    public boolean canEdit() {
        // Checks run in order: a user-type binder always returns false, a pinEditorType of 0
        // returns true, and anything else, including a null binder, falls back to the profile
        // setting.
        if (this.binder != null && this.binder.isTypeUser()) {
            return false;
        }
        if (binder != null && binder.getPinEditorType() == 0) {
            return true;
        }
        return MyProfileInteractorImpl.getInstance().getSettings().canEditPin();
    }

    @Override
    public void onEntityOpened(EntityBase entity) {
        // Passes this binder, this transaction and the opened entity, along with whether the
        // fragment was started from the tag; the other flags are fixed.
        Navigator.navigateToMandatoryAttachments(getActivity(), this.binder, this.entity, entity, null, true, true, false, isStartFromTag(), true);
    }
}
