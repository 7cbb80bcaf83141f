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
import dialogs.AlertDialogBuilder;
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

import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import androidx.appcompat.widget.s1_2;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.FileItem;
import com.belrazo.binder.model.entity.SignatureElement;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.pageview.sign.CreateSignActivity;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.mepsdk.chat3.BinderInviteViewModel;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.FileActions;
import com.belrazo.mepsdk.util2.MentionParser;
import com.belrazo.mepsdk.util2.UserCapUtil;
import app.bus.MessageBus;
import app.chat.settings.ChatConfig;
import app.clip.BasicCameraController;
import app.events.ActionEvent;
import app.feed.AclManager;
import app.feed.CoreManager;
import app.permission.PermissionManager;
import app.chatmodel.AsyncResult;
import app.resources.DimenRes;
import app.resources.ViewIds;
import app.screenclip.ScreenRecordController;
import app.sign.SignSession;
import java.util.List;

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
    private static final String TAG = "PageView";
    private MentionSuggestionAdapter pageActionHelper;
    private ChatConfig chatConfig;
    protected RecyclerView recyclerView;
    protected MemberAdapter pageAdapter;
    private CameraController pageEventHandler;
    private BinderInviteViewModel fileLimitChecker;
    private ConstraintLayout contentLayout;
    private TextView nameText;
    private TextView pageCountText;
    private LinearProgressIndicator progressBar;
    private MaterialButton actionButton;
    /**
     * While true, canStartSign refuses unless cameraActive is also true.
     */
    private boolean actionsDisabled = false;
    private boolean cameraActive = false;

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
