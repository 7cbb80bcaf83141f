/*
 * Renders a transaction header: the progress ring, the status text, the step rows and the action
 * panel. bindContent groups steps into summaries with TransactionItemHelper, works out how many
 * stages are finished and which step is active, and binds the rows. It then sets the status text
 * and the ring, and calls updateButtons to show or hide the actions of the active step.
 * lastSelectedId remembers whose buttons were shown last, so switching steps clears the
 * application's hidden items. getStyle, isSelected, isExpanded and isSelectable are hooks with
 * fixed defaults here.
 */
package app.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.ui.widget.TransactionProgressView;
import com.belrazo.mepsdk.action.CoverRenderer;
import com.belrazo.mepsdk.transaction2.TransactionViewHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ApplicationDelegate;
import app.feed2.BaseFeedViewHolder;

import app.resources.ColorIds;
import app.resources.ColorRes;
import app.resources.StringRes;

import app.theme.ThemeColors;

public class TransactionStatusBinder extends TransactionViewHolder {

    /**
     * Starts empty, so the first buttons shown never clear the hidden items.
     */
    private String lastSelectedId = "";

    public TransactionStatusBinder(Context context, View itemView, BaseFeedViewHolder.FeedItemListener feedCallback, TransactionViewHolder.TransactionActionListener commentCallback, boolean user) {
        super(context, itemView,feedCallback,commentCallback,user);
    }

    @Override
    public void bindContent() {
        // View type 100 shows only the progress and skips everything else.
        if(model.getViewType() == 100) {
            bindProgress();
            return;
        }
        int status = model.getStatus();
        List<BinderTransaction.Step> transactionSteps = ((BinderTransaction)model).getSteps();
        List<TransactionSummary> items = TransactionItemHelper.buildItems(((BinderTransaction)model).getStepGroupProgressList(), transactionSteps, isSelectable());
        // Type 1 from classifyItems is treated as a single group and gets one row per step.
        int type = TransactionItemHelper.classifyItems(items);

        // Transaction status 50 or 40 maps to CANCEL, 30 to DONE, and anything else to PROGRESS.
        TransactionProgressView.Status upStatus = TransactionProgressView.Status.PROGRESS;
        if(status == 50) {
            upStatus = TransactionProgressView.Status.CANCEL;
        } else if(status == 40) {
            upStatus = TransactionProgressView.Status.CANCEL;
        } else if(status == 30){
            upStatus = TransactionProgressView.Status.DONE;
        }

        // Old rows are removed first so repeated binds don't duplicate them.
        if(stepsList != null) stepsList.removeAllViews();

        int activeStage = 0;
        BinderTransaction.Step activeStep = null;
        int count = 0;
        // With null or empty items, the status text, the ring and the buttons keep their previous
        // state.
        if(items != null && !items.isEmpty()) {
            int orderNumber = Integer.MIN_VALUE;
            if(type == 1) {
                // A single group is shown as one row per step.
                List<TransactionSummary> subItems = new ArrayList<>();
                // Only the first summary is used. For example, three steps with stages 20, 20 and
                // 10 give activeStage 2, count 3 and the text "2/3".
                TransactionSummary parent = items.get(0);
                for(BinderTransaction.Step item : parent.getItems()) {
                    subItems.add(new TransactionSummary(parent.getOrderNumber(),null, Arrays.asList(item)));
                }
                for (TransactionSummary step : subItems) {
                    TransactionItemHelper.bindItemView(context,stepsList, this.model, step, parent.getOrderNumber(), 0, 0, 1, getStyle(), listener);
                    if(step.getStage() >= 20 ) {
                        activeStage++;
                    }
                    if(step.hasActiveUser()) {
                        // The first active step found is kept, and a later one replaces it while
                        // the kept step's status is 20, 30 or 40.
                        if(activeStep == null ||
                                activeStep.getStatus() == 20
                                || activeStep.getStatus() == 30
                                || activeStep.getStatus() == 40
                            ) {
                            activeStep = step.findActiveItem();
                        }
                    }
                }
                count = subItems.size();
            }
            else {
                // current numbers the runs of equal consecutive order numbers from 1, and
                // currentStage is that number for the open order number.
                int current = 0;
                int openOrderNumber = Integer.MIN_VALUE;
                int currentStage = 0;
                for (TransactionSummary summary : items) {
                    // openOrderNumber takes the order number of the first summary with stage below
                    // 20. Later open summaries only overwrite it with the same number, so it stays
                    // fixed.
                    if (summary.getStage() < 20) {
                        // Find current STAGE for the transaction.
                        if (openOrderNumber == Integer.MIN_VALUE || openOrderNumber == summary.getOrderNumber()) {
                            openOrderNumber = summary.getOrderNumber();
                        }
                    }
                    if(summary.getOrderNumber() != orderNumber) {
                        current++;
                        orderNumber = summary.getOrderNumber();
                    }
                    // Summaries at or after the open one match here, but after the open summary
                    // the order number never changes again, so currentStage keeps the open stage's
                    // index.
                    if(summary.getOrderNumber() == openOrderNumber) currentStage = current;

                    if(summary.hasActiveUser()) {
                        if(activeStep == null ||
                                activeStep.getStatus() == 20
                                || activeStep.getStatus() == 30
                                || activeStep.getStatus() == 40) {
                            activeStep = summary.findActiveItem();
                        }
                    }
                }
                // If no summary has a stage below 20, currentStage stays 0 and every summary
                // counts as finished. For example, order numbers 1, 1, 2, 3 with the first open
                // summary at order 2 give currentStage 2, one finished stage and the text "1/4".
                int finishedStages = currentStage == 0 ? items.size() : currentStage - 1;
                // DONE forces a full ring whatever the stages say.
                activeStage = upStatus == TransactionProgressView.Status.DONE ? items.size() : finishedStages;
                orderNumber = Integer.MIN_VALUE;
                int subIndex = 0;
                for(TransactionSummary step : items) {
                    if (step.getOrderNumber() != orderNumber) {
                        // subIndex repeats the 1-based stage numbering for each row.
                        subIndex++;
                        orderNumber = step.getOrderNumber();
                    }
                    // The open order number and currentStage let each row mark itself as current.
                    TransactionItemHelper.bindItemView(context,stepsList, this.model, step, openOrderNumber, subIndex, currentStage, type, getStyle(), listener);
                }
                count = items.size();
            }

            // Checks run in this order: cancel, done, the isSelected hook (which shows the
            // canceled text), the isExpanded hook, and finally the "finished/total" counter.
            if(upStatus == TransactionProgressView.Status.CANCEL) {
                statusText.setText(context.getString(StringRes.status_canceled));
                statusText.setTextColor(context.getResources().getColor(ColorRes.status_canceled));
            } else if(upStatus == TransactionProgressView.Status.DONE) {
                statusText.setText(context.getString(StringRes.status_completed));
                statusText.setTextColor(context.getResources().getColor(ColorRes.status_completed));
            } else if(isSelected()) {
                statusText.setText(context.getString(StringRes.status_canceled));
                statusText.setTextColor(context.getResources().getColor(ColorRes.status_canceled));
            } else if(isExpanded()) {
                statusText.setText(context.getString(StringRes.status_expanded));
                statusText.setTextColor(ThemeColors.resolveColor(statusText, ColorIds.status_text));
            } else {
                statusText.setTextColor(ThemeColors.resolveColor(statusText, ColorIds.status_text));
                statusText.setText(activeStage + "/" + count);
            }

            // Ring maximum and progress use the same count and activeStage as the text.
            progressView.setMaxNum(count);
            progressView.setProgressNum(activeStage);
            progressView.setStartAngle(-90);
            progressView.setStatus(upStatus);

            updateButtons(status,activeStep);
        }
    }

    protected void updateButtons(int status, BinderTransaction.Step currentStep) {
        // Everything is hidden first, and only the branches below show the panel again.
        actionsPanel.setVisibility(View.GONE);
        if(timeText != null) timeText.setVisibility(View.GONE);
        if (model.hasActionableStep() && currentStep != null) {
            // Step status 10, or a pending action in TransactionProcessor, shows the spinner and
            // hides the buttons.
            if (10 == currentStep.getStatus() ||
                    TransactionProcessor.getInstance().hasPendingAction(model, currentStep)) {
                actionsPanel.setVisibility(View.VISIBLE);
                processingView.setVisibility(View.VISIBLE);
                processingView.startAnimation();
                actionInProgress = true;
                actionButtons.setVisibility(View.GONE);
            } else {
                // Buttons show for step status 0 or 50. The last argument is true only while the
                // transaction status is 10, and any other step status hides the panel.
                if (currentStep.getStatus() == 0 || currentStep.getStatus() == 50) {
                    // Hidden items are cleared only when switching to a different step than last
                    // shown, not on the first step or the same step.
                    if (!TextUtils.isEmpty(lastSelectedId) && !TextUtils.equals(lastSelectedId, currentStep.getId())) {
                        ApplicationDelegate.getInstance().getHiddenItems().clear();
                    }
                    lastSelectedId = currentStep.getId();
                    actionsPanel.setVisibility(View.VISIBLE);
                    processingView.setVisibility(View.GONE);
                    actionInProgress = false;
                    bindActionButtons(model, currentStep, status == 10);
                }
                else {
                    actionsPanel.setVisibility(View.GONE);
                }
            }
        } else if (model.getType() == 77) {
            List<BinderTransaction.Step> steps = ((BinderTransaction)model).getSteps();
            // Only the first step of a multi-step workflow is handled here.
            if (currentStep != null && steps.size() > 1 && steps.get(0).getSequence() == currentStep.getSequence()) {
                if (status != 10) {
                    actionsPanel.setVisibility(View.GONE);
                } else if (currentStep.getStatus() == 10 ||
                        TransactionProcessor.getInstance().hasPendingAction(model, currentStep)) {
                    actionsPanel.setVisibility(View.VISIBLE);
                    processingView.setVisibility(View.VISIBLE);
                    processingView.startAnimation();
                    actionInProgress = true;
                    actionButtons.setVisibility(View.GONE);
                } else if(currentStep.getStatus() == 0 ||
                        currentStep.getStatus() == 50 ||
                        currentStep.getStatus() == 20){
                    actionsPanel.setVisibility(View.VISIBLE);
                    processingView.setVisibility(View.GONE);
                    actionInProgress = false;
                    bindActionButtons(model, currentStep, true);
                }
            }
        }
    }

    /**
     * Null by default, passed to every bindItemView call.
     */
    protected CoverRenderer getStyle() {
        return null;
    }

    /**
     * False here, so the canceled text in bindContent's status chain is shown only when a subclass
     * overrides this.
     */
    public boolean isSelected() {
        return false;
    }

    public boolean isExpanded() {
        return false;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    /**
     * Passed to TransactionItemHelper.buildItems.
     */
    public boolean isSelectable() {
        return true;
    }
}
