package com.belrazo.binder.ui.pageview;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.ApplicationDelegate;
import app.binder.support.SharedCache;
import callbacks.SignCallback;
import app.camera.CameraController;
import app.binder.controller.ChatController;
import app.ui2.RadioChoiceDialog;
import app.resources.MepClient;
import config.AnnotationConfig;
import app.livechat.MEPClientDelegate;
import dialog.AlertDialogBuilder;
import esign.WillSubmitESignListener;
import app.flags.FlagManager;
import app.binder.list.SelectFolderFragment;
import app.flags.listener.FlagListener;
import app.mention.MentionSuggestionAdapter;
import app.pager.AnnotationToolbarCallbacks;
import app.pager.PagerPresenter;
import app.pager.PagerView;
import app.pager.VisibilityListener;
import permissions.PermissionHelper;
import app.resources.ChatFeature;
import app.resources.ColorIds;
import app.resources.LayoutRes;
import app.resources.ResourceIdsMain;
import resources.SdkProvider;
import resources.StringRes;
import selection.CameraSession;
import selection.SignatureHelper;
import sessions.ShareSession;
import app.feature.FeatureConfigHolder;
import app.share.ShareManager;
import signature.AppContext;
import app.signature.MemberAdapter;
import app.signature.SignFieldView;
import theme.ThemeColors;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.belrazo.android.cameraview.CameraView;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Signee;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.Workflow;
import com.belrazo.binder.model.vo.MandatoryReadAttachmentVO;
import com.belrazo.binder.ui.annotation.pageview.layer.PageLayer;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.clip2.RecordService;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.page.image.ImagePageView;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.alerts.AlertDialogFragment;
import com.belrazo.mepsdk.alerts.AlertsController;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.model.ChatImpl;
import com.belrazo.mepsdk.invite.InviteHelper;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.NameFormatter;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;

import org.parceler.Parcels;

public class PageViewFragment extends PageViewBase
        implements AnnotationToolbarCallbacks,
                VisibilityListener,
                PagerView,
                MemberAdapter.OnMemberSelectedListener,
                CameraController.CameraListener,
                FloatingWindowService.OnCameraButtonClickListener,
                FlagListener,
                PageLayer.Callback {
    private FloatingWindowService floatingWindowService;
    private ServiceConnection floatingServiceConnection;
    private String signFileName;
    private int currentMode;
    private EmojiconAutoMentionedTextView mentionTextView;
    private MentionSuggestionAdapter mentionAdapter;
    private View inputPanelView;
    private ChatController binderChatController;
    private AnnotationConfig annotationConfig;
    private androidx.appcompat.app.c_2 activeDialog;
    private LinearLayout fieldPanel;
    protected RecyclerView memberListView;
    protected MemberAdapter memberAdapter;
    protected LinearLayout pageContainer;
    private SignFieldView signatureDragView;
    private SignFieldView initialsDragView;
    private SignFieldView textDragView;
    private SignFieldView dateDragView;
    private SignFieldView checkboxDragView;
    private SignFieldView fullNameDragView;
    private SignFieldView attachmentDragView;
    private View signActionView;
    private EntityBase selectedEntity;
    private Button confirmButton;
    private TextView hintTextView;
    protected PageDetailActionPanel actionPanel;
    private MandatoryReadAttachmentVO mandatoryReadAttachment;
    private View headerView;
    private AlertDialogFragment actionSheet;
    PagerPresenter presenter;
    private AlertsController alertsController;
    private CameraController cameraController;
    protected androidx.appcompat.app.a_2 actionBar;
    private RecordService recordService;
    private InviteHelper inviteHelper;
    private PopupWindow popupWindow;
    private View anchorView;
    private boolean pendingRefresh;
    protected String[] permissions;
    private PermissionHelper permissionHelper;
    private String[] storagePermissions;
    private ConstraintLayout progressLayout;
    private androidx.appcompat.app.c_2 confirmDialog;
    private TextView progressTitleView;
    private TextView progressMessageView;
    private CameraSession cameraSession;
    private LinearProgressIndicator progressIndicator;
    private SignatureHelper signatureHelper;
    private MaterialButton progressCancelButton;
    private boolean dragging;
    private boolean dragHandled;
    protected MenuItem signMenuItem;
    protected MenuItem cameraMenuItem;
    private final Handler mainHandler = new Handler();
    private boolean actionActive = false;
    private boolean entityChanged = false;
    /**
     * The binder is ignored once the fragment is detached from its activity, so recordService
     * stays null. A disconnect always clears it.
     */
    private ServiceConnection recordServiceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    Log.i("PageView", "onServiceConnected");
                    if (getActivity() == null) {
                        Log.w("PageView", "onServiceConnected: activity is destroyed!");
                        return;
                    }
                    RecordService.RecordBinder recordBinder = (RecordService.RecordBinder) binder;
                    recordService = recordBinder.getService();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    Log.i("PageView", "onServiceDisconnected");
                    recordService = null;
                }
            };
    private CameraView cameraView = null;
    private int cameraState = 0;
    private boolean cameraStarted = false;
    private boolean signMode = false;
    private boolean signStarted = false;
    private boolean isViewMode = true;
    private boolean annotationChanged = false;
    private boolean pageLoaded = false;
    /**
     * -1 means no page sequence has been seen yet.
     */
    private long lastPageSequence = -1L;
    /**
     * -1 means no position is selected.
     */
    private int selectedPosition = -1;
    /**
     * Only the "action_kill_activity" action finishes the host activity.
     */
    BroadcastReceiver killActivityReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals("action_kill_activity")) {
                        getActivity().finish();
                    }
                }
            };
    ActivityResultLauncher<Intent> choiceLauncher;
    private ActivityResultLauncher<Intent> resultLauncher;

    /**
     * registerForActivityResult must run before the fragment reaches the CREATED state, so both
     * launchers are registered in the constructor.
     */
    public PageViewFragment() {
        choiceLauncher =
                registerForActivityResult(
                        new ActivityResultContracts.StartActivityForResult(),
                        result -> {
                            onChoiceResult(result);
                        });
        resultLauncher =
                registerForActivityResult(
                        new ActivityResultContracts.StartActivityForResult(),
                        result -> {
                            handleLauncherResult(result);
                        });
    }

    /**
     * Position comments are enabled only while signing can start. The drag listener can attach
     * only to image pages. The mention input is hidden whenever the binder is not editable.
     */
    private void updatePageState() {
        if (pagerAdapter != null && pagerAdapter.getCurrentFragment() != null) {

            ((PageFragment) pagerAdapter.getCurrentFragment())
                    .setCalriZoEnabled(canStartSign());
            if (getPageFragment().getPageView() instanceof ImagePageView) {
                ((ImagePageView) getPageFragment().getPageView())
                        .setCalriZoDragListener(PageViewFragment.this);
            }
        }

        if (!isBinderReady()) {
            hideMentionInput();
        }
    }

    /**
     * release() clears the previous share before the new session, activity and item are set. All
     * three must be set before checkAndExport. The presenter must implement ShareSession or the
     * cast throws.
     */
    private void prepareShare(EntityBase entity) {

        ShareManager.getInstance().release();
        ShareManager.getInstance().setSession((ShareSession) presenter);
        ShareManager.getInstance().setActivity(getActivity());
        ShareManager.getInstance().setItem(entity);
        ShareManager.getInstance().checkAndExport();
    }

    /**
     * A file with no current signee only logs; the sign flow does not start. The 100 ms delay
     * posts startSignFlow to the main handler after the signee is stored.
     */
    private void showSign(SignatureFile file) {
        signFileName = NameFormatter.format(file.getName());
        Signee signee = file.getCurrentSignee();
        if (signee != null) {
            signee.setElements(signee.getElements());
            AppContext.getInstance().setSignee(signee);
            mainHandler.postDelayed(() -> startSignFlow(), 100L);
        } else {
            Log.e("PageView", "showSign: no signee!");
        }
    }

    private void showSignModeChooser() {
        RadioChoiceDialog dialog = new RadioChoiceDialog(getActivity());
        dialog.setListener(
                new RadioChoiceDialog.SelectionListener() {
                    @Override
                    public void onFirstSelected() {
                        showSelectionDialog(false);
                    }

                    @Override
                    public void onSecondSelected() {
                        showSelectionDialog(true);
                    }
                });
        dialog.show();
    }

    /**
     * Item 115 passes false as the last argument; every other item passes true. Returning false
     * leaves the item unconsumed.
     */
    private boolean onMenuItemToggle(MenuItem item) {
        if (item.getItemId() == 115) {
            presenter.onFileOpened(getCurrentEntity(), presenter.canEdit(getCurrentEntity()), false);
        } else {
            presenter.onFileOpened(getCurrentEntity(), presenter.canEdit(getCurrentEntity()), true);
        }
        return false;
    }

    /**
     * Checks run cheapest first. A null annotationConfig imposes no limit. Group conversations
     * never allow signing, whatever the server flag says.
     */
    private boolean isSignatureAllowed() {

        if (annotationConfig != null && !annotationConfig.isAnnotationEnabled()) {
            return false;
        }
        if (BinderUtil.isGroupConversation(currentBinder)) return false;

        if (!isBinderReady()) {
            return false;
        }

        return MepClient.getCoreManager()
                .getBinderManager()
                .isSignEnabled();
    }

    /**
     * currentBinder must be non-null. User-type binders skip the global edit flag, but only after
     * the inactive, closed-office and completed-workflow checks pass.
     */
    private boolean canEditPage() {

        if (currentBinder.isInactive()) {
            return false;
        }

        if (isOfficeClosed(currentBinder)) {
            return false;
        }

        if (isWorkflowCompleted()) {
            return false;
        }

        if (currentBinder.isTypeUser()) {
            return true;
        }

        return MepClient.getCoreManager()
                .getBinderManager()
                .isEditEnabled();
    }

    /**
     * The sign item is always hidden here. The camera item is visible only in view mode.
     */
    private void updateMenuVisibility() {
        if (cameraMenuItem != null) {
            cameraMenuItem.setVisible(isViewMode);
        }

        if (signMenuItem != null) {
            signMenuItem.setVisible(false);
        }
    }

    /**
     * The dialog cannot be cancelled, so it closes only through its button.
     */
    private void showErrorDialog() {
        new AlertDialogBuilder(requireContext())
                .setTitle(StringRes.error_dialog_title)
                .setCancelable(false)
                .setMessage(StringRes.error_dialog_message)
                .setNegativeButton(
                        StringRes.error_dialog_button, (dialog, which) -> onCancelDialogClick(dialog, which))
                .show();
    }

    /**
     * The document is attached to the page fragment before the password dialog is shown.
     */
    private void showInvalidPassword(Document2 document) {
        if (getActivity() == null) {
            Log.w("PageView", "showInvalidPassword: activity destroyed!");
            return;
        }

        PageFragment fragment = getPageFragment();
        if (fragment != null) {
            fragment.setFileEntity(document);
        }

        showPasswordDialog(
                document,
                ApplicationDelegate.getStringById(StringRes.invalid_password_title),
                ApplicationDelegate.getStringById(StringRes.invalid_password_message));
    }

    /**
     * Returns false when the binder is not editable. Otherwise returns true exactly when the app
     * is not offline.
     */
    private boolean isReadOnlyMode() {
        if (!isBinderReady()) {
            return false;
        }
        return !(presenter != null ? presenter.isOffline() : FeatureConfigHolder.isOfflineMode());
    }

    /**
     * While a signature file is active the title is left as it is. A page without a file, or an
     * entity of another type, passes a null title.
     */
    private void updateTitleFor(EntityBase entity) {
        if (presenter.getSignatureFile() != null) {
            return;
        }
        String title = null;
        if (entity instanceof BinderPage) {
            Document2 file = ((BinderPage) entity).getFile();
            if (file != null) {
                title = file.getName();
            }
        } else if (entity instanceof Document2) {
            title = ((Document2) entity).getName();
        }

        if (actionBar != null) {
            updateTitle(title);
        }
    }

    private void refreshCurrentPage() {
        PageFragment current = getPageFragment();
        if (current != null) {
            current.onPageShown();
        }
    }

    private void finishOnConfirm(DialogInterface dialog, int which) {
        requireActivity().finish();
    }

    /**
     * The controller is looked up in the shared cache by board id. Observers are notified only for
     * system changes and only when that controller and its observer exist.
     */
    private void notifyChatBinder(UserBinder chat, boolean isSystem) {
        ChatController chatController =
                (ChatController)
                        SharedCache.getInstance()
                                .get(currentBinder.getUserBoard().getBoardId(), "ChatController");

        if (chatController != null && chatController.getChatObserver() != null && isSystem) {
            chatController.getChatObserver().notifyChanged(new ChatImpl(chat));
        }
    }

    /**
     * The LightingColorFilter multiplies each RGB channel by 0 and then adds the theme color,
     * which tints the icon a solid color and keeps its alpha. If the color id is missing, the
     * fallback 0x0 adds nothing and the icon turns black. The disabled state also puts a progress
     * view in the menu slot; the enabled state removes it.
     */
    private void setSignMenuEnabled(boolean enabled) {
        if (enabled) {
            if (signMenuItem != null) {
                signMenuItem.setEnabled(true);
                actionBar.x(true);

                Drawable icon = ApplicationDelegate.getDrawable3(ResourceIdsMain.sign_menu_icon);
                icon.setColorFilter(
                        new LightingColorFilter(
                                0xFF000000,
                                ThemeColors.getColor(requireContext(), ColorIds.sign_icon_enabled_color, 0x0)));
                actionBar.w(icon);
                signMenuItem.setActionView(null);
            }
        } else {
            if (signMenuItem != null) {
                signMenuItem.setEnabled(false);
                actionBar.x(false);

                Drawable icon = ApplicationDelegate.getDrawable3(ResourceIdsMain.sign_menu_icon);
                // 0x1a is 26 of 255, roughly 10% opacity.
                icon.setAlpha(0x1a);
                icon.setColorFilter(
                        new LightingColorFilter(
                                0xFF000000,
                                ThemeColors.getColor(requireContext(), ColorIds.sign_icon_disabled_color, 0x0)));
                actionBar.w(icon);
                signMenuItem.setActionView(LayoutRes.menu_item_progress);
            }
        }
    }

    /**
     * On API 24 (N) and later startDragAndDrop is used; older releases fall back to startDrag. The
     * drag view itself is the local state, so a drop handler can tell which field was dragged. The
     * view stays disabled and dragging stays true until a drop re-enables it, which blocks a
     * second drag of the same field.
     */
    private boolean startSignDrag(View view) {
        if (getPageFragment() != null) {
            getPageFragment().onPageSelected();
        }
        // The container height is read before the shadow is built, because DragShadow sizes itself
        // from it.
        dragHeight = pageContainer.getHeight();

        ClipData dragData = ClipData.newPlainText("signature", "signature");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            signatureDragView.startDragAndDrop(
                    dragData,
                    new DragShadow(view, dragHeight, requireContext()),
                    signatureDragView,
                    View.DRAG_FLAG_OPAQUE);
        } else {
            signatureDragView.startDrag(
                    dragData,
                    new DragShadow(view, dragHeight, requireContext()),
                    signatureDragView,
                    View.DRAG_FLAG_OPAQUE);
        }

        dragging = true;
        signatureDragView.setEnabled(false);

        return true;
    }

    /**
     * Without a presenter the binder is never treated as ready.
     */
    private boolean isBinderReady() {
        if (presenter != null) {
            return presenter.isEditable();
        } else {
            return false;
        }
    }

    private static void showToastMessage() {
        AndroidUtils.showToast(ApplicationDelegate.getContext());
    }

    /**
     * Nothing happens when the fragment is detached. The request code is passed back to
     * startFullscreenCamera.
     */
    private void requestStoragePermission() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        PermissionRequester.requestPermission(
                activity, 20210, code -> startFullscreenCamera(code));
    }

    /**
     * A null file does nothing and leaves entityChanged unchanged. The picker shows folders only
     * and opens directly on folder selection.
     */
    private void moveFileToFolder(Document2 mBinderFile) {
        if (mBinderFile == null) {
            return;
        }

        entityChanged = true;

        Bundle args = new Bundle();
        // source board, where the file is located
        args.putString("sourceBoardId", currentBinder.getObjectId());
        args.putBoolean("only_show_folders", true);
        args.putString("action_type", "action_move_files");

        UserBinderVO mSourceBinderVO = new UserBinderVO();
        mSourceBinderVO.copyFrom(currentBinder.getUserBoard());

        args.putParcelable("UserBinderVO", Parcels.wrap(mSourceBinderVO));
        EntityVO mFileVO = new BinderFileVO();
        mFileVO.setItemId(mBinderFile.getId());
        mFileVO.setObjectId(mBinderFile.getObjectId());

        args.putParcelable("entity", Parcels.wrap(mFileVO));
        args.putInt("action_id", 126);
        args.putBoolean("arg_jump_to_select_folder_fragment", true);
        UiUtils.startStackActivityWithArg(
                getActivity(),
                Navigator.getActivityClass(8),
                SelectFolderFragment.class.getName(),
                args,
                "SelectFolderFragment");
    }

    /**
     * Same flow as startSignDrag, using the initials view and clip text "ab".
     */
    private boolean startInitialsDrag(View view) {
        if (getPageFragment() != null) {
            getPageFragment().onPageSelected();
        }
        dragHeight = pageContainer.getHeight();

        ClipData dragData = ClipData.newPlainText("ab", "ab");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            initialsDragView.startDragAndDrop(
                    dragData,
                    new DragShadow(view, dragHeight, requireContext()),
                    initialsDragView,
                    View.DRAG_FLAG_OPAQUE);
        } else {
            initialsDragView.startDrag(
                    dragData,
                    new DragShadow(view, dragHeight, requireContext()),
                    initialsDragView,
                    View.DRAG_FLAG_OPAQUE);
        }

        dragging = true;
        initialsDragView.setEnabled(false);

        return true;
    }

    /**
     * Changes are discarded before onDoneClick runs, and edit mode is switched off last.
     */
    private void onDiscardConfirmed(DialogInterface dialog, int which) {
        presenter.discardChanges();
        onDoneClick(null);
        switchEditMode(false);
    }

    /**
     * Clears the reference so the dismissed dialog is not reused.
     */
    private void onDialogDismissed(DialogInterface dialog, int which) {
        activeDialog = null;
        hideMenu();
    }

    /**
     * A page that has a file opens that file; otherwise the page itself is opened. Entities that
     * are neither type, or a missing presenter, make this a no-op.
     */
    private void openEntity(EntityBase entity) {
        PagerPresenter presenter = this.presenter;
        if (presenter != null) {
            if (entity instanceof BinderPage) {
                BinderPage page = (BinderPage) entity;
                if (page.getFile() != null) {
                    this.presenter.openFile(page.getFile());
                } else {
                    this.presenter.openPage(page);
                }
            } else if (entity instanceof Document2) {
                presenter.openFile((Document2) entity);
            }
        }
    }

    /**
     * The sign panel and action panel are refreshed before the page state, which reads
     * canStartSign().
     */
    private void onPageReady() {
        updateSignPanel();
        updateActionPanel();
        updatePageState();
    }

    /**
     * If the host registered a WillSubmitESignListener and this call is not yet handled, the
     * listener gets a SignCallback with the same view and selfSign flag, and this method stops
     * there. Otherwise a self-sign goes to the presenter at once. Any other signature is submitted
     * directly when handled is true, or only after the user confirms. When a presenter exists,
     * getPageFragment() must not be null here.
     */
    private void onSignConfirmAction(View view, boolean handled, boolean selfSign, String signature) {
        WillSubmitESignListener<String> listener =
                ((MEPClientDelegate) SdkProvider.getClientDelegate()).getWillSubmitESignListener();
        if (listener != null && !handled) {
            Log.d("PageView", "onSignConfirmAction: WillSubmitESignListener triggered");
            listener.onWillSubmit(view, "", new SignCallback(this, view, selfSign));
            return;
        }
        Log.d("PageView", "onSignConfirmAction: handled={}, selfSign={}", Boolean.valueOf(handled), Boolean.valueOf(selfSign));
        if (selfSign) {
            if (presenter != null) {
                EntityBase entity = getPageFragment().getEntity();
                // A page is self-signed through its original file, not through the page itself.
                // Other entity types are ignored.
                if (entity instanceof BinderPage) {
                    presenter.selfSign(((BinderPage) entity).getOriginalFile(), signature);
                } else if (entity instanceof Document2) {
                    presenter.selfSign((Document2) entity, signature);
                }
            }
        } else {
            Runnable runnable = () -> submitSignature(signature);
            if (handled) {
                runnable.run();
            } else {
                new AlertDialogBuilder(requireActivity())
                        .setMessage(StringRes.submit_confirm_message)
                        .setCancelable(false)
                        .setNegativeButton(StringRes.submit_confirm_cancel, null)
                        .setPositiveButton(
                                StringRes.submit_confirm_ok,
                                (dialog, which) -> runOnConfirm(runnable, dialog, which))
                        .show();
            }
        }
    }

    /**
     * Same flow as startSignDrag, using the date view and clip text "date".
     */
    private boolean startDateDrag(View view) {
        if (getPageFragment() != null) {
            getPageFragment().onPageSelected();
        }
        dragHeight = pageContainer.getHeight();

        ClipData dragData = ClipData.newPlainText("date", "date");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dateDragView.startDragAndDrop(
                    dragData,
                    new DragShadow(view, dragHeight, requireContext()),
                    dateDragView,
                    View.DRAG_FLAG_OPAQUE);
        } else {
            dateDragView.startDrag(
                    dragData,
                    new DragShadow(view, dragHeight, requireContext()),
                    dateDragView,
                    View.DRAG_FLAG_OPAQUE);
        }

        dragging = true;
        dateDragView.setEnabled(false);

        return true;
    }

    // Animates the progress bar to progress * 100.
    private void animateProgress(ProgressBar progressBar, int progress) {
        int cur = progressBar.getProgress();
        int next = progress * 100;
        if (cur != next) {
            ValueAnimator animation =
                    ValueAnimator.ofInt(progressBar.getProgress(), next)
                            .setDuration(1000);
            animation.addUpdateListener(animation1 -> applyAnimatedProgress(progressBar, animation1));
            animation.start();
        }
    }

    /**
     * Example name: "record/note<millis>.mp4" under the app data folder. mkdirs creates the
     * "record" folder on first use. The path is returned even when createNewFile fails or throws.
     */
    private String createVideoFile() {
        String videoName = "record/note" + System.currentTimeMillis() + ".mp4";
        File videoFile = new File(ApplicationDelegate.getInstance().getAppDataFolder(), videoName);
        if (!videoFile.exists()) {
            videoFile.getParentFile().mkdirs();
            try {
                boolean sucess = videoFile.createNewFile();
                Log.d("PageView", "createVideoFile success ={}", sucess);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return videoFile.getAbsolutePath();
    }

    /**
     * A workflow that is not parallel means sequential signing. With no workflow, signing is not
     * sequential and variables are cleared. If there is no binder entity, the previous workflow
     * settings on the AppContext singleton stay in place. getContext() must be non-null.
     */
    private void configureSignatureStyle() {
        BinderEntity binderEntity = getBinderEntity();
        if (binderEntity != null) {
            Workflow woflow = binderEntity.getWorkflow();
            if (woflow != null) {
                AppContext.getInstance().setSequential(!woflow.isParallel());
                AppContext.getInstance().setVariables(woflow.getVariables());
            } else {
                AppContext.getInstance().setSequential(false);
                AppContext.getInstance().setVariables(null);
            }
        }

        AppContext.getInstance().setTitle(getContext().getString(StringRes.signature));
        AppContext.getInstance().setSubtitle(getContext().getString(StringRes.hint));
        AppContext.getInstance().setHint(getContext().getString(StringRes.your_name_hint));
        AppContext.getInstance().setPositiveLabel(getContext().getString(StringRes.my_name));
        AppContext.getInstance().setNegativeLabel(getContext().getString(StringRes.anonymous));
        AppContext.getInstance().setNeutralLabel(getContext().getString(StringRes.clear));
        AppContext.getInstance().setDoneLabel(getContext().getString(StringRes.done));
        AppContext.getInstance().setTextSize(12.0F);
        AppContext.getInstance().setDensity(getContext().getResources().getDisplayMetrics().density);
        AppContext.getInstance().setResources(getContext().getResources());

        // Checkbox and radio button images are written to disk once for the signature engine.
        String signature_checkbox_empty_path = ApplicationDelegate.getBinderDataPath() + "/signature_checkbox_empty.png";
        String signature_checkbox_checked_path = ApplicationDelegate.getBinderDataPath() + "/signature_checkbox_checked.png";
        String signature_radio_button_empty_path = ApplicationDelegate.getBinderDataPath() + "/signature_radio_button_empty.png";
        String signature_radio_button_checked_path = ApplicationDelegate.getBinderDataPath() + "/signature_radio_button_checked.png";
        File signature_checkbox_empty_file = new File(signature_checkbox_empty_path);
        File signature_checkbox_checked_file = new File(signature_checkbox_checked_path);
        // Each bitmap is written only when its file is missing, so later calls reuse the files on
        // disk.
        if (!signature_checkbox_empty_file.isFile() || !signature_checkbox_empty_file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), ResourceIdsMain.signature_checkbox);
            AndroidUtils.saveBitmap(bitmap, signature_checkbox_empty_file);
        }
        if (!signature_checkbox_checked_file.isFile() || !signature_checkbox_checked_file.exists()) {
            Bitmap bitmapc = BitmapFactory.decodeResource(getResources(), ResourceIdsMain.signature_checkbox_checked);
            AndroidUtils.saveBitmap(bitmapc, signature_checkbox_checked_file);
        }

        AppContext.getInstance().setCheckboxEmptyPath(signature_checkbox_empty_path);
        AppContext.getInstance().setCheckboxCheckedPath(signature_checkbox_checked_path);

        File signature_radio_button_empty_file = new File(signature_radio_button_empty_path);
        File signature_radio_button_checked_file = new File(signature_radio_button_checked_path);
        if (!signature_radio_button_empty_file.isFile() || !signature_radio_button_empty_file.exists()) {
            Bitmap r_bitmap = BitmapFactory.decodeResource(getResources(), ResourceIdsMain.signature_radio_button);
            AndroidUtils.saveBitmap(r_bitmap, signature_radio_button_empty_file);
        }
        if (!signature_radio_button_checked_file.isFile() || !signature_radio_button_checked_file.exists()) {
            Bitmap rc_bitmap = BitmapFactory.decodeResource(getResources(), ResourceIdsMain.signature_radio_button_checked);
            AndroidUtils.saveBitmap(rc_bitmap, signature_radio_button_checked_file);
        }
        AppContext.getInstance().setRadioCheckedPath(signature_radio_button_checked_path);
        AppContext.getInstance().setRadioEmptyPath(signature_radio_button_empty_path);

        // apply() runs after every label, size and path setter above. The base path below is set
        // afterwards, and only for local binders.
        AppContext.getInstance().apply();

        if (currentBinder != null && currentBinder.isLocal()) {
            AppContext.getInstance().setBasePath(ApplicationDelegate.getBinderDataPath());
        }
    }

    private void reloadPageState() {
        switchToAnnotationTray2(true);
    }

    /**
     * ValueAnimator.ofInt supplies an Integer, so the cast is safe to unbox.
     */
    private static void applyAnimatedProgress(ProgressBar ProgressBar, ValueAnimator animation1) {
        int animatedValue = (int) animation1.getAnimatedValue();
        ProgressBar.setProgress(animatedValue);
    }

    /**
     * When an action is active and screen recording is enabled, the system screen-capture consent
     * screen is requested with request code 129. Otherwise recording starts directly.
     */
    private void startScreenRecording() {
        if (actionActive) {
            boolean flag = FlagManager.getInstance().isEnabled(ChatFeature.screen_recording);
            if (flag) {
                MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
                this.startActivityForResult(captureIntent, 129);
            } else {
                setRecording(true);
            }
        } else {
            setRecording(true);
        }
    }

    /**
     * Same flow as startSignDrag, using the text view and clip text "text".
     */
    private boolean startTextDrag(View view) {
        if (getPageFragment() != null) {
            getPageFragment().onPageSelected();
        }
        dragHeight = pageContainer.getHeight();

        ClipData dragData = ClipData.newPlainText("text", "text");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textDragView.startDragAndDrop(
                    dragData,
                    new DragShadow(view, dragHeight, requireContext()),
                    textDragView,
                    View.DRAG_FLAG_OPAQUE);
        } else {
            textDragView.startDrag(
                    dragData,
                    new DragShadow(view, dragHeight, requireContext()),
                    textDragView,
                    View.DRAG_FLAG_OPAQUE);
        }

        dragging = true;
        textDragView.setEnabled(false);

        return true;
    }

    /**
     * -1 is Activity.RESULT_OK. The result is dropped when no camera session exists.
     */
    private void onChoiceResult(ActivityResult result) {
        if (result.getResultCode() == -1) {
            if (cameraSession != null) {
                cameraSession.setChoice(result.getData().getStringExtra("arg_key_new_select_choice"));
            }
        }
    }

    private void onConfirmClose(DialogInterface dialog, int which) {
        hideMenu();
    }
}
