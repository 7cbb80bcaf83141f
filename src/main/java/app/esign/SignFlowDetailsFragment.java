/*
 * Shows the details of one signature file (an e-sign agreement), either alone or as a step of a
 * flow, with its signees in a SigneePreviewHolder, an options menu of reopen, edit, delete, invite
 * and leave-note actions, and a way to reassign a signee. onCreate reads the file, step position,
 * binder id and preview type from the arguments. onViewCreated then sets up the toolbar and, for a
 * closed flow, asks the presenter for the e-sign object by its temporary view token. The presenter
 * reports back through the ESignView methods; showSignatureFile stores the file, binds the holder
 * and fills flowState. flowState is shared with SignatureSelectCallback and SignResultCallback:
 * onMemberSelected sets the signee and signer and opens the member picker, the picked user goes to
 * signDocument, and a successful result clears both fields again. The fragment registers with
 * EventBus in onCreate and unregisters in onDestroy.
 */
package app.esign;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Signature;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.Workflow;
import com.belrazo.binder.model.entity.WorkflowStep;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.pageview.sign.ESignActivity;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderSigneeVO;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.BinderActionUtil;
import com.belrazo.mepsdk.util2.BinderFileUtil;
import com.belrazo.mepsdk.util2.ChatPermissions;
import com.belrazo.mepsdk.util2.DateFormatter;
import com.belrazo.mepsdk.util2.SnackbarUtils;
import com.belrazo.mepsdk.util2.WorkflowUtil;
import com.belrazo.util.Log;
import com.belrazo.util.MXKtxKt;

import androidx.activity.result.contract.ActivityResultContracts;

import app.feed.CoreManager;
import app.feed.model.ActionResult;
import app.feed2.AbsFlowDetailsFragment;
import app.feed2.FlowShareFileHelper;
import app.binder.controller.ChatController;
import app.binder.support.SharedCache;
import app.pdf.form.DecoratedFeed;
import app.resources.ColorIds;
import app.resources.MepClient;
import app.resources.R;
import app.res.ResourceIdsMain;
import app.util.CollectionUtils;
import dialog.AlertDialogBuilder;
import theme.ThemeColors;
import signature.SignStatusFragment;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.parceler.Parcels;

public class SignFlowDetailsFragment extends AbsFlowDetailsFragment<ESignPresenter, SignatureFile, SigneePreviewHolder> implements ESignView {

    private static final String TAG = "SignFlowDetailsFragment";

    /**
     * Read in onCreate with a default of 102; only 102 gets an options menu, and it also picks the
     * signature strings over the room-workflow strings for the toolbar title.
     */
    private int previewType;
    /**
     * Passed to MepClient.openChat by the leave-note action (1023) so the chat opens at this feed;
     * defaults to 0.
     */
    private long feedSequence;
    /**
     * Shared with the two callback classes. binderId and stepItemId come from initSigneeState or
     * onMemberSelected; signee and signer are set in onMemberSelected and cleared again by
     * SignResultCallback on success.
     */
    SignStatusFragment.SignState flowState = new SignStatusFragment.SignState();
    /**
     * -1 means the file is not known as a flow step. In that case the toolbar shows the creator
     * and the toolbar clicks open the creator's profile; any other value numbers the title and is
     * handed to confirmRemoveStep.
     */
    private int stepPosition = -1;
    /**
     * Real signees, filled from the arguments by initSigneeState and replaced on event 221;
     * resolveSignee matches against them by sequence.
     */
    private List<Signature> signees;
    /**
     * Registered in a field initializer because the Activity Result API requires registration
     * before the fragment is started; results go to onSignActivityResult.
     */
    private final ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onSignActivityResult);

    private void onOpenFileClick(View view) {
        // Only a standalone file (stepPosition -1) links to its creator's profile; inside a flow
        // the click does nothing.
        if (entity != null && stepPosition == -1) {
            openProfile(((SignatureFile) entity).getCreator());
        }
    }

    private void confirmDeleteFile() {
        // The same checks run again in onDeleteConfirmed, because the file can change while the
        // dialog is open.
        if (entity == null || entity.isDeleted()) {
            Log.w(TAG, "deleteFile: invalid e-sign object!");
            return;
        }
        if (!entity.isInProgress()) {
            BinderActionUtil.showErrorAlert(requireContext(), getString(R.string.Essign_delete_failure_in_non_inprogress));
            return;
        }
        // The dialog is titled with the file name; confirming calls onDeleteConfirmed, which asks
        // the presenter to delete the file.
        BinderActionUtil.showTitledConfirmAlert(requireContext(), entity.getName(), this::onDeleteConfirmed);
    }

    /**
     * Converts the real signees into parcelable VOs for the arguments bundle; returns an empty
     * list, never null, when there are none, so callers can test isEmpty.
     */
    private List<BinderSigneeVO> collectSigneeVOs() {
        List<BinderSigneeVO> result = new ArrayList<>();
        if (signees != null && !signees.isEmpty()) {
            for (Signature s : signees) {
                BinderSigneeVO vo = new BinderSigneeVO();
                vo.copyFrom(s);
                result.add(vo);
            }
        }
        return result;
    }

    /**
     * Called from showSignatureFile after entity is set. A closed flow takes its step item id from
     * the arguments, because the entity there is a temporary copy.
     */
    private void initSigneeState() {
        if (isFlowClosed()) {
            flowState.stepItemId = getArguments().getString("workflow_not_started_step_item_id");
        } else {
            flowState.stepItemId = entity.getId();
        }
        // This local list shadows the field; its entries are converted and copied into the field.
        @SuppressWarnings("unchecked") List<BinderSigneeVO> signees = (List<BinderSigneeVO>) Parcels.unwrap(getArguments().getParcelable("workflow_esign_real_signees"));
        if (signees != null && !signees.isEmpty()) {
            Log.d(TAG, "onCreate: init with real signees");
            this.signees = new ArrayList<>(signees.size());
            for (BinderSigneeVO vo : signees) {
                Signature signee = vo.toBinderSignee();
                this.signees.add(signee);
                // Keeps the first non-empty object id found. A binderId left from an earlier call
                // is not reset, so it wins over the signees.
                if (TextUtils.isEmpty(flowState.binderId)) {
                    flowState.binderId = signee.getObjectId();
                }
            }
        }

        if (TextUtils.isEmpty(flowState.binderId)) {
            // Fallback when the arguments carried no real signees or none of them had an object
            // id.
            flowState.binderId = entity.getObjectId();
        }
    }

    private boolean isStartedFromTag() {
        // True only when the argument exists and equals 6; an absent key is not read as 0.
        return super.getArguments().containsKey("arg_start_from_tag") && super.getArguments().getInt("arg_start_from_tag") == 6;
    }

    private void autoStartSign() {
        setInputBarVisible(true);
    }

    private void showRevokeDialog() {
        // User-type binders get the external title and positive label. Either way the positive
        // button reaches onDeclineCancelled, which opens the e-sign screen with reopen false;
        // Cancel only closes the dialog.
        new AlertDialogBuilder(requireContext()).setTitle(binder.isTypeUser() ? R.string.Essign_revoke_external_title : R.string.Essign_revoke_title).setMessage(R.string.Essign_revoke_message).setNegativeButton(R.string.Common_Cancel, null).setPositiveButton(binder.isTypeUser() ? R.string.Essign_revoke_external_request : R.string.Essign_Decline_Title, this::onDeclineCancelled).show();
    }

    private void showDeleteDialog() {
        // Continue goes to onSignConfirmed, which opens the e-sign screen with reopen true.
        new AlertDialogBuilder(requireContext()).setTitle(R.string.Essign_reopen_title).setMessage(R.string.Essign_reopen_message).setPositiveButton(R.string.Common_Continue, this::onSignConfirmed).setNegativeButton(R.string.Common_Cancel, null).show();
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        if (entity == null || entity.isDeleted()) {
            Log.w(TAG, "deleteFile: click positive button, invalid e-sign object!");
            return;
        }
        if (!entity.isInProgress()) {
            BinderActionUtil.showErrorAlert(requireContext(), getString(R.string.Essign_delete_failure_in_non_inprogress));
            return;
        }
        presenter.deleteSignatureFile(entity);
    }

    private void onSignActivityResult(ActivityResult result) {
        // Without a signee chosen in onMemberSelected there is nothing to reassign, so the
        // picker's result is dropped.
        if (flowState.signee == null) {
            return;
        }
        // BinderActionUtil.handleInviteResult reads the picked user from the result and hands it
        // to SignatureSelectCallback, which then sends the sign request.
        BinderActionUtil.handleInviteResult(result, flowState.binderId, new SignatureSelectCallback(this));
    }

    private void onDeclineCancelled(DialogInterface dialog, int which) {
        launchESign(false);
    }

    /**
     * An open flow uses the row's signee as it is. A closed flow swaps it for the real signee with
     * the same sequence; for example, a row with sequence 2 becomes the real signee whose sequence
     * is 2. The row's signee is kept when there are no real signees or none matches.
     */
    private Signature resolveSignee(Signature signee) {
        if (!isFlowClosed()) {
            return signee;
        }
        if (CollectionUtils.isEmpty(signees)) {
            return signee;
        }
        for (Signature s : signees) {
            if (s.getSequence() == signee.getSequence()) {
                return s;
            }
        }
        return signee;
    }

    private void onSignConfirmed(DialogInterface dialog, int which) {
        launchESign(true);
    }

    private void launchESign(boolean reopen) {
        Bundle args = new Bundle();
        // Only user-type binders get the binder id and step id that let the e-sign screen skip
        // sequential order.
        if (binder.isTypeUser()) {
            String binderId = binder.getEntityId();
            args.putString("work_flow_binder_id_for_skip_sequential_order", binderId);
            String stepId = getArguments().getString("workflow_step_id");
            // Without a step id in the arguments, the active steps of the last workflow are
            // scanned for the one whose base object has this file's id. The id stays empty if no
            // workflow, step list or match exists.
            if (TextUtils.isEmpty(stepId)) {
                Workflow workflow = binder.getLastWorkflow();
                if (workflow != null) {
                    List<WorkflowStep> stepps = workflow.getActiveSteps();
                    if (stepps != null) {
                        for (WorkflowStep step : stepps) {
                            EntityBase baseObject = step.getBaseObject();
                            if (baseObject != null && baseObject.getId().equals(entity.getId())) {
                                stepId = step.getId();
                                break;
                            }
                        }
                    }
                }
            }
            args.putString("work_flow_step_id_for_skip_sequential_order", stepId);
        }
        // Always set, so the e-sign screen can tell reopen (true, from showDeleteDialog) from the
        // revoke path (false).
        args.putBoolean("esign_action_reopen", reopen);
        requireContext().startActivity(ESignActivity.newIntent(requireContext(), entity.getObjectId(), entity, null, null, 4, true, args));
    }

    private void onNavigationClick(View v) {
        dismiss();
    }

    private void onToolbarItemClick(View v) {
        // Same rule as onOpenFileClick: only a standalone file opens its creator's profile.
        if (entity != null && stepPosition == -1) {
            openProfile(((SignatureFile) entity).getCreator());
        }
    }

    /**
     * Order matters: user-type binders can never sign, even when pin editor type is 0 or the
     * member's role allows signing.
     */
    public boolean canSign() {
        if (binder != null && binder.isTypeUser()) {
            return false;
        }
        if (binder != null && binder.getPinEditorType() == 0) {
            return true;
        }
        // Reached when there is no binder or its pin editor type is not 0; the current user's
        // profile settings decide.
        if (MyProfileInteractorImpl.getInstance().getSettings().isAllowed()) {
            return true;
        }
        return false;
    }

    @Override
    protected SigneePreviewHolder createListAdapter() {
        // The inflated view is kept in rootView, which SignResultCallback also uses as the anchor
        // for its snackbar.
        rootView = LayoutInflater.from(getActivity()).inflate(R.layout.multiple_signee_preview, feedList, false);
        SigneePreviewHolder viewHolder = new SigneePreviewHolder(getContext(), rootView, this, getArguments());
        viewHolder.setAutoRefresh(showBaseInfo());
        return viewHolder;
    }

    @Override
    public void showError() {
        Log.i(TAG, "showGenericError");
        Toast.makeText(getContext(), R.string.Error_Default, Toast.LENGTH_LONG).show();
    }

    @Override
    protected ESignPresenter createPresenter() {
        return new ESignPresenter();
    }

    @Override
    public void showItemNotFound() {
        Log.i(TAG, "showFileWasDeletedError");
        // The message names the file's creator; the OK button does nothing more than close the
        // alert.
        String formatName = ActorNames.getNameForContact(entity.getCreator());
        String errorMessage = getString(R.string.Message_file_was_deleted, formatName);
        MXAlertDialog.showAlert(getContext(), errorMessage, R.string.Common_OK, SignFlowDetailsFragment::noOp);
    }

    @Override
    public void showEmptyState() {
        Log.d(TAG, "notifyBaseObjectUpdate mBaseObject = ", entity);
        super.showEmptyState();
        // Rebuilds the options menu so it matches the file just shown.
        if (showsOptionsMenu()) {
            requireActivity().invalidateOptionsMenu();
        }
        if (isFlowClosed()) {
            // getTmpBoardViewToken() serves as the view token here, as in onEntityOpened.
            presenter.findESignObject(entity.getWorkflowStep().getTmpBoardViewToken());
        }
    }

    @Override
    public void showLoading() {
        super.showLoading();
        // Hidden here and again in onResume whenever base info is not shown, so the toolbar stays
        // hidden after it is set VISIBLE in onViewCreated.
        if (toolbar != null && !showBaseInfo()) {
            toolbar.setVisibility(View.GONE);
        }
    }

    @Override
    protected boolean showCommentBar() {
        // Closed flows never get a comment bar; otherwise isCommentEnabled decides.
        if (isFlowClosed()) {
            return false;
        }
        return isCommentEnabled();
    }

    @Override
    public void showESignFile(SignatureFile esignFile) {
        // Before the adapter exists the new preview file is dropped rather than stored.
        if (listAdapter != null) {
            ((SigneePreviewHolder) listAdapter).setPreviewFile(esignFile);
            listAdapter.refreshContent();
        }
    }

    @Override
    public void onMemberSelected(Signature signee) {
        // Fills flowState from the entity when initSigneeState has not run yet, for example when a
        // row is picked before showSignatureFile arrives.
        if (TextUtils.isEmpty(flowState.binderId)) {
            flowState.binderId = entity.getObjectId();
        }
        if (TextUtils.isEmpty(flowState.stepItemId)) {
            flowState.stepItemId = entity.getId();
        }
        flowState.signee = resolveSignee(signee);
        // The signer comes from the signee's actor. A null actor gives null; a placeholder actor
        // is used as it is; a BoardUser is cast. Any other actor is looked up by user id among the
        // binder's members first and then its users, and stays null without a match.
        User2 actor = flowState.signee.getActor();
        if (actor == null) {
            flowState.signer = null;
        } else if (actor.isPlaceholderId()) {
            flowState.signer = actor;
        } else if (actor instanceof BoardUser) {
            flowState.signer = (BoardUser) actor;
        } else {
            flowState.signer = null;
            BinderEntity binderObj = new BinderEntity(flowState.binderId);
            for (BoardUser member : binderObj.getMembers()) {
                if (member.getUserId().equals(actor.getUserId())) {
                    flowState.signer = member;
                    break;
                }
            }
            if (flowState.signer == null) {
                for (BoardUser user : binderObj.getUsers()) {
                    if (user.getUserId().equals(actor.getUserId())) {
                        flowState.signer = user;
                        break;
                    }
                }
            }
        }

        BinderEntity binderObj = new BinderEntity(flowState.binderId);
        // Picking several is only offered for user-type binders whose step has not started (status 0).
        boolean supportFilePickMultiple = binderObj.isTypeUser() && entity.getWorkflowStep().getStatus() == 0;
        // Member selection (the fourth argument) is turned on only for binders that are not
        // user-type; the result comes back through activityResultLauncher.
        activityResultLauncher.launch(BinderActionUtil.createReassignMemberIntent(requireActivity(), flowState.binderId, flowState.signer, !binderObj.isTypeUser(), supportFilePickMultiple, true, true, null));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 125 carries a decline reason. It is sent to the presenter only on RESULT_OK and only
        // while a presenter exists; every other request code goes to the superclass.
        switch (requestCode) {
            case 125:
                if (resultCode == Activity.RESULT_OK) {
                    String reason = data.getStringExtra("KEY_DECLINE_REASON");
                    if (presenter != null) {
                        presenter.declineSign(reason);
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregister in onDestroy; without it onSubscribeEvent never receives
        // ActionResult events.
        EventBus.getDefault().register(this);
        if (super.getArguments().containsKey("BinderFileVO")) {
            // The file comes from the VO here so that setBaseObject at the end of onCreate gets
            // it.
            BinderFileVO fileVO = Parcels.unwrap(super.getArguments().getParcelable("BinderFileVO"));
            entity = fileVO.toSignatureFile();
        }
        if (super.getArguments().containsKey("workflow_step_position")) {
            stepPosition = getArguments().getInt("workflow_step_position", -1);
        }
        String binderId = null;
        // A non-empty binder id turns on file sharing, looks up a shared ChatController and
        // overrides the presenter's binder id. Without a controller, chatPermission stays null,
        // which isCommentEnabled treats as comments allowed.
        if (super.getArguments().containsKey("binderId")) {
            binderId = super.getArguments().getString("binderId");
        }
        if (!TextUtils.isEmpty(binderId)) {
            fileSelector = new FlowShareFileHelper(this, permissionHelper, this, this, binderId);
            chatController = (ChatController) SharedCache.getInstance().get(binderId, "ChatController");
            if (chatController != null) {
                chatPermission = chatController.getConfig();
            }
            presenter.setOverrideBinderId(binderId);
        }
        if (super.getArguments() != null) {
            previewType = super.getArguments().getInt("workflow_preview_type", 102);
        }
        feedSequence = getArguments().getLong("feed_sequence", 0);

        ((ESignPresenter)presenter).setBaseObject((SignatureFile) entity);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Only preview type 102, a non-ACD binder and a loaded file get menu items; any other case
        // keeps just what the superclass added.
        if (previewType != 102) {
            return;
        }
        if (binder != null && binder.isAcd()) {
            return;
        }
        if (entity == null) {
            return;
        }
        boolean isWorkflowContent = entity.getWorkflowStep() != null;
        if (WorkflowUtil.canReopenContent(entity) && isTodoEditable() && (CoreManager.getInstance().getBinderManager().canSubmitRequest() || isWorkflowContent)) {
            menu.add(0, 1037, 0, R.string.Essign_reopen_agreement);
        }
        if (WorkflowUtil.canEditContent(entity) && isTodoEditable() && (CoreManager.getInstance().getBinderManager().canSubmitRequest() || isWorkflowContent)) {
            menu.add(0, 1034, 0, R.string.Essign_edit_agreement);
        }
        // Workflow steps get leave-note when started from tag, else delete. Plain files may get
        // invite, leave-note or delete.
        if (isWorkflowContent) {
            if (isStartedFromTag()) {
                menu.add(0, 1023, 0, R.string.Common_Leave_Note);
            } else if (WorkflowUtil.canRemoveStep(entity.getWorkflowStep())) {
                menu.add(0, 1035, 0, R.string.menu_delete);
            }
        } else {
            if (isStartedFromTag()) {
                if (canSign()) {
                    // The title switches once the file is pinned.
                    menu.add(0, 1026, 0, getString(TextUtils.isEmpty(entity.getPin()) ? R.string.Essign_invite_signers : R.string.Essign_invited));
                }
                menu.add(0, 1023, 0, R.string.Common_Leave_Note);
            } else {
                if (canSign()) {
                    menu.add(0, 1026, 0, getString(TextUtils.isEmpty(entity.getPin()) ? R.string.Essign_invite_signers : R.string.Essign_invited));
                }
                ChatPermissions permissions = new ChatPermissions(binder, entity.isMock());
                if ((entity.getStatus2() == 20 || isTodoEditable()) && BinderFileUtil.isSignatureEditable(entity) && permissions.canView()) {
                    MenuItem d = menu.add(0, 1002, 0, R.string.menu_delete);
                    SpannableString tempTitle = new SpannableString(d.getTitle());
                    tempTitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.orange)), 0, tempTitle.length(), 0);
                    d.setTitle(tempTitle);
                }
            }
        }
        // With no item at all the overflow menu is closed rather than shown empty.
        if (menu.size() == 0) {
            getActivity().closeOptionsMenu();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Whatever is handled, the call always returns the superclass's result.
        int targetId = item.getItemId();

        switch (targetId) {
            case 1023:
                MepClient.openChat(entity.getObjectId(), feedSequence, null);
                break;
            case 1002:
                confirmDeleteFile();
                break;
            case 1037:
                showDeleteDialog();
                break;
            case 1026:
                // True while the file is not pinned, the same test that picks the menu title.
                boolean success = TextUtils.isEmpty(entity.getPin());
                presenter.setPin("signature", entity.getId(), success);
                break;
            case 1027:
                // A finished file never opens the due-date picker; otherwise the picker starts at
                // the current due date.
                if (!entity.isFinished()) {
                    showDatePicker(entity.getDueDate());
                }
                break;
            case 1034:
                // In a closed flow the arguments bundle is changed in place: the mock signature
                // id, the skip-order ids and the real signees (only if any exist) are written
                // before the edit screen opens. In an open flow the revoke dialog is shown
                // instead.
                if (isFlowClosed()) {
                    getArguments().putString("mock_signature_id", entity.getId());

                    getArguments().putString("work_flow_binder_id_for_skip_sequential_order", getArguments().getString("workflow_binder_id"));
                    getArguments().putString("work_flow_step_id_for_skip_sequential_order", getArguments().getString("workflow_step_id"));
                    List<BinderSigneeVO> signees = collectSigneeVOs();
                    if (!signees.isEmpty()) {
                        getArguments().putParcelable("workflow_esign_real_signees", Parcels.wrap(signees));
                    }
                    SignatureFile file = presenter.getSignatureFile();
                    requireContext().startActivity(ESignActivity.newEditIntent(requireContext(), getArguments().getString("workflow_binder_id"), file, 4, getArguments()));
                } else {
                    showRevokeDialog();
                }
                break;
            case 1035:
                // Removes this file's step at stepPosition from the flow.
                confirmRemoveStep(stepPosition, entity.getWorkflowStep());
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (toolbar != null && !showBaseInfo()) {
            toolbar.setVisibility(View.GONE);
        }
    }

    @Subscribe
    public void onSubscribeEvent(ActionResult result) {
        // 217 closes the host activity. 221 reloads the real signees. 228 to 230 show a hint
        // snackbar, only while a toolbar exists.
        switch (result.getCode()) {
            case 217:
                requireActivity().finish();
                break;
            case 221:
                // Runs only when real signees are already known, that is, for a closed flow that
                // had them in its arguments.
                if (signees != null && signees.size() > 0) {
                    // The file is rebuilt from the ids in flowState, and its signees and the
                    // signee rows are refreshed from it. The e-sign object is queried again only
                    // if the rebuilt file exposes a workflow step.
                    SignatureFile file = new SignatureFile();
                    file.setId(flowState.stepItemId);
                    file.setObjectId(flowState.binderId);
                    if (file.getWorkflowStep() != null) {
                        String viewToken = file.getWorkflowStep().getTmpBoardViewToken();
                        presenter.findESignObject(viewToken);
                    }
                    signees = file.fetchSignees();
                    ((SigneePreviewHolder) listAdapter).setRealSignees(signees);
                    listAdapter.bindStatusText();
                    listAdapter.bindSigneeRows();
                }
                break;
            case 228:
                Log.d(TAG, "onSubscribeEvent: ACTION_FLOW_STEP_ADDED");
                if (toolbar != null) {
                    SnackbarUtils.showSnackbarFromResId(toolbar.getRootView(), R.string.Hint_workflow_added, -1);
                }
                break;
            case 229:
                Log.d(TAG, "onSubscribeEvent: ACTION_REGULAR_OBJECT_EDITED");
                if (toolbar != null) {
                    SnackbarUtils.showSnackbarFromResId(toolbar.getRootView(), R.string.Hint_object_edited, -1);
                }
                break;
            case 230:
                Log.d(TAG, "onSubscribeEvent: ACTION_FLOW_STEP_EDITED");
                if (toolbar != null) {
                    SnackbarUtils.showSnackbarFromResId(toolbar.getRootView(), R.string.Hint_workflow_edited, -1);
                }
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (showToolbarOnly()) {
            toolbar = (MaterialToolbar) view.findViewById(R.id.tool_bar);
            toolbar.setTitleTextColor(ThemeColors.resolveColor(toolbar, ColorIds.toolbarTextColor));
            toolbar.setSubtitleTextColor(ThemeColors.resolveColor(toolbar, ColorIds.toolbarTextColor));
            toolbar.setVisibility(View.VISIBLE);

            Object activity = getActivity();
            if (activity instanceof AppCompatActivity) {
                ((AppCompatActivity) activity).setSupportActionBar(toolbar);
                ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    // Computed when the arguments gave no position. If it is still -1, the title
                    // is the creator's name and the subtitle the creation time.
                    if (stepPosition == -1) {
                        stepPosition = WorkflowUtil.getStepPosition(binder, entity);
                    }
                    if (stepPosition == -1) {
                        if (entity != null) {
                            BoardUser creator = ((SignatureFile) entity).getCreator();
                            long timestamp = entity.getCreatedTime();
                            actionBar.setTitle(ActorNames.getNameForContact(creator));
                            actionBar.setSubtitle(DateFormatter.formatTodayShortcut(timestamp));
                        }
                    } else {
                        // Step 0 gets the plain title; any other step n gets the numbered title
                        // filled with n, for example step 2 formats the count string with 2.
                        // Preview type 102 uses the signature strings, other types the capitalized
                        // room-workflow strings.
                        if (previewType == 102) {
                            if (stepPosition == 0) {
                                actionBar.setTitle(getString(R.string.Signature_agreement));
                            } else {
                                actionBar.setTitle(getString(R.string.Signature_agreement_count, stepPosition));
                            }
                        } else {
                            if (stepPosition == 0) {
                                actionBar.setTitle(MXKtxKt.capitalizeWords(getString(R.string.room_workflow_agreement)));
                            } else {
                                actionBar.setTitle(MXKtxKt.capitalizeWords(getString(R.string.room_workflow_agreement_count, stepPosition)));
                            }
                        }
                    }
                }
                // The options menu is enabled only when the host is an AppCompatActivity.
                setHasOptionsMenu(true);
            }
            toolbar.setNavigationIcon(ResourceIdsMain.ic_nav_back);
            toolbar.setNavigationOnClickListener(this::onNavigationClick);
            // Children 1 and 2 of the toolbar, when present, both open the creator's profile for a
            // standalone file.
            View childView = toolbar.getChildAt(1);
            if (childView != null) {
                childView.setOnClickListener(this::onToolbarItemClick);
            }
            childView = toolbar.getChildAt(2);
            if (childView != null) {
                childView.setOnClickListener(this::onOpenFileClick);
            }
        }

        if (fileSelector != null) {
            fileSelector.checkFileSelector();
        }
        // A closed flow binds the holder now, ahead of the presenter's reply.
        if (entity != null && listAdapter != null) {
            if (isFlowClosed()) {
                ((SigneePreviewHolder) listAdapter).setModel((SignatureFile) entity);
            }
        }
        refreshSignatureFile();
        if (isFlowClosed()) {
            // A closed flow asks the presenter for the temporary e-sign object by the view token
            // from the arguments.
            String viewToken = getArguments().getString("workflow_step_temp_binder_view_token");
            presenter.findESignObject(viewToken);
        }
    }

    @Override
    public void showSignatureFile(SignatureFile esignFile) {
        // Stored first because showEmptyState, refreshInputBar, the menu and initSigneeState all
        // read entity.
        entity = esignFile;
        if (binder == null) {
            // Without a binder, an entity carrying only the file's object id is created, so later
            // binder.isTypeUser and similar calls have an object to use.
            binder = new BinderEntity();
            binder.setObjectId(esignFile.getObjectId());
        }
        if (listAdapter != null) {
            ((SigneePreviewHolder) listAdapter).setModel((SignatureFile) entity);
            listAdapter.setVisible(isTodoEditable());
            listAdapter.setActivity(getActivity());
        }

        showEmptyState();
        refreshInputBar();
        if (isTodoEditable() && showKeyboardOnOpen()) {
            handler.postDelayed(this::autoStartSign, 1000L);
        }
        initSigneeState();
    }

    private boolean isCommentEnabled() {
        // A null chatPermission, meaning no ChatController was found, counts as comments enabled.
        return chatPermission == null || chatPermission.isCommentsEnabled();
    }

    /** The list here is the signee holder, refreshed with the file. */
    @Override
    public void refreshList() {
        refreshSignatureFile();
    }

    @Override
    public void refreshSignatureFile() {
        if (listAdapter != null) {
            ((SigneePreviewHolder) listAdapter).refresh();
        }
        // Always true here, so every refresh also rebuilds the options menu.
        if (showsOptionsMenu()) {
            getActivity().invalidateOptionsMenu();
        }

    }

    @Override
    protected void onExtraMenuAction(MenuItem item, DecoratedFeed feed) {
        // Only action 1033 is handled; it deletes the attachment that the feed's signature
        // reference points to.
        if (feed == null) {
            return;
        }
        int menuId = item.getItemId();
        switch (menuId) {
            case 1033:
                if (presenter != null) {
                    presenter.deleteESignAttachment(feed.getFeed().getSignatureReference());
                }
                break;
        }
    }

    @Override
    public void onEntityOpened(EntityBase baseObject) {
        final Bundle args = getArguments();
        // Before navigation the binder id is removed from the arguments and the current real
        // signees are stored in them.
        args.remove("binderId");
        args.putParcelable("workflow_esign_real_signees", Parcels.wrap(collectSigneeVOs()));
        // A closed flow opens the presenter's temporary e-sign object and file with their view
        // token, and only logs an error if either is missing. An open flow needs both binder and
        // entity.
        if (isFlowClosed()) {
            if (presenter.getESignObject() == null || presenter.getSignatureFile() == null) {
                Log.e(TAG, "temp binder object is null or temp signature file is null");
            } else {
                args.putString("key_view_token", entity.getWorkflowStep().getTmpBoardViewToken());
                Navigator.navigateToSignAtFileForViewing(requireContext(), presenter.getESignObject(), presenter.getSignatureFile(), false, false, args);
            }
        } else {
            if (binder != null && entity != null) {
                Navigator.navigateToSignAtFileForViewing(requireContext(), binder, entity, false, false, args);
            }
        }
    }

    @Override
    protected void initExtras() {
    }

    @Override
    protected void buildContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }

    protected boolean showToolbarOnly() {
        // True, so onViewCreated always sets up the toolbar.
        return true;
    }

    /**
     * Whether this screen has an options menu to refresh when the file changes (Fragment's own
     * hasOptionsMenu is final).
     */
    protected boolean showsOptionsMenu() {
        return true;
    }

    /**
     * Used as the action of the OK button in showItemNotFound.
     */
    private static void noOp() {
    }

}
