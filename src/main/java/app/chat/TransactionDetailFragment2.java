/*
 * Shows a transaction or flow detail screen, built from arguments set by the two factory methods
 * and read back in onCreate. Reassigning a step takes this path: onTransactionChanged stores
 * selectedItem and launches the picker through resultLauncher. onPickerResult then passes the
 * result, with an ActionCallback, to BinderActionUtil, and the ActionCallback asks the presenter
 * to set the step. The fragment joins TransactionProcessor's listeners in onCreate, leaves them in
 * onDestroy, and rebinds its header on the main thread whenever progress is reported.
 * createListAdapter builds that header and its TransactionStatusBinder.
 */
package app.chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserBinderTransaction;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.mepsdk.contact2.ContactInfo;
import com.belrazo.mepsdk.action.TransactionExtensionsKt;
import com.belrazo.mepsdk.meeting.CreateMeetRequest;
import com.belrazo.mepsdk.meeting.MrAvailability;
import com.belrazo.mepsdk.transaction2.TransactionDetailFragment;
import com.belrazo.mepsdk.transaction2.TransactionPresenter2;
import com.belrazo.mepsdk.util2.BinderActionUtil;
import com.belrazo.mepsdk.util2.WorkflowUtil;

import app.binder.controller.ChatController;
import app.binder.support.SharedCache;
import app.feed2.FlowShareFileHelper;
import app.pdf.form.DecoratedFeed;
import app.push.BinderNotificationManager;
import app.resources.LayoutRes;
import app.resources.StringRes;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

import dialog.AlertDialogBuilder;

public class TransactionDetailFragment2 extends TransactionDetailFragment implements TransactionProcessor.ProcessListener {
    /**
     * Registered as a field initializer so registration happens before the fragment is created, as
     * the Activity Result API requires. Picker results arrive in onPickerResult.
     */
    private final ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), (r) -> onPickerResult(r)
    );

    /**
     * Holds the step-confirmation dialog from onTransactionsLoaded so onOpenFile can close it.
     */
    private AlertDialog dialog;
    /**
     * The step being reassigned. It is package-private so ActionCallback and ReplyCallback can
     * read it and clear it; null means no reassignment is pending.
     */
    BinderTransaction.Step selectedItem;

    /**
     * presenter is null until createListAdapter runs, so an early progress report does nothing.
     */
    private void refreshPresenter() {
        if (presenter != null) presenter.bindContent();
    }

    /**
     * The retry dialog's button calls this, and it dismisses the fragment.
     */
    private void retryLoad() {
        dismiss();
    }

    /**
     * Filter for attachment references. A type 30 transaction keeps only binders of type 5, and
     * any other type keeps only binder type 0. For example, type 30 with binder type 0 gives
     * false.
     */
    private static Boolean matchesStatus(BinderTransaction transaction, BinderEntity binder) {
        int binderType = binder.getBinderType();
        int type = transaction.getType();
        if(type == 30) {
            return binderType == 5;
        }
        return binderType == 0;
    }

    /**
     * The transaction is copied into a BinderTransactionVO and wrapped with Parceler so it can sit
     * in the arguments Bundle. onCreate unwraps it under the same key. The binderId argument turns
     * on the file helper and chat controller setup in onCreate.
     */
    public static TransactionDetailFragment2 newInstance(UserBinderTransaction transaction, boolean showToolbar) {
        TransactionDetailFragment2 fragment = new TransactionDetailFragment2();
        // Preset the current transaction details.
        BinderTransactionVO transactionVO = new BinderTransactionVO();
        transactionVO.copyFrom(transaction);
        Bundle args = new Bundle();
        args.putParcelable("BinderTransactionVO", Parcels.wrap(transactionVO));
        args.putString("binderId",transaction.getCustomFolderNameOrDefault());
        args.putBoolean("show_toolbar", showToolbar);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * The confirming button of the dismiss dialog passes null to onIdsChanged.
     */
    private void onDialogCancel(DialogInterface dialogInterface, int i) {
        onIdsChanged(null);
    }

    /**
     * Each result gets a fresh ActionCallback, and the step's object id identifies what is
     * reassigned.
     */
    private void onPickerResult(ActivityResult result) {
        if(selectedItem == null) {
            return;
        }
        ActionCallback actionCallback = new ActionCallback(this);
        BinderActionUtil.handleInviteResult(result, selectedItem.getObjectId(), actionCallback);
    }

    /**
     * Every element is cast to Step, so the list must hold only steps. Ids are submitted in list
     * order, and nothing is sent while the presenter is null.
     */
    private void onConfirmSelection(List list, DialogInterface dialogInterface, int i) {
        List<String> ids = new ArrayList<>();
        for (Object obj : list) {
            ids.add(((BinderTransaction.Step) obj).getId());
        }
        if (getFragmentPresenter() != null) {
            ((TransactionPresenter2)getFragmentPresenter()).submitStepIds(ids);
        }
    }

    /**
     * No binderId argument is stored, so onCreate skips the file helper and chat controller setup
     * for flow instances.
     */
    public static TransactionDetailFragment2 newFlowInstance(BoardItem entity) {
        TransactionDetailFragment2 fragment = new TransactionDetailFragment2();
        // Preset the current flow details.
        BinderFlowVO transactionVO = new BinderFlowVO();
        transactionVO.copyFrom(entity);
        Bundle args = new Bundle();
        args.putParcelable("BinderFlowVO", Parcels.wrap(transactionVO));
        args.putBoolean("arg_flow_detail_show_keyboard", false);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * The field is nulled after dismissing, so a second call does nothing.
     */
    @Override
    public void onOpenFile() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Posting to the main looper makes bindContent run on the UI thread whichever thread reports
     * progress. The counts and the action are not used.
     */
    @Override
    public void onProcessProgress(int processed, int all, int action) {
        new Handler(Looper.getMainLooper()).post(
                () -> refreshPresenter()
        );
    }

    /**
     * The header is inflated without a parent. This fragment serves as both the feed listener and
     * the action listener of the binder, and as its completion listener.
     */
    @Override
    protected TransactionStatusBinder createListAdapter() {
        rootView = LayoutInflater.from(getActivity()).inflate(LayoutRes.transaction_detail_header,null,false);
        presenter = new TransactionStatusBinder(getContext(),rootView,this,this,isStartFromTag());
        presenter.setCompletionListener(this);
        return (TransactionStatusBinder) presenter;
    }

    /**
     * Works out three flags and a list of excluded assignee emails, then launches the reassign
     * picker. The result comes back in onPickerResult.
     */
    @Override
    public void onTransactionChanged(BinderTransaction.Step item) {
        boolean navigateToInput;
        boolean cancellable;
        boolean reassignable;

        // Stored before the launch so onPickerResult, and a retry from ActionCallback, can find
        // the step.
        this.selectedItem = item;

        // A fresh entity that carries only the object id, used just to ask isTypeUser.
        BinderEntity binder = new BinderEntity();
        binder.setObjectId(entity.getCustomFolderNameOrDefault());
        // True only for a user-type binder whose workflow step has zero actions.
        navigateToInput = binder.isTypeUser() && entity.getWorkflowStep().getActionCount() == 0;
        // Transaction types 75 and 78 make the reassignment not cancellable.
        cancellable = !((entity.getType() == 75) || (entity.getType() == 78));

        reassignable = !WorkflowUtil.isTransactionFinished(entity);

        // Type 50 excludes the assignees of every step. Type 30 excludes uploader steps when the
        // picked item has an upload action, and reviewer steps otherwise. Any other type leaves
        // the list empty, so nobody is excluded.
        List<BinderTransaction.Step> steps = new ArrayList<>();
        if (entity.getType() == 50) {
            steps.addAll(((BinderTransaction)entity).getSteps());
        } else if (entity.getType() == 30) {
            boolean hasUpload = TransactionExtensionsKt.hasUploadAction(item);
            if (hasUpload) {
                steps.addAll(TransactionExtensionsKt.getUploaderSteps(entity));
            } else{
                steps.addAll(TransactionExtensionsKt.getReviewerSteps(entity));
            }
        }

        ArrayList<String> excludeSteps = new ArrayList<>();
        // Emails are added in step order, and duplicates are kept.
        for (BinderTransaction.Step step: steps) {
            excludeSteps.add(step.getAssignee().getEmail());
        }
        resultLauncher.launch(BinderActionUtil.createReassignIntent(requireActivity(), item.getObjectId(), item.getAssignee(), navigateToInput, cancellable, reassignable, excludeSteps));
    }


    public void showRetryDialog() {
        // A detached fragment has no context for the alert, so the method returns without showing
        // it.
        if (getActivity() == null) return;
        MXAlertDialog.showAlert(getContext(), getString(StringRes.retry_dialog_message), StringRes.retry_dialog_button, () -> retryLoad());

    }

    @Override
    public void showTransaction(BinderTransaction transaction) {
        if (transaction != null) {
            // A null transaction leaves the attachments as they are.
            showAttachments(transaction.getTransactionReferences((binder) -> {
                return  TransactionDetailFragment2.matchesStatus(transaction, binder);
            }));
        }
    }

    @Override
    public void showBinderInfo(BoardItem item) {
        if(item != null) {
            // Replaces entity with the item's base object, which must be a BinderTransaction. The
            // opened binder id is recorded with the notification manager, and onDestroy clears it.
            this.entity = (BinderTransaction) item.getBaseObject();

            BinderNotificationManager.getInstance().setOpenedBinderId(entity.getCustomFolderNameOrDefault());
        }

        // Unsubscribing runs only after the superclass has shown the info.
        super.showBinderInfo(item);
        if(getFragmentPresenter() != null) {
            ((TransactionPresenter2)getFragmentPresenter()).unsubscribeTransactionObject();
        }
    }

    @Override
    public void refreshList() {
        super.refreshList();
        // Attachments are refreshed only when the file count is exactly 30 and the transaction
        // type is 30.
        if (super.getBinderFileCount() == 30
                && entity.getType() == 30) {
            getFragmentPresenter().refreshAttachments();
        }
    }


    @Override
    public boolean showCommentBar() {
        // The comment bar shows exactly when a file can be added.
        return canAddFile();
    }

    @Override
    public void showTransactionInfo(CreateMeetRequest createMeetRequest, List<MrAvailability> mrAvailabilities, UserBinder userBinder, boolean hasAdminRole, boolean hasExistChat, List<ContactInfo> contacts, boolean editable) {
        // Do nothing.
    }

    @Override
    public void showConflictError() {
        // Do nothing.
    }

    @Override
    public void onTransactionsLoaded(List<BinderTransaction.Step> eligibleSteps) {
        // The dialog cannot be cancelled by touching outside it. Confirming submits the ids of all
        // eligible steps, and the dialog is kept in the field so onOpenFile can dismiss it.
        AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());
        builder.setTitle(StringRes.confirm_steps_title)
                .setMessage(StringRes.confirm_steps_message)
                .setCancelable(false)
                .setNegativeButton(StringRes.cancel, null)
                .setPositiveButton(StringRes.confirm_steps_action,
                        (d, w) -> onConfirmSelection(eligibleSteps, d, w));
        dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onDismissed() {
        // This dialog is not stored in the dialog field, so onOpenFile does not close it.
        AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());
        builder.setTitle(StringRes.dismiss_dialog_title)
                .setMessage(StringRes.dismiss_dialog_message)
                .setCancelable(false)
                .setNegativeButton(StringRes.cancel, null)
                .setPositiveButton(StringRes.dismiss_dialog_action,
                        (dialog, which) -> onDialogCancel(dialog, which));
        builder.show();
    }


    @Override
    public void onStepDone(BinderTransaction.Step step, Callback<Void> completion) {
        // Do nothing.
    }


    @Override
    public void clearFeeds() {
        // Nothing happens while the app is in the background. View type 300 shows the retry dialog
        // instead of clearing the feeds.
        if (Foreground.getInstance().isForegroundState()) {
            if (entity.getViewType() == 300) {
                showRetryDialog();
            } else {
                super.clearFeeds();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first because the presenter from getFragmentPresenter is used
        // without a null check below.
        super.onCreate(savedInstanceState);
        // getArguments is read without a null check, so the fragment must be built by one of the
        // factory methods.
        if (getArguments().containsKey("BinderTransactionVO")) {
            BinderTransactionVO stateFlow = Parcels.unwrap(getArguments().getParcelable("BinderTransactionVO"));
            entity = stateFlow.toBinderTransaction();
        }

        String binderId = null;
        if(getArguments().containsKey("binderId")) {
            binderId = getArguments().getString("binderId");
        }
        // Only newInstance sets binderId. With it, the file helper is created and the cached chat
        // controller is looked up.
        if (binderId != null) {
            fileSelector = new FlowShareFileHelper(this, permissionHelper, this, this, binderId);
            // Reuse the chat controller cached for this binder, if any.
            final SharedCache cache = SharedCache.getInstance();
            // The controller may be missing from the cache, in which case chatPermission is left
            // unchanged.
            chatController = (ChatController) cache.get(binderId, "ChatController");
            if(chatController != null) {
                chatPermission = chatController.getConfig();
            }
            // getFragmentPresenter() is dereferenced without a null check here, so it must exist once
            // super.onCreate returns.
            getFragmentPresenter().setOverrideBinderId(binderId);
        }
        // Paired with removeListener in onDestroy.
        TransactionProcessor.getInstance().addListener(this);
        ((TransactionPresenter2)getFragmentPresenter()).subscribeTransactionObject((BinderTransaction) entity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the opened binder id set in showBinderInfo.
        BinderNotificationManager.getInstance().setOpenedBinderId(null);
        TransactionProcessor.getInstance().removeListener(this);
    }

    @Override
    protected void onExtraMenuAction(MenuItem item, DecoratedFeed decoratedFeed) {
        if(decoratedFeed == null) {
            return;
        }
        // Menu item 1034 deletes the attachment's transaction reference through the presenter, and
        // only when a presenter exists.
        if (item.getItemId() == 1034) {
            if(getFragmentPresenter() != null) {
                ((TransactionPresenter2)getFragmentPresenter()).deleteActionAttachment(decoratedFeed.getFeed().getTransactionReference());
            }
        }
    }

}
