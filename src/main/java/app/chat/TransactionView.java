package app.chat;

import app.ui.BaseView;
import com.belrazo.binder.model.entity.BinderTransaction;

import java.util.Collection;

/**
 * Each show*Status/Progress call switches the screen to one status layout, replacing the previous
 * one.
 */
public interface TransactionView extends BaseView {
    /**
     * The presenter calls this when a deleted transaction's custom folder name matches its own; it
     * may be called more than once.
     */
    void close();

    /**
     * Show the header of the stage.
     *
     * @param stageNumber position of the stage within the transaction
     * @param stageName   name of the stage
     * @param totalCount  number of steps that have to be completed in the stage
     * @param order       number of steps in the stage
     */
    void showTransactionInfo(int stageNumber, String stageName, int totalCount, int order);

    /**
     * Show the list of items.
     *
     * @param items The list of items.
     */
    void setTransactionItems(Collection<BinderTransaction.Step> items);

    /**
     * @param active Should indicate the active user.
     */
    void showWaitingStatus(boolean active);

    /**
     * @param active Should indicate the active user.
     */
    void showPendingStatus(boolean active);

    /**
     * @param maxProgress max Progress
     * @param active      Should indicate the active user.
     */
    void showProgressInStage(int maxProgress, boolean active);

    /**
     * @param maxProgress max Progress
     * @param active      Should indicate the active user.
     */
    void showStepProgress(int maxProgress, boolean active);

    /**
     * @param stage current progress
     * @param step  max progress
     */
    void showProgressBar(int stage, int step);
}
