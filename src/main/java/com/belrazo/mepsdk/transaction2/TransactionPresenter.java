/*
 * Holds a transaction and the chosen step and step action, and pushes that action's mandatory-read
 * attachments to the view. selectStep resolves ids to objects, attachView registers on the default
 * EventBus and loads the list, and cleanup unregisters. Loading needs the transaction, step and
 * action all set, so setTransaction and selectStep must run before attachView. Code 209 events are
 * forwarded to the view as marked attachments.
 */
package com.belrazo.mepsdk.transaction2;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.vo.MandatoryReadAttachmentVO;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;

import app.feed.model.ActionResult;

import app.ui.BasePresenter;

public class TransactionPresenter extends BasePresenter<TransactionView, BinderTransaction> {


    private BinderTransaction.Step step;
    private BinderTransaction.StepAction stepAction;

    private BinderTransaction transaction;

    /**
     * Shows nothing if any of the transaction, step or action is missing.
     */
    private void loadTransactionItems() {
        if (TransactionPresenter.this.transaction != null
                && TransactionPresenter.this.step != null && TransactionPresenter.this.stepAction != null) {
            List<BinderTransaction.MandatoryReadAttachment> mandatoryReadAttachmentList =
                    transaction.getMandatoryReadAttachments(step, stepAction);
            if (this.view != null) {
                this.view.showTransactions(mandatoryReadAttachmentList);
            }
        }

    }

    public void attachView(TransactionView view) {
        super.attachView(view);
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        loadTransactionItems();

    }

    @Override
    public void cleanup() {
        super.cleanup();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    public void setTransaction(BinderTransaction binderTransaction) {
        transaction = binderTransaction;
    }

    /**
     * Empty ids leave the previous selection unchanged. The first step with a matching id wins.
     * The action is searched in whatever step is held afterwards, which can be one kept from an
     * earlier call if no step matched.
     */
    public void selectStep(String stepId, String stepActionId) {
        if (TextUtils.isEmpty(stepId)
                || TextUtils.isEmpty(stepActionId)) {
            return;
        }
        if (transaction != null) {
            for (BinderTransaction.Step step : transaction.getSteps()) {
                if (TextUtils.equals(step.getId(), stepId)) {
                    this.step = step;
                    break;
                }
            }
        }
        if (step != null) {
            for (BinderTransaction.StepAction action : step.getActions()) {
                if (TextUtils.equals(action.id, stepActionId)) {
                    this.stepAction = action;
                    break;
                }
            }
        }
    }

    @Subscribe
    public void onSubscribeEvent(ActionResult result) {
        // Only code 209 is handled, and its payload must be a MandatoryReadAttachmentVO.
        if (result.getCode() == 209
                && this.view != null) {
            this.view.onAttachmentMarked((MandatoryReadAttachmentVO) result.getPayload());
        }

    }
}
