package com.belrazo.binder.ui.pageview;

import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.s1_2;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.belrazo.android.cameraview.CameraView;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.FileItem;
import com.belrazo.binder.model.entity.SignatureElement;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Signee;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.Workflow;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.annotation.pageview.layer.PageLayer;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.clip2.RecordService;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.page.image.ImagePageView;
import com.belrazo.binder.ui.pageview.sign.CreateSignActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.mepsdk.alerts.AlertDialogFragment;
import com.belrazo.mepsdk.chat3.BinderInviteViewModel;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.FileActions;
import com.belrazo.mepsdk.util2.MentionParser;
import com.belrazo.mepsdk.util2.UserCapUtil;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import app.bus.MessageBus;
import app.chat.settings.ChatConfig;
import app.clip.BasicCameraController;
import app.camera.CameraController;
import app.ApplicationDelegate;
import app.events.ActionEvent;
import app.flags.listener.FlagListener;
import app.feed.AclManager;
import app.feed.CoreManager;
import app.flags.FlagManager;
import app.mention.MentionSuggestionAdapter;
import app.pager.AnnotationToolbarCallbacks;
import app.pager.PagerPresenter;
import app.pager.PagerView;
import app.pager.VisibilityListener;
import app.permission.PermissionManager;
import app.chatmodel.AsyncResult;
import app.resources.ChatFeature;
import app.resources.DimenRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.screenclip.ScreenRecordController;
import app.sign.SignSession;
import app.signature.MemberAdapter;
import app.signature.SignFieldView;
import app.signee.SignatureHelper;
import dialog.AlertDialogBuilder;

import java.util.List;

public class PageViewFragment extends PageViewBase implements
        AnnotationToolbarCallbacks,
        VisibilityListener,
        PagerView,
        MemberAdapter.OnMemberSelectedListener,
        CameraController.CameraListener,
        FloatingWindowService.OnCameraButtonClickListener,
        FlagListener,
        PageLayer.Callback
{
    private static final String TAG = "PageView";

    private FloatingWindowService floatingWindowService;
    private ServiceConnection floatingServiceConnection;
    private MentionSuggestionAdapter pageActionHelper;
    private ChatConfig chatConfig;
    protected RecyclerView recyclerView;
    protected MemberAdapter pageAdapter;
    protected LinearLayout pageContainer;
    private SignFieldView checkboxDragView;
    private SignFieldView fullNameDragView;
    private SignFieldView attachmentDragView;
    protected PageDetailActionPanel actionPanel;
    PagerPresenter presenter;
    private AlertDialogFragment actionSheet;
    private CameraController pageEventHandler;
    private RecordService recordService;
    private BinderInviteViewModel fileLimitChecker;
    private ConstraintLayout contentLayout;
    private TextView nameText;
    private TextView pageCountText;
    private LinearProgressIndicator progressBar;
    private MaterialButton actionButton;
    private boolean dragging;
    protected MenuItem signMenuItem;
    protected MenuItem cameraMenuItem;
    /**
     * Created with the looper of the constructing thread. The sign refreshes posted here touch
     * views, so the fragment has to be built on the main thread.
     */
    private final Handler mainHandler = new Handler();
    private boolean actionActive = false;
    private boolean entityChanged = false;
    private CameraView cameraView = null;
    /**
     * While true, canStartSign refuses unless cameraActive is also true.
     */
    private boolean actionsDisabled = false;
    private boolean cameraActive = false;

    /**
     * Returns false when there is no signature file or either signee is missing.
     */
    private boolean hasSelfSignRequest() {
        SignatureFile signatureFile = presenter.getSignatureFile();
        if (signatureFile != null) {
            Signee signee = signatureFile.getCurrentSignee();
            Signee ms = signatureFile.getMySignee();
            // only the request assigned to me and waiting for my action counts
            if (signee != null && ms != null && signee.equals(ms)
                    && signatureFile.getCurrentSignee().getStatus() == 2) {
                return true;
            }
        }
        return false;
    }

    private void refreshAfterDelay() {
        refreshPageProgress();
        applyCurrentField();
    }

    private void onPopupMenuDismissed(s1_2 menu) {
        setAllActionsEnabled(true);
    }

    /**
     * Cancels any open edit before the drag begins. The drag view itself is passed as local state,
     * and the ClipData label tells the drop which field kind arrives. Always returns true.
     */
    private boolean startCheckboxDrag(View view) {
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().cancelEditing();
        }

        dragAreaHeight = pageContainer.getHeight();
        final ClipData clipData = ClipData.newPlainText("checkbox", "checkbox");
        // startDragAndDrop exists from API 24; older releases only have startDrag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            checkboxDragView.startDragAndDrop(clipData,
                    new DragShadow(view, dragAreaHeight, requireContext()), checkboxDragView,
                    View.DRAG_FLAG_OPAQUE);
        } else {
            checkboxDragView.startDrag(clipData,
                    new DragShadow(view, dragAreaHeight, requireContext()), checkboxDragView,
                    View.DRAG_FLAG_OPAQUE);
        }
        // The field is disabled so it cannot start a second drag while this one is in progress.
        dragging = true;
        checkboxDragView.setEnabled(false);
        return true;
    }

    /**
     * Keeps the view even when no controller exists yet, so initRecordController can apply it
     * later. It is forwarded at once if a controller is already running.
     */
    private void setCameraView(CameraView cameraView) {
        this.cameraView = cameraView;
        if (pageEventHandler != null) {
            pageEventHandler.setCameraView(cameraView);
        }
    }

    /**
     * Null gives false, and page type 10 follows the profile setting.
     */
    private boolean canAccessEntity(BinderPage entity) {
        if (entity == null) {
            return false;
        }
        if (entity.getPageType() == 10) {
            return MyProfileInteractorImpl.getInstance().getSettings().isPageAccessible();
        }
        // always enabled by default
        return true;
    }

    /**
     * False when the fragment has no arguments.
     */
    private boolean isBinderClip() {
        Bundle bds = getArguments();
        return bds != null && bds.getBoolean("binder-clip", false);
    }

    /**
     * Show the sign requesters/approvers
     */
    private void showSignPanel() {
        if (getActivity() == null) {
            Log.w(TAG, "showSign: activity destroyed!");
            return;
        }
        PageFragment page = getPrimaryFragment();
        if (page == null) {
            Log.i(TAG, "showSign: cannot get primary fragment!");
        } else {
            page.setAnnotationEditMode(false);
        }
        updatePageIndicator();
        updateTitle(ApplicationDelegate.getString(StringRes.sign_title));

        actionPanel.hideFlipper();
        // Posted so the refresh runs on a later main-loop pass, after the flipper has been hidden.
        mainHandler.postDelayed(() -> refreshAfterDelay(), 50L);
    }

    /**
     * Clears first so that only this element stays selected. The primary fragment must be present.
     */
    private void selectSignatureElement(SignatureElement element) {
        getPrimaryFragment().clearSelection();
        getPrimaryFragment().selectElement(element.getId());
    }

    /**
     * Member 0 is selected only when isClickable is true and the adapter has one.
     */
    private void selectFirstPage(boolean isClickable) {
        if (pageAdapter != null) {
            Signee signee = pageAdapter.getMember(0);
            if (signee != null && isClickable) {
                onMemberSelected(signee, 0, false);
            }
        }
    }

    /**
     * Same flow as startCheckboxDrag, for the full-name field.
     */
    private boolean startFullNameDrag(View view) {
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().cancelEditing();
        }

        dragAreaHeight = pageContainer.getHeight();
        final ClipData clipData = ClipData.newPlainText("fullName", "fullName");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fullNameDragView.startDragAndDrop(clipData,
                    new DragShadow(view, dragAreaHeight, requireContext()), fullNameDragView,
                    View.DRAG_FLAG_OPAQUE);
        } else {
            fullNameDragView.startDrag(clipData,
                    new DragShadow(view, dragAreaHeight, requireContext()), fullNameDragView,
                    View.DRAG_FLAG_OPAQUE);
        }
        dragging = true;
        fullNameDragView.setEnabled(false);
        return true;
    }

    private void switchToAnnotationTrayDelayed() {
        switchToAnnotationTray(true);
    }

    /**
     * A BinderPage deletes its file and a Document2 deletes itself. Any other entity passes null
     * to deleteFile. entityChanged is set before the request is sent.
     */
    private void onDeleteConfirmed(EntityBase entity, DialogInterface dialog, int which) {
        Document2 file = entity instanceof BinderPage
                ? ((BinderPage) entity).getFile()
                : entity instanceof Document2 ? (Document2) entity : null;
        if (presenter != null) {
            entityChanged = true;
            presenter.deleteFile(file);
        }
    }

    /**
     * Dismisses the window before unbinding, then clears the connection so a repeated call does
     * not unbind twice; unbindService throws for a connection that is not bound. stopService still
     * runs when the connection is already gone. Nothing is stopped when the fragment has no
     * context.
     */
    private void stopFloatingCamera() {
        if (floatingWindowService == null) {
            Log.w(TAG, "stopFloatingCamera: floating window service is not registered!");
            return;
        }
        Context context = getContext();
        if (context != null) {
            if (floatingServiceConnection != null) {
                floatingWindowService.dismiss();
                context.unbindService(floatingServiceConnection);
                floatingServiceConnection = null;
            }
            context.stopService(new Intent(context, FloatingWindowService.class));
        }
    }

    /**
     * Read-only binders always end in read-only signing, and nothing else is checked for them. On
     * every other path signatureFile must be non-null.
     */
    private void updateSignButtons(SignatureFile signatureFile) {
        if (binderObject.isReadOnly()) {
            setSignReadOnly(true);
            return;
        }
        // In manager mode a request waiting on me makes signing read-only. Statuses 30, 40, 0 and
        // 20 hide the comments panel, and any other status leaves it as it is.
        if (binderObject.isManagerMode()) {
            SignSession.getInstance().setDataPath(ApplicationDelegate.getBinderDataPath());
            if (hasSelfSignRequest()) {
                setSignReadOnly(true);
            } else if (signatureFile.getStatus() == 30
                    || signatureFile.getStatus() == 40
                    || signatureFile.getStatus() == 0
                    || signatureFile.getStatus() == 20) {
                actionPanel.setCommentsPanelVisible(false);
                updateMenuVisibility();
            }
        } else if (signatureFile.getCurrentSignee() != null && !signatureFile.getCurrentSignee().isCompleted()
                && SignatureHelper.isCurrentUser(signatureFile.getCurrentSignee()) && signatureFile.getStatus() == 20) {
            actionPanel.setCommentsPanelVisible(canEditPage());
            updateMenuVisibility();
        } else {
            // Statuses 30, 40 and 0 always hide comments. Status 20 hides them only when the
            // current turn is someone else's or already completed. Other statuses leave the panel
            // unchanged.
            Log.i(TAG, "status===" + signatureFile.getStatus());
            if (signatureFile.getStatus() != 30
                    && signatureFile.getStatus() != 40
                    && signatureFile.getStatus() != 0) {
                if (signatureFile.getStatus() == 20 && signatureFile.getCurrentSignee() != null
                        && (!signatureFile.getCurrentSignee().getActor().isMyself() || signatureFile.getCurrentSignee().isCompleted())) {
                    actionPanel.setCommentsPanelVisible(false);
                    updateMenuVisibility();
                }
            } else {
                actionPanel.setCommentsPanelVisible(false);
                updateMenuVisibility();
            }
        }
    }

    /**
     * Same flow as startCheckboxDrag, for the stamp field, carried by attachmentDragView.
     */
    private boolean startStampDrag(View view) {
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().cancelEditing();
        }
        dragAreaHeight = pageContainer.getHeight();
        final ClipData clipData = ClipData.newPlainText("stamp", "stamp");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            attachmentDragView.startDragAndDrop(clipData,
                    new DragShadow(view, dragAreaHeight, requireContext()), attachmentDragView,
                    View.DRAG_FLAG_OPAQUE);
        } else {
            attachmentDragView.startDrag(clipData,
                    new DragShadow(view, dragAreaHeight, requireContext()), attachmentDragView,
                    View.DRAG_FLAG_OPAQUE);
        }
        dragging = true;
        attachmentDragView.setEnabled(false);
        return true;
    }

    /**
     * Workflows and disabled recording never record. A chat config additionally requires delete to
     * be enabled. Clip visibility counts as true when there is no binder manager.
     */
    private boolean canRecord() {
        if (binderObject.isWorkflow()) {
            return false;
        }
        if (recordingDisabled) {
            return false;
        }
        boolean isActionsPermitted = presenter.isActionAllowed(getSelectedEntity());
        if (chatConfig != null) {
            isActionsPermitted = isActionsPermitted && chatConfig.isDeleteEnabled();
        }

        boolean isActionsVisible = CoreManager.getInstance().getBinderManager() != null ? CoreManager.getInstance().getBinderManager().isClipVisible() : true;

        return isActionsPermitted && isActionsVisible;
    }

    /**
     * Modes other than 1, 2 and 4 leave the page as it is. The primary fragment must exist.
     */
    private void updateForSignStatus() {
        if (SignSession.getInstance().getMode() == 1) {
            getPrimaryFragment().enterDrawMode();
        } else if (SignSession.getInstance().getMode() == 2) {
            getPrimaryFragment().setAnnotationEditMode(false);
        } else if (SignSession.getInstance().getMode() == 4) {
            getPrimaryFragment().setAnnotationEditMode(true);
        }
    }

    /**
     * Unlike isBinderClip, this expects arguments to be set.
     */
    private boolean isWorkflowMock() {
        return getArguments().getBoolean("workflow_step_object_mock", false);
    }

    private void onDoneButtonClick(View view) {
        onDoneClicked();
    }

    /**
     * The event is posted before the fragment closes.
     */
    private void onLeaveConfirmed(DialogInterface dialog, int which) {
        MessageBus.getDefault().post(new ActionEvent(222));
        closeFragment();
    }

    /**
     * The binder manager is used without a null check, so it must exist here. Signing needs sign
     * and annotate rights, a ready binder, the SIGNATURE flag, position comments enabled or no
     * chat config, and a binder that is neither a group conversation nor locked. When actions are
     * disabled, signing is still allowed while the camera is active.
     */
    private boolean canStartSign() {
        AclManager acl = CoreManager.getInstance().getBinderManager();
        boolean canSign = acl.canSign();
        boolean aclOk = canSign && acl.canAnnotate();

        if (isBinderReady() && FlagManager.getInstance().isEnabled(ChatFeature.SIGNATURE)) {
            if ((chatConfig == null || chatConfig.isCalriZoEnabled()) && aclOk
                    && !BinderUtil.isGroupConversation(binderObject) && !binderObject.isLocked()
                    && (!actionsDisabled || cameraActive)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to the stored signer name when the actor has no display name.
     */
    private void updateSignerName() {
        if (getActivity() == null) {
            Log.w(TAG, "updateSigner: activity destoryed!");
            return;
        }
        String signeeName = ActorNames.getDisplayName(SignSession.getInstance().getSigner().getActor());
        if (TextUtils.isEmpty(signeeName)) {
            signeeName = SignSession.getInstance().getSignerName();
        }
        Log.i(TAG, "signeeName==" + signeeName);
        updateTitle(signeeName);
        updatePageIndicator();
        getPrimaryFragment().onPageStart();
    }

    private void onSignButtonClick(View view) {
        onOptionsItemSelected(signMenuItem);
    }

    /**
     * Does nothing unless actionActive is set. Starting asks for permissions under request code
     * 20190 and builds the controller in the callback. Stopping first updates the panel and shows
     * progress, then clears the presenter's recording flag, closes both camera surfaces, and stops
     * the controller last.
     */
    private void doRecord(boolean start) {
        if (!actionActive) {
            Log.w(TAG, "doRecord: clip disabled for 4.x!");
            return;
        }
        if (start) {
            final FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            PagePermissions.request(activity, 20190, requestCode -> initRecordController(requestCode));
        } else {
            if (actionPanel != null) {
                actionPanel.onRecordStopped();
            }
            showProgress();
            if (presenter != null) {
                presenter.setRecording(false);
            }
            if (actionActive) {
                stopFloatingCamera();
                stopFullscreenCamera(false);
            }
            if (pageEventHandler != null) {
                pageEventHandler.stop();
            }
        }
    }

    private boolean isWorkflowCompleted() {
        if (binderObject.isWorkflow()) {
            Workflow wf = binderObject.getWorkflow();
            if (wf != null && wf.getStatus() == 30) {
                return true;
            }
        }
        return false;
    }

    /**
     * In mode 3 this returns the presenter's signature file, or null without a presenter. In other
     * modes it uses the selected entity and falls back to feedEntity. A file in status 20 with no
     * resource yields null.
     */
    private EntityBase getCurrentEntity() {
        int mode = SignSession.getInstance().getMode();
        EntityBase currentEntity = null;
        if (mode == 3) {
            if (presenter != null) {
                currentEntity = presenter.getSignatureFile();
            }
        } else {
            EntityBase entity = getSelectedEntity();
            if (entity == null) {
                entity = feedEntity;
            }
            if (entity instanceof Document2) {
                Document2 currentFile = (Document2) entity;
                FileItem fileItem = currentFile.getFileItem();
                // a file that is still converting has no usable entity yet
                if (fileItem != null && fileItem.getStatus() == 20 && currentFile.getResource() == null) {
                    return currentEntity;
                }
            }
            currentEntity = entity;
        }
        return currentEntity;
    }

    private void attachAdapter() {
        pagerView.setAdapter(pagerAdapter);
    }

    /**
     * Requires a connection first. If saving pending changes fails, the page is reloaded and
     * signing is not started.
     */
    private void onSignClick(View view) {
        if (!AndroidUtils.checkConnectionAndBizReady(getContext())) {
            return;
        }

        if (getPrimaryFragment().hasPendingChanges()) {
            showProgress();
            // save the page changes before starting the sign
            getPrimaryFragment().saveChanges(new Callback<Void>() {
                @Override
                public void onError(int errCode, String errMsg) {
                    hideProgress();
                    reloadPage();
                }

                @Override
                public void onCompleted(Void result) {
                    startSigning(view);
                }
            });
        } else {
            startSigning(view);
        }
    }

    private void updateAccordingToSignStatus() {
        Log.i(TAG, "updateAccordingToSignStatus() called");
        mainHandler.post(() -> updateForSignStatus());
    }

    private void reattachAdapter() {
        pagerView.setAdapter(pagerAdapter);
    }

    /**
     * States other than these three are ignored. Only FAILED shows an alert.
     */
    private void onRequestStateChanged(final AsyncResult result) {
        AsyncResult.RequestState state = result.getState();
        if (state == AsyncResult.RequestState.REQUESTING) {
            showProgress();
        } else if (state == AsyncResult.RequestState.COMPLETED) {
            hideProgress();
        } else if (state == AsyncResult.RequestState.FAILED) {
            hideProgress();
            // show error message when it's failed
            AndroidUtils.showErrorAlert(getActivity(), null);
        }
    }

    private void onExitConfirmed(DialogInterface dialog, int which) {
        MessageBus.getDefault().post(new ActionEvent(222));
        closeFragment();
    }

    /**
     * Progress is hidden here only when signing is refused. On the signable path it is left as it
     * is for startSignFlow. With no presenter nothing happens.
     */
    private void startSigning(View view) {
        if (presenter != null) {
            if (presenter.hasSignPermission()) {
                if (presenter.isSignable(null)) {
                    startSignFlow(view, false, true, null);
                } else {
                    hideProgress();
                    new AlertDialogBuilder(requireActivity())
                            .setTitle(StringRes.sign_unavailable_title)
                            .setMessage(StringRes.sign_unavailable_message)
                            .setCancelable(false)
                            .setPositiveButton(StringRes.ok, null)
                            .show();
                }
            } else {
                hideProgress();
                new AlertDialogBuilder(requireActivity())
                        .setTitle(StringRes.sign_no_permission_title)
                        .setMessage(StringRes.sign_no_permission_message)
                        .setCancelable(false)
                        .setPositiveButton(StringRes.ok, null)
                        .show();
            }
        }
    }

    private static void runAction(Runnable runnable, DialogInterface dialog, int which) {
        runnable.run();
    }

    private void updatePage(BinderPage page) {
        if (presenter != null) {
            presenter.updatePage(page);
        }
    }

    /**
     * feedEntity must be a BinderPage. Without a signature file nothing changes. The file is given
     * to the presenter before the entity is redrawn and the indicator updated, so both read the
     * new file.
     */
    private void refreshSignatureFile() {
        SignatureFile signatureFile = ((BinderPage) feedEntity).getSignatureFile();
        if (signatureFile == null) {
            return;
        }
        presenter.setSignatureFile(signatureFile);
        pagerView.showEntity(feedEntity);
        updatePageIndicator();
        actionPanel.reset();
        // Comment visibility set here for my own turn can be overridden by updateSignButtons on
        // the next line.
        if (SignSession.getInstance().getMode() == 3) {
            if (signatureFile.getStatus() == 20 && signatureFile.getCurrentSignee() != null
                    && signatureFile.getCurrentSignee().getActor().isMyself()) {
                actionPanel.setCommentsPanelVisible(canEditPage());
                updateMenuVisibility();
            }
            updateSignButtons(signatureFile);
            updateTitle(signatureFile.getName());
        } else if (SignSession.getInstance().getMode() == 4) {
            applySignatureFile(presenter.getSignatureFile());
        }
    }

    /**
     * Sign buttons are disabled before the copy request goes out.
     */
    private void onCopyConfirmed(String name, UserBinder binder, Document2 file,
            DialogInterface dialog, int which) {
        setSignButtonsEnabled(false);
        presenter.copyFile(name, binder, file);
    }

    /**
     * Only BinderPage and Document2 put an "entity" into the extras; any other type sends an empty
     * bundle.
     */
    private void showAddToDoDialog(EntityBase entity) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setTitle(ApplicationDelegate.getString(StringRes.add_to_do_title));
        builder.setListener(this);
        builder.setPositiveButton(ApplicationDelegate.getString(StringRes.add_to_do_confirm), this);
        builder.setNegativeButton(ApplicationDelegate.getString(StringRes.cancel), this);
        builder.setCancelable(false);
        Bundle bundle = new Bundle();
        if (entity instanceof BinderPage) {
            EntityVO vo = new BinderPageVO();
            vo.setItemId(entity.getId());
            vo.setObjectId(entity.getObjectId());
            bundle.putParcelable("entity", Parcels.wrap(vo));
        } else if (entity instanceof Document2) {
            EntityVO vo = new BinderFileVO();
            vo.setItemId(entity.getId());
            vo.setObjectId(entity.getObjectId());
            bundle.putParcelable("entity", Parcels.wrap(vo));
        }
        builder.setExtras(bundle);
        super.showDialog(builder.build(), "add_to_do_dlg");
    }

    private void bindViews(View view) {
        contentLayout = (ConstraintLayout) view.findViewById(ViewIds.progress_layout);
        nameText = (TextView) view.findViewById(ViewIds.progress_title);
        pageCountText = (TextView) view.findViewById(ViewIds.progress_count);
        progressBar = (LinearProgressIndicator) view.findViewById(ViewIds.progress_indicator);
        actionButton = (MaterialButton) view.findViewById(ViewIds.progress_button);
        actionButton.setOnClickListener(this);
    }

    /**
     * The presenter's signature file must be non-null here, since its id is read directly.
     */
    private void createSignature() {
        if (presenter != null) {
            if (presenter.hasSignPermission()) {
                startActivity(CreateSignActivity.createIntent(0, requireContext(), binderObject.getBinderId(),
                        presenter.getSignatureFile().getId(), getArguments()));
            } else {
                new AlertDialogBuilder(requireActivity())
                        .setTitle(StringRes.create_sign_no_permission_title)
                        .setMessage(StringRes.create_sign_no_permission_message)
                        .setCancelable(false)
                        .setPositiveButton(StringRes.ok, null)
                        .show();
            }
        }
    }

    private void openFile(String path, String name, int position) {
        FileActions.open(getContext(), path, name);
    }

    /**
     * Position tips appear only for image pages while the clip panel is hidden.
     * openFlowFromArguments runs even when there is no primary fragment.
     */
    private void handlePageSelected() {
        if (getActivity() == null) {
            Log.w(TAG, "onPageSelected: activity destroyed!");
            return;
        }
        PageFragment primary = getPrimaryFragment();
        if (primary == null) {
            Log.w(TAG, "onPageSelected: cannot get primary fragment!");
        } else if (primary.getPageView() instanceof ImagePageView) {
            if (!actionPanel.isClipPanelShown()) {
                showPositionTips();
            }
            updatePageState();
        }
        openFlowFromArguments();
    }

    /**
     * Builds the recorder once the permission request succeeds. When SCREEN_CLIP is on, it makes a
     * ScreenRecordController sized by the display's densityDpi and hands it the RecordService.
     * Otherwise it makes a BasicCameraController. The listener, recording flag, target view,
     * output path and camera view are then set on whichever controller pageEventHandler now holds.
     */
    private void initRecordController(int whichPermission) {
        if (actionActive) {
            if (FlagManager.getInstance().isEnabled(ChatFeature.SCREEN_CLIP)) {
                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                ScreenRecordController controller = new ScreenRecordController(getContext(), metrics.densityDpi);
                pageEventHandler = controller;
                controller.setRecordService(recordService);
            } else {
                pageEventHandler = new BasicCameraController(getContext());
            }
        }
        pageEventHandler.setListener(this);
        if (presenter != null) {
            presenter.setRecording(true);
        }
        pageEventHandler.setTargetView(pagerView);
        String videoPath = createVideoFile();
        pageEventHandler.setOutputPath(videoPath);
        // Picks up a camera view stored earlier by setCameraView, since that method can only
        // forward to a controller that already exists.
        pageEventHandler.setCameraView(cameraView);
    }

    /**
     * Adds me only while the board user limit for data.size() is not reached.
     */
    private void checkUploadLimit(List data, Contact me) {
        if (!UserCapUtil.isBoardUsersLimitReached(getContext(), data.size())) {
            fileLimitChecker.addUser(me.getUserId());
        }
    }

    /**
     * Request code 20160, and takePhoto is carried through to the result handler.
     */
    private void checkCameraPermission(boolean takePhoto) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        PermissionManager.OnResultListener listener = requestCode -> onCameraPermissionResult(takePhoto, requestCode);
        PagePermissions.request(activity, 20160, listener);
    }

    /**
     * Does nothing when there is no adapter, no signature file or no signees. The recycler is
     * hidden, and the first member selected, only when showMemberList is true.
     */
    private void updatePages(boolean showMemberList, SignatureFile signatureFile) {
        if (pageAdapter != null && signatureFile != null && !signatureFile.getSignees().isEmpty()) {
            if (pageContainer != null) {
                pageContainer.setVisibility(View.VISIBLE);
            }
            pageAdapter.setMembers(signatureFile.getSignees());
            pageAdapter.notifyDataSetChanged();
            if (showMemberList) {
                if (recyclerView != null) {
                    recyclerView.setVisibility(View.GONE);
                }
            }
            selectFirstPage(showMemberList);
        }
    }

    private Parcelable getFolder() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            return arguments.getParcelable("folder");
        }
        return null;
    }

    private void onClipClick(int whichPermission) {
        Log.d(TAG, "onClipClick, all permissions already granted, prepare clip...");
        actionPanel.showClipActionPanel(false);
    }

    private boolean onMenuItemSelected(MenuItem menuItem) {
        onMoreActionItemClick(menuItem.getItemId());
        // Returning false leaves the item unconsumed.
        return false;
    }

    /**
     * The pager's layout params must be LinearLayout.LayoutParams. The dimension is truncated to
     * whole pixels.
     */
    private void applyTopMargin() {
        ((LinearLayout.LayoutParams) pagerView.getLayoutParams()).topMargin =
                (int) getResources().getDimension(DimenRes.page_top_margin);
    }

    /**
     * Acts only on IME_ACTION_SEND. The view's tag must be a Bundle with float x and y, which are
     * truncated toward zero, for example 12.9 becomes 12. Empty text sends nothing and keeps the
     * input open. Returning false leaves the event unconsumed.
     */
    private boolean onCommentEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND && presenter != null) {
            // the drop position of the comment is kept in the view's tag
            Bundle tag = (Bundle) view.getTag();
            BinderPage page = new BinderPage();
            page.setObjectId(binderObject.getObjectId());
            page.setItemId(getSelectedEntity().getId());
            String text = ((EditText) view).getText().toString();
            if (!TextUtils.isEmpty(text)) {
                presenter.addCalriZo(page, (int) tag.getFloat("x"), (int) tag.getFloat("y"), text, null, 0L,
                        MentionParser.parse(text, pageActionHelper.getSelectedMembers(), binderObject.getMembers()));
                hideCommentInput();
            }
        }
        return false;
    }
}
