/*
 * Shows a binder's pages, files and signature files in a pager and handles the actions around
 * them: the more-action and signature popup menus, rename, delete, copy, move and to-do dialogs,
 * sharing, positioned comments with mentions, camera and screen recording, and the e-sign flow.
 * The base class supplies the pager, its adapter and the dialog plumbing. A PagerPresenterImpl
 * created in onCreate and attached in onViewCreated does the data work and reports back through
 * the PagerView callbacks. State is shared through the fields here and through the AppContext
 * singleton, whose mode, app mode, binder type and sign stage select the branches in the title,
 * menu and button logic. onDestroyView detaches the presenter, and onDestroy then cleans it up and
 * drops it.
 */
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
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import selection.SignatureHelper;
import app.feature.FeatureConfigHolder;
import app.share.ShareManager;
import core.AppContext;
import app.signature.MemberAdapter;
import app.signature.SignFieldView;
import theme.ThemeColors;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.belrazo.android.cameraview.CameraView;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Signature;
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
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.model.ChatImpl;
import com.belrazo.mepsdk.util2.BinderUtil;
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
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.Resource;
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
import app.chat.settings.ChatConfig;
import app.clip.BasicCameraController;
import app.feed.model.ActionResult;
import app.feed.AclManager;
import app.feed.CoreManager;
import app.chatmodel.AsyncResult;
import app.resources.DimenRes;
import app.resources.ViewIds;
import app.screenclip.ScreenRecordController;
import java.util.List;
import android.app.Activity;
import android.net.Uri;
import android.view.WindowManager;
import com.belrazo.binder.ui.action.NewActionActivity;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.mepsdk.alerts.PingUserAlertsManager;
import com.belrazo.mepsdk.util2.BinderFileUtil;
import com.belrazo.mepsdk.util2.PageHelper;
import com.belrazo.mepsdk.util2.WorkflowUtil;
import app.files.FileDetailFragment;
import app.pager.FilePreviewFragment;
import app.resources.ClientInternal;
import signature.SignStatusFragment;
import android.graphics.Color;
import android.provider.Settings;
import android.view.Menu;
import androidx.appcompat.widget.PopupMenu;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.meetsdk.MeetCameraHost;
import com.belrazo.mepsdk.util2.ChatPermissions;
import com.belrazo.mepsdk.util2.PostActivityUtil;
import com.belrazo.util.MXKtxKt;
import org.greenrobot.eventbus.EventBus;
import app.binder.list2.SelectBinderFragment;
import app.util.FileUtils2;
import chatmodel.ChatMessage;
import binder.grid.RearrangeFileFragment;
import app.resources.ArrayRes;
import app.resources.PluralRes;
import app.upload.FileUploadingMgr;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.Toast;
import model.TextTagData;
import app.files.AttachmentProvider;
import app.signature.TextSignatureFragment;
import app.ui2.ActionTextView;
import com.belrazo.binder.model.entity.ObjectRef;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.pageview.sign.ESignActivity;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.mepsdk.util2.BinderMemberListHelper;
import android.view.ViewGroup;
import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.binder.model.entity.Position;
import com.belrazo.binder.ui.vo.BinderSigneeVO;
import com.belrazo.mepsdk.util2.BitmapUtils;
import com.belrazo.mepsdk.util2.ImageRecycler;
import filepicker.FilePickerFragment;
import app.res.AttrIds;
import app.settings.AppSettings;
import annotation.ElementType2;
import java.util.ArrayList;
import android.media.MediaMetadataRetriever;
import android.view.Gravity;
import android.view.MotionEvent;
import app.annotation.AnnotationToolsFragment;
import app.BroadcastActions;
import clip.ClipCreateFragment;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.mepsdk.alerts.ConfigPrefs;
import com.belrazo.mepsdk.util2.SignHelper;
import com.belrazo.mepsdk.util2.SnackbarUtils;
import java.io.FileInputStream;
import app.common.SelectionState;
import com.belrazo.mepsdk.util2.CountFormatter;
import android.content.IntentFilter;
import android.view.MenuInflater;
import androidx.lifecycle.ViewModelProvider;
import com.belrazo.mepsdk.util2.FileUris;
import com.belrazo.mepsdk.util2.SignViewModelFactory;
import app.resources.MenuRes;
import app.signature.PdfDropdownFragment;
import app.pager.PagerPresenterImpl;
import permission.PermissionHelperImpl;
import signature.SignatureDeclineFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewStub;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.fragment.app.DialogFragment;
import app.PdfViewerFragment;
import com.annotation.svg.SvgElement2;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.Element2;
import com.belrazo.binder.ui.pageview.sign.stamp.StampActivity;
import com.belrazo.binder.ui.widget.AutoMentionedTextView;
import com.belrazo.mepsdk.pagesettings.WebNoteFragment;
import com.belrazo.mepsdk.util2.TempBoardHelper;

/**
 * Full-screen viewer for binder pages, files and signature files. It routes the more-action and
 * signature-action menus, camera modes, sharing and comment saving, and branches on AppContext
 * mode throughout.
 *
 * Hosts the pager of binder pages and takes the callbacks for annotation tools, camera and
 * floating-window capture, flags, page layers and member selection. It routes confirmed dialogs to
 * the presenter and drives the signing flow.
 *
 * Page viewer fragment that also takes the annotation, member-picker, camera-frame,
 * floating-window, flag and page-layer callbacks. Most handlers either forward to presenter or
 * rebuild the signing-field bar in bottomPanel.
 *
 * This fragment shows binder pages with an annotation action panel, a horizontal member list for
 * signing, and camera, recording, flag and page-layer callbacks. Many of the interface methods are
 * intentionally empty.
 */
public class PageViewFragment extends PageViewBase
        implements AnnotationToolbarCallbacks,
                VisibilityListener,
                PagerView,
                MemberAdapter.OnMemberSelectedListener,
                CameraController.CameraListener,
                FloatingWindowService.OnCameraButtonClickListener,
                FlagListener,
                PageLayer.Callback,
                View.OnDragListener {
    private String signFileName;
    private int currentMode;
    private EmojiconAutoMentionedTextView mentionTextView;
    private MentionSuggestionAdapter mentionAdapter;
    private View inputPanelView;
    private ChatController binderChatController;
    /**
     * Chat configuration taken from the ChatController cached for this board in onCreate. When
     * present it can turn signing off in isSignatureAllowed, sets the tool mask in onViewCreated,
     * and feeds the purge time and the annotation tools screen.
     */
    private ChatConfig annotationConfig;
    /**
     * Leave-page dialog shown by handleBackPressed. While it is non-null a second back press opens
     * no other dialog; both its dismiss listener and onDialogDismissed reset it to null.
     */
    private androidx.appcompat.app.AlertDialog activeDialog;
    private LinearLayout fieldPanel;
    protected RecyclerView memberListView;
    protected MemberAdapter memberAdapter;
    // ui component
    protected LinearLayout pageContainer;
    /**
     * Field buttons that buildActionButtons recreates each time a signee is chosen. Each one
     * starts a drag with itself as local state, so onDrag and onStateChanged can enable it again.
     */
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
    /**
     * Inflated from a ViewStub in onViewCreated and set to null in onDestroy. Most UI updates go
     * through it, so callbacks that run after onDestroy find it null.
     */
    protected PageDetailActionPanel actionPanel;
    private MandatoryReadAttachmentVO mandatoryReadAttachment;
    private View headerView;
    private AlertDialogFragment actionSheet;
    /**
     * Created in onCreate, attached in onViewCreated, detached in onDestroyView, and cleaned up
     * and set to null in onDestroy. Many methods here check it for null before use.
     */
    PagerPresenter presenter;
    private PingUserAlertsManager alertsController;
    private CameraController cameraController;
    /**
     * Handle of binder/page title
     */
    protected androidx.appcompat.app.ActionBar actionBar;
    /**
     * Set only when the service bound in dismissPanel connects. Screen-capture results in
     * onActivityResult are applied only while it is set.
     */
    private RecordService recordService;
    private PopupWindow popupWindow;
    private View anchorView;
    private boolean pendingRefresh;
    protected String[] permissions;
    private PermissionHelper permissionHelper;
    private String[] storagePermissions;
    private ConstraintLayout progressLayout;
    private androidx.appcompat.app.AlertDialog confirmDialog;
    private TextView progressTitleView;
    private TextView progressMessageView;
    private LinearProgressIndicator progressIndicator;
    private SignatureHelper signatureHelper;
    private MaterialButton progressCancelButton;
    /**
     * True from the start of a field drag until onStateChanged, or an unsuccessful
     * ACTION_DRAG_ENDED in onDrag, clears it. buildActionButtons does nothing while it is true.
     */
    private boolean dragging;
    private boolean dragHandled;
    protected MenuItem signMenuItem;
    protected MenuItem cameraMenuItem;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the fragment. The delayed UI steps posted through it run on that looper.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Set to true in onCreate. doRecord, initRecordController, startScreenRecording and
     * expandToolbar check it, and doRecord returns early while it is false.
     */
    private boolean actionActive = false;
    /**
     * Set before a move or delete request. handleBackPressed clears it and lets the next back
     * press through instead of showing the leave dialog.
     */
    private boolean entityChanged = false;
    /**
     * Binding for RecordService, opened in dismissPanel. A service that connects after the
     * activity is gone is only logged and is not stored.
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
                    RecordService.LocalBinder recordBinder = (RecordService.LocalBinder) binder;
                    recordService = recordBinder.getService();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    Log.i("PageView", "onServiceDisconnected");
                    recordService = null;
                }
            };
    /**
     * Camera view currently in use, taken from the floating service or the action panel.
     * setCameraView passes it on to the recording controller.
     */
    private CameraView cameraView = null;
    private int cameraState = 0;
    /**
     * the flag which indicates the entering camera mode
     */
    private boolean cameraStarted = false;
    private boolean signMode = false;
    private boolean signStarted = false;
    /**
     * Read from the extra_is_show_more_button argument. It decides whether the more item shows, in
     * updateMenuVisibility and in onCreateOptionsMenu.
     */
    private boolean isViewMode = true;
    private boolean annotationChanged = false;
    private boolean pageLoaded = false;
    private long lastPageSequence = -1L;
    private int selectedPosition = -1;
    /**
     * Finishes the host activity when an intent with action action_kill_activity reaches this
     * receiver.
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
    /**
     * Launches the dropdown picker from onChoiceFieldClicked; its result goes to onChoiceResult.
     */
    ActivityResultLauncher<Intent> choiceLauncher;
    /**
     * Launches StampActivity from onStampSelected; its result goes to onStampResult.
     */
    private ActivityResultLauncher<Intent> resultLauncher;
    private static final String TAG = "PageView";
    /**
     * Mention suggestions for the comment input and the to-do dialog. It is created in onCreate
     * and filled by showPageList and showTemplates.
     */
    private MentionSuggestionAdapter pageActionHelper;
    private ChatConfig chatConfig;
    protected RecyclerView recyclerView;
    /**
     * Signee list adapter built in onViewCreated. updatePages fills it, and picking a member
     * rebuilds the field bar through onMemberSelected.
     */
    protected MemberAdapter pageAdapter;
    /**
     * Recording controller created in initRecordController, either a ScreenRecordController or a
     * BasicCameraController. This fragment is its listener until onDestroy clears both.
     */
    private CameraController pageEventHandler;
    /**
     * View model that loads the binder in onCreate. Its invite-state and created-member live data
     * are observed from onStart.
     */
    private BinderInviteViewModel fileLimitChecker;
    // for animation
    private ConstraintLayout contentLayout;
    /**
     * Progress-bar views bound by bindViews. refreshPageProgress fills them during signing, and
     * showProgress and startSignFlow hide their layout.
     */
    private TextView nameText;
    private TextView pageCountText;
    private LinearProgressIndicator progressBar;
    private MaterialButton actionButton;
    /**
     * From extra_is_view_only. When true it hides many menu items, blocks recording in canRecord,
     * and makes checkButtons show the bottom panel instead of toggling the action panel.
     */
    private boolean actionsDisabled = false;
    /**
     * From extra_can_do_position_comments, and set to true by onCameraModeChanged. In canStartSign
     * it lets position comments through even in view-only mode.
     */
    private boolean cameraActive = false;
    /** Whether the current item is bookmarked, as the presenter last reported. */
    private boolean flagged;

    /**
     * Both launchers are registered in the constructor, before the fragment is created. The
     * Activity Result API requires this, and registering after the fragment has started would
     * throw.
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
                            onStampResult(result);
                        });
    }

    /**
     * Passes the result of canStartSign to the current page's setCalriZoEnabled and, for an image
     * page, makes this fragment its setCalriZoDragListener. When isBinderReady is false the
     * mention input is hidden as well.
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
     * Sets up the shared ShareManager singleton for this entity, with the presenter as attachment
     * provider, then asks it to check and export. showPageDetails and showBinderCreated use the
     * same release-then-configure sequence.
     */
    private void prepareShare(EntityBase entity) {

        ShareManager.getInstance().release();
        ShareManager.getInstance().setSession((AttachmentProvider) presenter);
        ShareManager.getInstance().setActivity(getActivity());
        ShareManager.getInstance().setItem(entity);
        ShareManager.getInstance().checkAndExport();
    }

    /**
     * A file with no current signee only logs; the sign flow does not start. The 100 ms delay
     * posts the sign panel to the main handler after the signee is stored.
     */
    private void applySignatureFile(SignatureFile file) {
        signFileName = file.getName();
        Signature signee = file.getCurrentSignee();
        if (signee != null) {
            AppContext.getInstance().setSignee(signee);
            mainHandler.postDelayed(this::showSignPanel, 100L);
        } else {
            Log.e("PageView", "applySignatureFile: no signee!");
        }
    }

    /**
     * The first option opens the text signature screen with anonymous false, and the second with
     * anonymous true.
     */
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
     * Handles the popup from hidePanel. Item 115 opens the current entity with the last flag
     * false, and any other item (116) with true; presenter.canEdit supplies the edit flag.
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
     * Signing is refused when the chat config turns annotation off, in a group conversation, or
     * before isBinderReady. Otherwise the binder manager's isSignEnabled decides.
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
     * Inactive binders, binders whose office state is 60 and completed workflows are not editable.
     * After those checks a user-type binder is editable, and any other binder depends on
     * isAddFileAllowed.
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
                .isAddFileAllowed();
    }

    /**
     * The more item follows isViewMode, while the sign item is hidden here without condition.
     * updateSignMenu and onCreateOptionsMenu are the paths that make it visible.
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
     * Non-cancelable; its only button finishes the host activity.
     */
    private void showErrorDialog() {
        new AlertDialogBuilder(requireContext())
                .setTitle(StringRes.error_dialog_title)
                .setCancelable(false)
                .setMessage(StringRes.error_dialog_message)
                .setNegativeButton(
                        StringRes.error_dialog_button, (dialog, which) -> finishOnConfirm(dialog, which))
                .show();
    }

    /**
     * Gives the page fragment the document, then shows the password dialog again with the
     * invalid-password strings. A wrong or empty password therefore loops back to another prompt.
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
     * Returns false before the binder is ready, and afterwards the negation of
     * presenter.isOffline. onViewCreated passes it to setViewOnly, and checkButtons uses it to
     * enable the front-camera button.
     */
    private boolean isReadOnlyMode() {
        if (!isBinderReady()) {
            return false;
        }
        return !presenter.isOffline();
    }

    /**
     * A Page shows its file's name and a Document2 shows its own. Any other entity, or a page
     * without a file, passes null to updateTitle. While a signature file is set the title is left
     * alone.
     */
    private void updateTitleFor(EntityBase entity) {
        if (presenter.getSignatureFile() != null) {
            return;
        }
        String title = null;
        if (entity instanceof Page) {
            Document2 file = ((Page) entity).getFile();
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
     * Looks up the ChatController cached for this board under the "ChatController" key. It pushes
     * the binder to that controller's observer only for system updates.
     */
    private void notifyChatBinder(UserBinder chat, boolean isSystem) {
        ChatController chatController =
                (ChatController)
                        SharedCache.getInstance()
                                .get(currentBinder.getUserBoard().getBoardId(), "ChatController");

        if (chatController != null && chatController.getChatObserver() != null && isSystem) {
            chatController.getChatObserver().onChanged(new ChatImpl(chat));
        }
    }

    /**
     * Changes both the sign item and the action bar's home indicator. The LightingColorFilter
     * multiplies each colour channel by zero (0xFF000000) and then adds the theme colour, so the
     * icon's visible pixels take that colour and keep their alpha. A missing colour falls back to
     * 0, which gives a black icon.
     */
    protected void setSignMenuEnabled(boolean enabled) {
        if (enabled) {
            if (signMenuItem != null) {
                signMenuItem.setEnabled(true);
                actionBar.setHomeButtonEnabled(true);

                Drawable icon = ApplicationDelegate.getDrawable3(ResourceIdsMain.sign_menu_icon);
                icon.setColorFilter(
                        new LightingColorFilter(
                                0xFF000000,
                                ThemeColors.getColor(requireContext(), ColorIds.sign_icon_enabled_color, 0x0)));
                actionBar.setHomeAsUpIndicator(icon);
                signMenuItem.setActionView(null);
            }
        } else {
            if (signMenuItem != null) {
                signMenuItem.setEnabled(false);
                actionBar.setHomeButtonEnabled(false);

                Drawable icon = ApplicationDelegate.getDrawable3(ResourceIdsMain.sign_menu_icon);
                // 0x1a is 26 out of 255, so the disabled icon is drawn at about ten percent
                // opacity. The progress action view stands in the item's place while it is
                // disabled.
                icon.setAlpha(0x1a);
                icon.setColorFilter(
                        new LightingColorFilter(
                                0xFF000000,
                                ThemeColors.getColor(requireContext(), ColorIds.sign_icon_disabled_color, 0x0)));
                actionBar.setHomeAsUpIndicator(icon);
                signMenuItem.setActionView(LayoutRes.menu_item_progress);
            }
        }
    }

    /**
     * Long-press handler of the signature field. The pager container's height is stored for
     * DragShadow before the drag starts. The field is passed as local state so onDrag can enable
     * it again, and it stays disabled until the drag fails or onStateChanged reports state 0 or
     * 60.
     */
    private boolean startSignDrag(View view) {
        if (getPageFragment() != null) {
            getPageFragment().onPageSelected();
        }
        dragHeight = pageContainer.getHeight();

        ClipData dragData = ClipData.newPlainText("signature", "signature");

        // startDragAndDrop exists from API 24 (N); older releases use the deprecated startDrag
        // with the same arguments.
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
     * Readiness means presenter.isEditable. When the presenter is null, before onCreate or after
     * onDestroy, the binder counts as not ready.
     */
    private boolean isBinderReady() {
        if (presenter != null) {
            return presenter.isEditable();
        } else {
            return false;
        }
    }

    /**
     * Uses the application context, so it can still run when posted from saveCommentText after the
     * fragment is detached.
     */
    private static void showToastMessage() {
        UiUtils.showShortToast(ApplicationDelegate.getContext(), StringRes.no_network_message);
    }

    /**
     * Nothing happens when the fragment is detached. Once granted, the stored camera id and
     * camera choice decide which camera starts.
     */
    private void requestStoragePermission() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        app.dialog.PermissionHelper.requestPermission(
                activity, 20210, code -> onCameraPermissionGranted(code));
    }

    /**
     * Opens the folder picker in move mode (action id 126) for the file, with the source binder
     * wrapped as a UserBinderVO. entityChanged is set first, so the next back press after
     * returning is let through.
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
     * Same flow as startSignDrag for the initials field; state 0 or 70 enables the button again.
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
     * Drops the signed elements on the presenter, then closes. onDoneButtonClick ends in
     * onPanelDetached, which asks the activity to finish before edit mode is switched off.
     */
    private void onDiscardConfirmed(DialogInterface dialog, int which) {
        presenter.resetSignedElements();
        onDoneButtonClick(null);
        switchEditMode(false);
    }

    /**
     * Positive button of the leave-page dialog. It clears activeDialog and runs hideMenu, which
     * broadcasts an anonymous exit for anonymous boards and finishes the activity.
     */
    private void onDialogDismissed(DialogInterface dialog, int which) {
        activeDialog = null;
        hideMenu();
    }

    /**
     * A Page opens its file when it has one, and opens itself otherwise; a Document2 opens
     * directly. Nothing happens without a presenter or for other entity types.
     */
    private void openEntity(EntityBase entity) {
        PagerPresenter presenter = this.presenter;
        if (presenter != null) {
            if (entity instanceof Page) {
                Page page = (Page) entity;
                if (page.getFile() != null) {
                    this.presenter.openFile(page.getFile(), null, false);
                } else {
                    this.presenter.openFile(page, null, false);
                }
            } else if (entity instanceof Document2) {
                presenter.openFile((Document2) entity, null, false);
            }
        }
    }

    /**
     * Called once from onViewCreated. It shows the sign panel, then sets the buttons and page
     * state for the current page.
     */
    private void onPageReady() {
        showSignPanel();
        checkButtons(getCurrentPage());
        updatePageState();
    }

    /**
     * Entry point for submitting a signature. If a client WillSubmitESignListener is registered
     * and handled is false, the listener receives a SignCallback and this method returns. handled
     * true skips both that hook and the confirm dialog. A self-sign confirms on the current page's
     * file or document; any other sign goes to submitSignature on the presenter's signature file.
     */
    public void onSignConfirmAction(View view, boolean handled, boolean selfSign, String signature) {
        WillSubmitESignListener<String> listener =
                ((MEPClientDelegate) MepClient.getClientDelegate()).getWillSubmitESignListener();
        if (listener != null && !handled) {
            Log.d("PageView", "onSignConfirmAction: WillSubmitESignListener triggered");
            listener.onWillSubmit(view, "", new SignCallback(this, view, selfSign));
            return;
        }
        Log.d("PageView", "onSignConfirmAction: handled={}, selfSign={}", Boolean.valueOf(handled), Boolean.valueOf(selfSign));
        if (selfSign) {
            if (presenter != null) {
                EntityBase entity = (EntityBase) getPageFragment().getEntity();
                if (entity instanceof Page) {
                    presenter.confirmSign(((Page) entity).getFile(), signature);
                } else if (entity instanceof Document2) {
                    presenter.confirmSign((Document2) entity, signature);
                }
            }
        } else {
            // Wrapped in a Runnable so the same submit can run at once when handled is true, or
            // later from the dialog's positive button.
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
                                (dialog, which) -> runAction(runnable, dialog, which))
                        .show();
            }
        }
    }

    /**
     * Same flow as startSignDrag for the date field; state 0 or 80 enables the button again.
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
        // Runs only when the bar is not already at the target. Example: progress 2 gives a target
        // of 200, so a bar at 100 animates from 100 to 200 over 1000 ms.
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
     * Builds a path of the form record/note<millis>.mp4 under the app data folder, creating parent
     * folders and an empty file when the file is missing. A creation failure is only logged, and
     * the path is returned either way.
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
     * Prepares the AppContext singleton for the signature engine before a sign flow. It sets the
     * workflow order and variables, the dialog labels, the text size and density, and the paths of
     * the four checkbox and radio images. apply() runs after the image paths are set, and a local
     * binder's base path is set after that.
     */
    private void configureSignatureStyle() {
        BinderEntity binderEntity = getBinderEntity();
        if (binderEntity != null) {
            Workflow woflow = binderEntity.getWorkflow();
            if (woflow != null) {
                // A workflow that processes in parallel is not sequential. With no workflow, the
                // flow is not sequential and has no variables.
                AppContext.getInstance().setSequential(!woflow.isProcessInParallel());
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
        if (!signature_checkbox_empty_file.isFile() || !signature_checkbox_empty_file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), ResourceIdsMain.signature_checkbox);
            AndroidUtils.saveBitmapToFile(bitmap, signature_checkbox_empty_file);
        }
        if (!signature_checkbox_checked_file.isFile() || !signature_checkbox_checked_file.exists()) {
            Bitmap bitmapc = BitmapFactory.decodeResource(getResources(), ResourceIdsMain.signature_checkbox_checked);
            AndroidUtils.saveBitmapToFile(bitmapc, signature_checkbox_checked_file);
        }

        AppContext.getInstance().setCheckboxEmptyPath(signature_checkbox_empty_path);
        AppContext.getInstance().setCheckboxCheckedPath(signature_checkbox_checked_path);

        File signature_radio_button_empty_file = new File(signature_radio_button_empty_path);
        File signature_radio_button_checked_file = new File(signature_radio_button_checked_path);
        if (!signature_radio_button_empty_file.isFile() || !signature_radio_button_empty_file.exists()) {
            Bitmap r_bitmap = BitmapFactory.decodeResource(getResources(), ResourceIdsMain.signature_radio_button);
            AndroidUtils.saveBitmapToFile(r_bitmap, signature_radio_button_empty_file);
        }
        if (!signature_radio_button_checked_file.isFile() || !signature_radio_button_checked_file.exists()) {
            Bitmap rc_bitmap = BitmapFactory.decodeResource(getResources(), ResourceIdsMain.signature_radio_button_checked);
            AndroidUtils.saveBitmapToFile(rc_bitmap, signature_radio_button_checked_file);
        }
        AppContext.getInstance().setRadioCheckedPath(signature_radio_button_checked_path);
        AppContext.getInstance().setRadioEmptyPath(signature_radio_button_empty_path);

        AppContext.getInstance().apply();

        // Only a local binder gets the binder data path as its base path here.
        if (currentBinder != null && currentBinder.isLocal()) {
            AppContext.getInstance().setBasePath(ApplicationDelegate.getBinderDataPath());
        }
    }

    /**
     * Forces the annotation tray back on screen. onSignClick uses it after a failed save, and
     * showWhiteBoardAnnotationTray posts it when there is no primary page.
     */
    private void reloadPageState() {
        switchToAnnotationTray2(true);
    }

    /**
     * Update listener of animateProgress; it copies each animated int onto the bar.
     */
    private static void applyAnimatedProgress(ProgressBar ProgressBar, ValueAnimator animation1) {
        int animatedValue = (int) animation1.getAnimatedValue();
        ProgressBar.setProgress(animatedValue);
    }

    /**
     * With recording active and the screen_recording flag on, this asks the system for
     * screen-capture consent with request 129, and onActivityResult continues with doRecord(true).
     * Otherwise recording goes straight to doRecord(true).
     */
    private void startScreenRecording() {
        if (actionActive) {
            boolean flag = FlagManager.getInstance().isEnabled(ChatFeature.screen_recording);
            if (flag) {
                MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
                this.startActivityForResult(captureIntent, 129);
            } else {
                doRecord(true);
            }
        } else {
            doRecord(true);
        }
    }

    /**
     * Same flow as startSignDrag for the text field; state 0 or 90 enables the button again.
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
     * -1 is Activity.RESULT_OK. The chosen value becomes the export value of the field stored by
     * onChoiceFieldClicked; a cancelled picker leaves the field unchanged.
     */
    private void onChoiceResult(ActivityResult result) {
        if (result.getResultCode() == -1) {
            if (pendingChoiceField != null) {
                pendingChoiceField.setFieldExportValue(result.getData().getStringExtra("arg_key_new_select_choice"));
            }
        }
    }

    /**
     * Button of the signature-saving dialog; hideMenu then closes the page view.
     */
    private void onConfirmClose(DialogInterface dialog, int which) {
        hideMenu();
    }

    /**
     * True only when the signature file's current signee equals my own signee and that signee's
     * status is 2. No signature file, or either signee missing, gives false. showPopupWindow and
     * updateSignButtons branch on the result.
     */
    private boolean hasSelfSignRequest() {
        SignatureFile signatureFile = presenter.getSignatureFile();
        if (signatureFile != null) {
            Signature signee = signatureFile.getCurrentSignee();
            Signature ms = signatureFile.getMySignee();
            // only the request assigned to me and waiting for my action counts
            if (signee != null && ms != null && signee.equals(ms)
                    && signatureFile.getCurrentSignee().getSignatureStatus() == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Posted 50 ms after showSignPanel. It refreshes the progress bar, then moves to the next
     * signature field through applyCurrentField.
     */
    private void refreshAfterDelay() {
        refreshPageProgress();
        applyCurrentField();
    }

    /**
     * Enables the action panel again after onOptionsItemSelected disabled it while the more menu
     * was open.
     */
    private void onPopupMenuDismissed(PopupMenu menu) {
        setActionPanelActive(true);
    }

    /**
     * Unlike the first four field drags, this one resets the primary fragment's annotation mode
     * and stores the height in dragAreaHeight. State 0 or 100 enables the button again.
     */
    private boolean startCheckboxDrag(View view) {
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().resetAnnotationMode();
        }

        dragAreaHeight = pageContainer.getHeight();
        final ClipData clipData = ClipData.newPlainText("checkbox", "checkbox");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            checkboxDragView.startDragAndDrop(clipData,
                    new DragShadow(view, dragAreaHeight, requireContext()), checkboxDragView,
                    View.DRAG_FLAG_OPAQUE);
        } else {
            checkboxDragView.startDrag(clipData,
                    new DragShadow(view, dragAreaHeight, requireContext()), checkboxDragView,
                    View.DRAG_FLAG_OPAQUE);
        }
        dragging = true;
        checkboxDragView.setEnabled(false);
        return true;
    }

    /**
     * Stores the view and hands it to the recording controller when one exists. The camera stop
     * paths call it with null.
     */
    private void setCameraView(CameraView cameraView) {
        this.cameraView = cameraView;
        if (pageEventHandler != null) {
            pageEventHandler.attachView(cameraView);
        }
    }

    /**
     * A null page is not accessible. Page type 10 depends on the profile setting isPageAccessible,
     * and any other type is accessible.
     */
    private boolean canAccessEntity(Page entity) {
        if (entity == null) {
            return false;
        }
        if (entity.getPageType() == 10) {
            return MyProfileInteractorImpl.getInstance().getSettings().isPageAccessible();
        }
        // always enabled by default
        return true;
    }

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
            // The page now takes the signer's touches: its sign and decline buttons follow.
            checkButtons(getCurrentPage());
        }
        // The title becomes the sign title and the flipper is hidden. The progress refresh and the
        // jump to the next field follow 50 ms later through refreshAfterDelay.
        updatePageIndicator();
        updateTitle(ApplicationDelegate.getString(StringRes.sign_title));

        actionPanel.hideFlipper();
        mainHandler.postDelayed(() -> refreshAfterDelay(), 50L);
    }

    /**
     * Posted from switchToObject after the pager moves, so the element is selected on the page
     * that has just become current.
     */
    private void selectSignatureElement(SignatureElement element) {
        getPrimaryFragment().onElementSelected(null);
        getPrimaryFragment().onElementSelected(element.getId());
    }

    /**
     * Selects signee 0 only when isClickable is true. onMemberSelected then gets type 0 and takes
     * its 50 ms delayed path.
     */
    private void selectFirstPage(boolean isClickable) {
        if (pageAdapter != null) {
            Signature signee = pageAdapter.getMember(0);
            if (signee != null && isClickable) {
                onMemberSelected(signee, 0, false);
            }
        }
    }

    /**
     * Same flow as startCheckboxDrag for the full-name field; state 0 or 110 enables the button
     * again.
     */
    private boolean startFullNameDrag(View view) {
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().resetAnnotationMode();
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

    /**
     * Forces the annotation tray in the same way as reloadPageState.
     */
    private void switchToAnnotationTrayDelayed() {
        switchToAnnotationTray2(true);
    }

    /**
     * A Page deletes its file and a Document2 deletes itself. Any other entity passes null
     * to deleteFile. entityChanged is set before the request is sent.
     */
    private void onDeleteConfirmed(EntityBase entity, DialogInterface dialog, int which) {
        Document2 file = entity instanceof Page
                ? ((Page) entity).getFile()
                : entity instanceof Document2 ? (Document2) entity : null;
        if (presenter != null) {
            entityChanged = true;
            presenter.deleteFile(file);
        }
    }

    /**
     * Does nothing until a floating service has connected. The window is hidden and the service
     * unbound only while a connection is held, and the connection is then dropped so that
     * startFloatingCamera builds a new one. stopService runs whenever a context exists.
     */
    private void stopFloatingCamera() {
        if (floatingService == null) {
            Log.w(TAG, "stopFloatingCamera: floating window service is not registered!");
            return;
        }
        Context context = getContext();
        if (context != null) {
            if (serviceConnection != null) {
                floatingService.hideWindow();
                context.unbindService(serviceConnection);
                serviceConnection = null;
            }
            context.stopService(new Intent(context, FloatingWindowService.class));
        }
    }

    /**
     * Before the binder is ready the panel becomes view only. In owner mode, a pending self-sign
     * request also makes it view only, and statuses 0, 20, 30 and 40 hide the comments panel. A
     * non-owner who is the current, unsubmitted signee of a status-20 file gets the comments panel
     * when canEditPage allows. Otherwise statuses 0, 30 and 40 hide it, and status 20 hides it
     * when the current signee is someone else or has already submitted.
     */
    private void updateSignButtons(SignatureFile signatureFile) {
        if (!isBinderReady()) {
            setSignReadOnly(true);
            return;
        }
        if (isOwnerMode) {
            // Owner mode resets the signature base path to the binder data path before any status
            // check.
            AppContext.getInstance().setBasePath(ApplicationDelegate.getBinderDataPath());
            if (hasSelfSignRequest()) {
                setSignReadOnly(true);
            } else if (signatureFile.getStatus() == 30
                    || signatureFile.getStatus() == 40
                    || signatureFile.getStatus() == 0
                    || signatureFile.getStatus() == 20) {
                actionPanel.setCommentsPanelVisible(false);
                updateMenuVisibility();
            }
        } else if (signatureFile.getCurrentSignee() != null && !signatureFile.getCurrentSignee().isSubmitted()
                && signature.SignatureHelper.isCurrentUser(signatureFile.getCurrentSignee()) && signatureFile.getStatus() == 20) {
            actionPanel.setCommentsPanelVisible(canEditPage());
            updateMenuVisibility();
        } else {
            Log.i(TAG, "status===" + signatureFile.getStatus());
            if (signatureFile.getStatus() != 30
                    && signatureFile.getStatus() != 40
                    && signatureFile.getStatus() != 0) {
                if (signatureFile.getStatus() == 20 && signatureFile.getCurrentSignee() != null
                        && (!signatureFile.getCurrentSignee().getActor().isMyself() || signatureFile.getCurrentSignee().isSubmitted())) {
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
     * Field drag for the attachment button; only state 120 enables it again.
     */
    private boolean startStampDrag(View view) {
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().resetAnnotationMode();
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
     * Workflows and view-only mode do not record. Otherwise recording needs annotate permission on
     * the selected entity, the chat config's delete permission when a config exists, and
     * isPlayableAllowed, which counts as true when there is no binder manager.
     */
    private boolean canRecord() {
        if (binderObject.isWorkflow()) {
            return false;
        }
        if (actionsDisabled) {
            return false;
        }
        boolean isActionsPermitted = presenter.canAnnotate(getSelectedEntity());
        if (chatConfig != null) {
            isActionsPermitted = isActionsPermitted && chatConfig.isDeleteEnabled();
        }

        boolean isActionsVisible = CoreManager.getInstance().getBinderManager() != null ? CoreManager.getInstance().getBinderManager().isPlayableAllowed() : true;

        return isActionsPermitted && isActionsVisible;
    }

    /**
     * Maps the AppContext mode onto the primary page: mode 1 enters draw mode, 2 turns annotation
     * edit off and 4 turns it on. Other modes change nothing. It runs after the pager adapter
     * loads, and updateAccordingToSignStatus posts it.
     */
    private void updateForSignStatus() {
        if (AppContext.getInstance().getMode() == 1) {
            getPrimaryFragment().enterDrawMode();
        } else if (AppContext.getInstance().getMode() == 2) {
            getPrimaryFragment().setAnnotationEditMode(false);
        } else if (AppContext.getInstance().getMode() == 4) {
            getPrimaryFragment().setAnnotationEditMode(true);
        }
    }

    /**
     * Reads workflow_step_object_mock; the fragment's arguments must exist.
     */
    private boolean isWorkflowMock() {
        return getArguments().getBoolean("workflow_step_object_mock", false);
    }

    private void onDoneButtonClick(View view) {
        onPanelDetached(view);
    }

    /**
     * Posts ActionResult 222 on the default EventBus before finishing, the same result that
     * onExitConfirmed and onDialogOkClick post.
     */
    private void onLeaveConfirmed(DialogInterface dialog, int which) {
        EventBus.getDefault().post(new ActionResult(222));
        closeFragment();
    }

    /**
     * Position comments need the sign and annotate ACLs, a ready binder and the SIGNATURE flag.
     * The chat config must then allow them (or be absent), the binder must be neither a group
     * conversation nor locked, and view-only mode blocks them unless cameraActive is set. Example:
     * actionsDisabled true with cameraActive false returns false even when all the other checks
     * pass.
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
     * Uses the signee's display name, or the current user's name when that is empty, then
     * refreshes the indicator and starts the primary page. onSignerNameChanged posts it.
     */
    private void updateSignerName() {
        if (getActivity() == null) {
            Log.w(TAG, "updateSigner: activity destoryed!");
            return;
        }
        String signeeName = ActorNames.getDisplayNameOfEntity(AppContext.getInstance().getSignee().getActor());
        if (TextUtils.isEmpty(signeeName)) {
            signeeName = AppContext.getInstance().getCurrentUserName();
        }
        Log.i(TAG, "signeeName==" + signeeName);
        updateTitle(signeeName);
        updatePageIndicator();
        getPrimaryFragment().onPageStart();
    }

    /**
     * Click on the content-library action view. It goes through onOptionsItemSelected with the
     * sign item, so it follows the menu_sign path.
     */
    private void onSignButtonClick(View view) {
        onOptionsItemSelected(signMenuItem);
    }

    /**
     * doRecord(true) asks for the permissions of request 20190 and builds the controller once they
     * are granted. doRecord(false) stops recording: it hides the flip menu, calls showProgress,
     * clears the presenter's loading flag, and stops both cameras and the controller.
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
            app.dialog.PermissionHelper.requestPermission(activity, 20190, requestCode -> initRecordController(requestCode));
        } else {
            if (actionPanel != null) {
                actionPanel.hideFlipMenu();
            }
            showProgress();
            if (presenter != null) {
                presenter.setLoading(false);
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

    /**
     * True only for a workflow binder whose workflow has status 30.
     */
    private boolean isWorkflowCompleted() {
        if (binderObject.isWorkflow()) {
            Workflow wf = binderObject.getWorkflow();
            if (wf != null && wf.getStatus() == 30) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void showBusy() {
        showBusyIndicator();
    }

    /**
     * A permission change re-evaluates the action buttons for the current entity.
     */
    @Override
    public void updatePermissions() {
        checkButtons(getCurrentEntity());
    }

    /**
     * In mode 3 the entity is the presenter's signature file. In other modes it is the selected
     * entity, or feedEntity when nothing is selected. A Document2 whose original resource has
     * status 20 and no first page yet yields null, so callers treat it as no entity.
     */
    private EntityBase getCurrentEntity() {
        int mode = AppContext.getInstance().getMode();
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
                Resource fileItem = currentFile.getOriginalResource();
                // a file that is still converting has no usable entity yet
                if (fileItem != null && fileItem.getStatus() == 20 && currentFile.getFirstPage() == null) {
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
     * Requires a connection and business readiness. Unsaved annotations (actionPanel.isDirty, set
     * by onTextTagPlaced) are first saved through the page fragment, and signing starts only after
     * that save completes. A failed save hides the progress and forces the annotation tray back.
     */
    private void onSignClick(View view) {
        if (!AndroidUtils.checkConnectionAndBizReady(getContext())) {
            return;
        }

        if (actionPanel.isDirty()) {
            showProgress();
            // save the page changes before starting the sign
            getPrimaryFragment().onPageCallback(new Callback<Void>() {
                @Override
                public void onError(int errCode, String errMsg) {
                    hideProgress();
                    reloadPageState();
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
     * Observer of the invite state, registered in onStart. REQUESTING shows the progress state,
     * COMPLETED hides it, and FAILED hides it and shows the generic error.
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
            AndroidUtils.showErrorMessage(getActivity());
        }
    }

    private void onExitConfirmed(DialogInterface dialog, int which) {
        EventBus.getDefault().post(new ActionResult(222));
        closeFragment();
    }

    /**
     * Starts the sign flow only when the binder manager enables signing and the presenter reports
     * that it is signing. Each refusal hides the progress shown by onSignClick and shows its own
     * dialog.
     */
    private void startSigning(View view) {
        if (presenter != null) {
            if (CoreManager.getInstance().getBinderManager().isSignEnabled()) {
                if (presenter.isSigning()) {
                    startSignFlow(presenter.getSignatureFile());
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

    private void updatePage(Page page) {
        if (presenter != null) {
            presenter.onPageUpdated(page, null, false, null);
        }
    }

    /**
     * feedEntity must be a Page. Without a signature file nothing changes. The file is given
     * to the presenter before the entity is redrawn and the indicator updated, so both read the
     * new file.
     */
    private void refreshSignatureFile() {
        // feedEntity is cast to Page without a check.
        SignatureFile signatureFile = ((Page) feedEntity).getSignatureFile();
        if (signatureFile == null) {
            return;
        }
        presenter.setSignatureFile(signatureFile);
        pagerView.selectPage(feedEntity);
        updatePageIndicator();
        actionPanel.resetToolbar();
        // Mode 3 shows the file's name and sign buttons, and gives the comments panel to a signee
        // who is myself on a status-20 file. Mode 4 restarts the sign panel through
        // applySignatureFile.
        if (AppContext.getInstance().getMode() == 3) {
            if (signatureFile.getStatus() == 20 && signatureFile.getCurrentSignee() != null
                    && signatureFile.getCurrentSignee().getActor().isMyself()) {
                actionPanel.setCommentsPanelVisible(canEditPage());
                updateMenuVisibility();
            }
            updateSignButtons(signatureFile);
            updateTitle(signatureFile.getName());
        } else if (AppContext.getInstance().getMode() == 4) {
            applySignatureFile(presenter.getSignatureFile());
        }
    }

    /**
     * setSigningEnabled(false) only refreshes the progress bar before the copy request goes out.
     */
    private void onCopyConfirmed(String name, UserBinder binder, Document2 file,
            DialogInterface dialog, int which) {
        setSigningEnabled(false);
        presenter.copyFile(name, binder, file);
    }

    /**
     * Only Page and Document2 put an "entity" into the extras; any other type sends an empty
     * bundle.
     */
    private void showAddToDoDialog(EntityBase entity) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setTitle(ApplicationDelegate.getString(StringRes.add_to_do_title));
        // This fragment is both listener and button handler. Confirmation therefore comes back
        // through onDialogConfirmed with the add_to_do_dlg tag, and the content view through
        // onCreateDialogView.
        builder.setListener(this);
        builder.setPositiveButton(ApplicationDelegate.getString(StringRes.add_to_do_confirm), this);
        builder.setNegativeButton(ApplicationDelegate.getString(StringRes.cancel), this);
        builder.setCancelable(false);
        Bundle bundle = new Bundle();
        if (entity instanceof Page) {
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

    /**
     * The progress button's clicks go to onClick, which branches on the button's current text.
     */
    private void bindViews(View view) {
        contentLayout = view.findViewById(ViewIds.progress_layout);
        nameText = view.findViewById(ViewIds.progress_title);
        pageCountText = view.findViewById(ViewIds.progress_count);
        progressBar = view.findViewById(ViewIds.progress_indicator);
        actionButton = view.findViewById(ViewIds.progress_button);
        actionButton.setOnClickListener(this);
    }

    /**
     * Opens CreateSignActivity with type 0 for the presenter's signature file, which must be set
     * when signing is enabled. When signing is not enabled, a no-permission dialog shows instead.
     */
    private void createSignature() {
        if (presenter != null) {
            if (CoreManager.getInstance().getBinderManager().isSignEnabled()) {
                startActivity(CreateSignActivity.newIntentFromType(0, requireContext(), binderObject.getBinderId(),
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
        UiUtils.openUriInApp(getContext(), FileUris.getUriForFile(getContext(), new File(path)), null, name);
    }

    /**
     * Posted from onPageSelected. For an image page it shows the one-time position tip (unless the
     * clip panel is shown) and refreshes the page state. openFlowFromArguments then runs whatever
     * the page type.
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
     * Runs once the record permissions are granted. With SCREEN_CLIP on, it builds a
     * ScreenRecordController sized to the display density that uses the bound RecordService;
     * otherwise it builds a BasicCameraController. The controller then gets the listener, the
     * pager as overlay, a fresh output path and the current camera view before open().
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
        // pageEventHandler is assigned only inside the actionActive branch. doRecord, the only
        // caller of this method, returns earlier when actionActive is false.
        pageEventHandler.setListener(this);
        if (presenter != null) {
            presenter.setLoading(true);
        }
        pageEventHandler.setOverlayView(pagerView);
        String videoPath = createVideoFile();
        pageEventHandler.setOutputPath(videoPath);
        pageEventHandler.attachView(cameraView);
        pageEventHandler.open();
    }

    /**
     * Invites the backup user only while the board's user limit for data.size() users has not been
     * reached.
     */
    private void checkUploadLimit(List data, User2 me) {
        if (!UserCapUtil.isBoardUsersLimitReached(getContext(), data.size())) {
            fileLimitChecker.inviteBackupUser(me.getUserId());
        }
    }

    /**
     * Requests permission code 20160 and, once it is granted, starts the camera selected by
     * cameraStarted.
     */
    private void checkCameraPermission(boolean takePhoto) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        app.dialog.PermissionHelper.PermissionCallback listener = requestCode -> onCameraPermissionGranted(requestCode);
        app.dialog.PermissionHelper.requestPermission(activity, 20160, listener);
    }

    /**
     * Does nothing without signees. Otherwise it shows the container and fills the member adapter.
     * With showMemberList true the member list view is hidden and signee 0 is selected; with
     * false, the list's visibility and selection stay as they are.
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

    /**
     * Passes the more menu's item id to onMoreActionItemClick.
     */
    private boolean onMenuItemSelected(MenuItem menuItem) {
        onMoreActionItemClick(menuItem.getItemId());
        return false;
    }

    /**
     * The pager's layout params must be LinearLayout.LayoutParams; the top margin is written into
     * the existing params object.
     */
    private void applyTopMargin() {
        ((LinearLayout.LayoutParams) pagerView.getLayoutParams()).topMargin =
                (int) getResources().getDimension(DimenRes.page_top_margin);
    }

    /**
     * Sends a positioned comment on the IME send action. The x and y come from the tag bundle set
     * in showCommentInput and updateTagPosition and are truncated to int, so 120.7 becomes 120,
     * and a missing key reads as 0. Empty text is ignored and the input stays open. Mentions are
     * parsed against the suggestion items and the binder members.
     */
    private boolean onCommentEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND && presenter != null) {
            // the drop position of the comment is kept in the view's tag
            Bundle tag = (Bundle) view.getTag();
            Page page = new Page();
            page.setObjectId(binderObject.getObjectId());
            page.setItemId(getSelectedEntity().getId());
            String text = ((EditText) view).getText().toString();
            if (!TextUtils.isEmpty(text)) {
                presenter.onPageCreated(page, (int) tag.getFloat("x"), (int) tag.getFloat("y"), text, null, 0L,
                        MentionParser.parse(text, pageActionHelper.getItems(), binderObject.getMembers()));
                hideMentionInput();
            }
        }
        return false;
    }

    /**
     * Signee colour strings. onCreate loads them, and applyColorTheme or buildActionButtons reload
     * a set only while it is null. Indexes wrap by the modulo of the array length.
     */
    protected String[] palette;

    private String[] altPalette;

    // for mandatory read
    private View bottomBarView;

    /**
     * Camera id from the last camera start event. It is used once permission is granted, and again
     * when the overlay permission result returns.
     */
    private int cameraId;

    /**
     * From extra_is_transaction_tc. It shows the mandatory-read bar, forces view only, turns back
     * presses into the error dialog, and makes showFileUpdated prompt.
     */
    private boolean isSigned = false;

    /**
     * From file_page_feed_sequence, default -1. Any other value counts as hasAction, which
     * switches the more menu to its smaller set; openChat also receives it.
     */
    private long lastActionTime = -1;
    /**
     * Workflow step position, -1 until known. It is set from workflow_step_position or computed
     * once in updateTitle.
     */
    private int cachedPageIndex = -1;
    /**
     * Ping-user alert manager, created on the first showSelection call.
     */
    private PingUserAlertsManager pageSelection;

    /**
     * Replaces a Document2 next to the current item with that file's pages. Example for the left
     * side: [A, Doc(p1,p2,p3), Cur, B] at index 2 inserts the pages at 2 and removes index 1,
     * giving [A, p1, p2, p3, Cur, B]; Cur moves to 2 + 3 - 1 = 4.
     */
    private void expandFolderPages(int index) {
        int prev = index - 1;
        int next = index + 1;

        int newPosition = index;
        boolean processed = false;

        if (prev >= 0 && prev < pagerAdapter.getCount()) {
            EntityBase entity = pagerAdapter.getPage(prev);
            if (entity instanceof Document2) {
                Document2 file = (Document2)entity;
                List<Page> pageList = file.getPages();
                if (pageList != null && !pageList.isEmpty()) {
                    processed = true;
                    // insert folder pages at target location, then remove folder itself
                    pagerAdapter.getAllPages().addAll(index, pageList);
                    pagerAdapter.getAllPages().remove(prev);
                    newPosition = index + pageList.size() - 1;
                }
            }
        }

        // The right neighbour is checked relative to the current item's new position. Inserting
        // the pages after it and then removing it shifts them into its slot: [Cur, Doc(q1,q2), B]
        // becomes [Cur, q1, q2, B], with Cur still at 0.
        next = newPosition + 1;
        if (next >= 0 && next < pagerAdapter.getCount()) {
            EntityBase entity = pagerAdapter.getPage(next);
            if (entity instanceof Document2) {
                Document2 file = (Document2)entity;
                List<Page> pageList = file.getPages();
                if (pageList != null && !pageList.isEmpty()) {
                    processed = true;
                    // insert folder pages at target location, then remove folder itself
                    pagerAdapter.getAllPages().addAll(next + 1, pageList);
                    pagerAdapter.getAllPages().remove(next);
                }
            }
        }

        // Only after a change is the adapter notified and the pager moved without animation to
        // newPosition, which keeps the same item on screen.
        if (processed) {
            pagerAdapter.notifyDataSetChanged();
            pageViewPager.setCurrentItemImmediately(newPosition);
        }
    }

    private boolean isNotPrivateBinder() {
        return !BinderUtil.isGroupConversation(binderObject);
    }

    /**
     * Observer of the created members. Once the backup user appears in the list, the ping alert is
     * dismissed.
     */
    private void refreshSelectionIfNeeded(List memberList) {
        PingUserAlertsManager pageSelection = this.pageSelection;
        if (pageSelection != null) {
            User2 user2 = pageSelection.getBackupUser();
            if (user2 != null && BinderUtil.hasMatchingId(memberList, user2)) {
                this.pageSelection.dismiss();
            }
        }
    }

    /**
     * Posted from beginSign. It passes the palettes to the presenter, refreshes the pages when the
     * main activity exists, sets the sign title, opens the toolbar and fills the signee list
     * without selecting anyone.
     */
    private void onSignatureSaved(SignatureFile file) {
        this.presenter.onSignatureSaved(file, this.palette, this.altPalette);
        if (this.getMainActivity() != null) {
            this.pager.refreshPages();
        }
        this.updateTitle(ApplicationDelegate.getStringById(StringRes.sign_page_title));
        this.actionPanel.hideFlipper();
        this.setToolbarVisible(true);
        this.updatePages(false, file);
        this.updatePageIndicator();
    }

    private void openCurrentFileInfo() {
        EntityBase entity;

        // Mode 3 shows the signature file. Other modes show the current page. An entity that is
        // neither a Document2 nor a Page opens nothing and logs nothing.
        if (AppContext.getInstance().getMode() == 3) {
            entity = presenter.getSignatureFile();
        } else {
            entity = getCurrentPage();
        }

        if (entity != null) {
            Bundle args = new Bundle();
            Document2 file = null;
            if (entity instanceof Document2) {
                file = (Document2)entity;

            } else if (entity instanceof Page) {
                Page page = (Page)entity;
                file = page.getFile();
            }

            if (file != null) {
                BinderFileVO vo = new BinderFileVO();
                // The VO is marked as a sign file only when the entity itself is a SignatureFile,
                // not when it is a page's file.
                vo.setSignFile((entity instanceof SignatureFile));
                vo.copyFrom(file);

                args.putParcelable("vo", Parcels.wrap(vo));
                UiUtils.startFragmentActivity(getContext(), MXStackActivity.class, FileDetailFragment.class, args);
            }

        } else {
            Log.w("PageView", "openCurrentFileInfo: invalid file!");
        }
    }

    /**
     * Applies only to ACD binders whose SR status is not ignored; for those, an application state
     * value of 60 means closed. The state value is unboxed, so it must be set.
     */
    private boolean isOfficeClosed(BinderEntity binder) {
        if (binder != null && binder.isAcd() && !ClientInternal.shouldIgnoreOfficeStatus((int) binder.getAcdSrStatus())) {
            Integer status = (Integer)ApplicationDelegate.getInstance().getState().getValue();
            int value = status;
            Log.d("PageView", "isOfficeClosed: office status={}", status);

            return (value == 60);
        }
        return false;
    }

    /**
     * cameraStarted true starts the fullscreen camera, and false starts the floating window, both
     * with the stored cameraId.
     */
    private void onCameraPermissionGranted(int index) {
        Log.i("PageView", "startFullscreenCamera: CAMERA permission is granted.");

        if (cameraStarted) {
            startFullScreenCamera(cameraId);

        } else {
            startFloatingCamera(cameraId);
        }
    }

    private void setActionPanelActive(boolean active) {
        if (actionPanel != null) {
            actionPanel.setEnabled(active);
        }
    }

    /**
     * Runs once per arguments bundle, because autoEnableComment is removed before use. When the
     * flag is true, the opened page is opened with comments only if it is still the current page.
     * With no opened page the signature file opens instead, and a mismatch is only logged.
     */
    private void openFlowFromArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey("autoEnableComment")) {
                boolean autoEnableComment = arguments.getBoolean("autoEnableComment", false);
                arguments.remove("autoEnableComment");

                EntityBase openedPage = getSelectedEntity();
                EntityBase currentPage = getCurrentPage();
                Log.i("PageView", "openFlow: openedPage={}", openedPage);

                if (autoEnableComment) {
                    if (openedPage != null && openedPage.equals(currentPage)) {
                        presenter.openFile(openedPage, arguments, true);
                    } else if (openedPage == null){
                        presenter.openFile(presenter.getSignatureFile(), arguments, true);
                    } else {
                        Log.e("PageView", "openFlow: the opened page is not current page!");
                    }
                }
            }
        }
    }

    /**
     * Focus listener of the mention input. With focus the window resizes for the keyboard; without
     * it the window pans.
     */
    private void adjustSoftInputMode(final View root, boolean isSDKCommentInput) {
        if (getActivity() != null) {
            if(isSDKCommentInput) {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            } else {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
        }
    }

    /**
     * Mode 2 shows the given title. In other modes the workflow step position is looked up once:
     * while it is -1 the given title shows, and once it is known the signature file's display name
     * replaces it. Example: cachedPageIndex 2 with a signature file set ignores the title
     * argument.
     */
    private void updateTitle(String title) {
        if (actionBar == null) {
            return;
        }

        int mode = AppContext.getInstance().getMode();
        if (mode == 2) {
            actionBar.setTitle(title);

        } else {
            if (presenter.getSignatureFile() != null && cachedPageIndex == -1) {
                cachedPageIndex = WorkflowUtil.getStepPosition(binderObject, presenter.getSignatureFile());
            }

            if (cachedPageIndex == -1) {
                actionBar.setTitle(title);

            } else if (presenter.getSignatureFile() != null) {
                actionBar.setTitle(presenter.getSignatureFile().getDisplayName());
            }
        }
    }

    /**
     * Dispatches the ids added in onOptionsItemSelected. The cases use raw numbers, so the MENU_ID
     * constants must be matched by value; for example, MENU_ID_SHARE_BY_INTENT is -10, which opens
     * file info here.
     */
    private void onMoreActionItemClick(int action) {
        switch (action) {
            case -10: {
                openCurrentFileInfo();
                break;
            }

            case 13: {
                showRearrangeDialog();
                break;
            }

            case 0: {
                prepareShare(getCurrentPage());
                break;
            }

            // Copy acts on the file behind a page, or on the document itself; performCopyFile
            // ignores null.
            case 1: {
                EntityBase entity = getCurrentPage();
                Document2 file = null;

                if (entity instanceof Page) {
                    Page page = (Page)entity;
                    file = page.getFile();

                } else if (entity instanceof Document2) {
                    file = (Document2)entity;
                }

                performCopyFile(file);
                break;
            }

            case 2: {
                EntityBase entity = getCurrentPage();
                if (entity instanceof Page) {
                    openEntity(entity);
                }
                break;
            }

            case 3: {
                EntityBase entity = getCurrentPage();
                prepareVnSignature(entity);
                break;
            }

            case 4: {
                confirmDeletePage(getCurrentPage());
                break;
            }

            case 5: {
                showRenameDialog(getCurrentPage());
                break;
            }

            case 8: {
                refreshCurrentPage();
                break;
            }

            case 9: {
                showAddToDoDialog(getCurrentPage());
                break;
            }

            case 10: {
                final EntityBase entity = getCurrentPage();
                PageHelper.copyLocation((Page)entity);
                break;
            }

            case 11: {
                showSelectionDialog(false);
                break;
            }

            case 15: {
                EntityBase entity = getCurrentPage();
                Document2 file = null;

                if (entity instanceof Page) {
                    Page page = (Page)entity;
                    file = page.getFile();

                } else if (entity instanceof Document2) {
                    file = (Document2)entity;
                }

                moveFileToFolder(file);
                break;
            }

            case 16: {
                performEditableBy();
                break;
            }

            case 17: {
                MepClient.openChat(binderObject.getObjectId(), lastActionTime, null);
                break;
            }

            // Flips the flag: the value sent is the opposite of the state the presenter last
            // reported through setEditable. A non-Page entity is cast to Document2.
            case 18: {
                EntityBase entity = getCurrentPage();
                Document2 file;

                if (entity instanceof Page) {
                    file = ((Page)entity).getFile();
                } else {
                    file = (Document2)entity;
                }

                boolean empty = !flagged;
                String id = file.getId();
                presenter.toggleFlag("file", id, empty);
                break;
            }

            // Both open NewActionActivity for the file and differ only in the type passed: 10 for
            // item 19 and 20 for item 20.
            case 19:
            case 20: {
                EntityBase entity = getCurrentPage();
                Document2 file = null;

                if (entity instanceof Document2) {
                    file = (Document2)entity;

                } else if (entity instanceof Page) {
                    Page page = (Page)entity;
                    file = page.getFile();
                }

                if (file == null) {
                    Log.w("PageView", "onMoreActionItemClick: new action, unknown file!");

                } else {
                    Intent intent;
                    if (action == 19) {
                        intent = NewActionActivity.createFileIntent(requireContext(), binderObject.getObjectId(), 10, file);
                    } else {
                        intent = NewActionActivity.createFileIntent(requireContext(), binderObject.getObjectId(), 20, file);
                    }

                    startActivity(intent);
                }
                break;
            }

            // Opens the page URL in another app only when an activity resolves the view intent, so
            // an unresolvable URL does nothing.
            case 21: {
                EntityBase entity = getCurrentPage();
                if (entity instanceof Page) {
                    Page page = (Page)entity;
                    String sourceUrl = page.getUrl();
                    if (sourceUrl != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sourceUrl));
                        if (getActivity() != null && intent.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    }
                }
                break;
            }

            case 22: {
                openNoteAutoSaveSettings();
                break;
            }

            default:
                break;
        }
    }

    /**
     * The stamp path goes to the helper saved by onStampSelected. A cancelled result, or a missing
     * helper, does nothing.
     */
    private void onStampResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            if (signatureHelper != null) {
                String filePath = result.getData().getStringExtra("extra_arg_stamp_path");
                signatureHelper.onStampSelected(filePath);
            }
        }
    }

    /**
     * For a page of a multi-page file, the index and count are taken within that file rather than
     * the pager, so the third page of a 5-page file shows 3 of 5. The bottom padding depends on
     * mode: the large offset for 2, the small one for 1, and otherwise the mandatory-read bar's
     * height when it is shown. Page navigation is updated only while a signature file is set.
     */
    private void updatePageIndicator() {
        int current = pageViewPager.getCurrentItem();
        int count = pagerAdapter.getCount();
        EntityBase entity = pagerAdapter.getPage(current);

        if (entity instanceof Page) {
            Page page = (Page)entity;
            Document2 file = page.getFile();
            if (file != null && file.getPageCount() > 0) {
                current = file.getPages().indexOf(entity);
                count = file.getPageCount();
            }

            actionPanel.setPaginationVisible(true);
        } else {
            actionPanel.setPaginationVisible(false);
        }

        int padding = 0;
        if (AppContext.getInstance().getMode() == 2) {
            padding = ApplicationDelegate.getDimensionPixelSize2(DimenRes.page_indicator_offset_large);

        } else if (AppContext.getInstance().getMode() == 1) {
            padding = ApplicationDelegate.getDimensionPixelSize2(DimenRes.page_indicator_offset_small);

        }else if (bottomBarView != null && bottomBarView.isShown()) {
            padding = bottomBarView.getMeasuredHeight();
        }
        actionPanel.showPaginationText(getString(StringRes.page_indicator_format, (current + 1), count), (count != 1), padding);

        if (presenter.getSignatureFile() != null) {
            actionPanel.updatePageNavigation(current, count);
        }
    }

    /**
     * Without a connection the toast is posted to the main handler and nothing is saved. A Page
     * saves against its signature file, and a Document2 against itself.
     */
    private void saveCommentText(String text) {
        if (!AndroidUtils.checkConnectionAndBizReady(ApplicationDelegate.getContext())) {
            mainHandler.post(() -> {
                showToastMessage();
            });
            return;
        }

        if (presenter != null) {
            EntityBase entity = getCurrentPage();
            if (entity instanceof Page) {
                Page page = (Page)entity;
                presenter.onBinderCreated(page.getSignatureFile(), text);

            } else if (entity instanceof Document2) {
                presenter.onBinderCreated((Document2)entity, text);
            }
        }
    }

    /**
     * Signature files get their own message. Confirming runs onDeleteConfirmed, and cancel does
     * nothing.
     */
    private void confirmDeletePage(final EntityBase entity) {
        AlertDialogBuilder builder = new AlertDialogBuilder(requireActivity());
        builder.setTitle(getString(StringRes.delete_dialog_title));
        if (entity instanceof SignatureFile) {
            builder.setMessage(getString(StringRes.delete_signature_file_message));

        } else {
            builder.setMessage(getString(StringRes.delete_file_message));
        }

        builder.setPositiveButton(getString(StringRes.delete_button), (di, which) -> {
            onDeleteConfirmed(entity, di, which);
        });
        builder.setNegativeButton(getString(StringRes.cancel_button), null);

        builder.show();
    }

    private void openNoteAutoSaveSettings() {
        EntityBase entity = getCurrentPage();
        if (entity instanceof Page) {
            Intent intent = NoteAutoSaveSettingsActivity.createIntent(getContext(), (Page) entity);
            startActivity(intent);

        } else {
            Log.w("PageView", "openNoteAutoSaveSettings: invalid page type!");
        }
    }

    /**
     * If the element is on another page, the selection is cleared and the pager moves before the
     * element is selected on a later main-loop turn. On the current page it is selected at once.
     */
    private void switchToObject(SignatureElement element) {
        Page targetPage = presenter.findPage(element);
        if (!targetPage.equals(getCurrentPage())) {
            getPrimaryFragment().onElementSelected(null);
            pageViewPager.selectPage(targetPage);

            // show sign object after page layer has been changed
            mainHandler.post(()-> {
                selectSignatureElement(element);
            });

        } else {
            getPrimaryFragment().onElementSelected(null);
            getPrimaryFragment().onElementSelected(element.getId());
        }
    }

    private void onSignatureSelected(SignatureFile file) {
        updateSignButtons(file);
    }

    /**
     * Dispatches the signature menu built by showSignatureMenu, plus the delete, rename, chat and
     * flag ids.
     */
    private void onSignatureActionClick(int action) {
        switch (action) {
            case -10: {
                openCurrentFileInfo();
                break;
            }

            case 0: {
                prepareShare(presenter.getSignatureFile());
                break;
            }

            case 4: {
                confirmDeletePage(presenter.getSignatureFile());
                break;
            }

            case 5: {
                showRenameDialog(presenter.getSignatureFile());
                break;
            }

            // With no converted file and a signature image, the user chooses between a named and
            // an anonymous signature. Otherwise the named screen opens.
            case 11: {
                if (TextUtils.isEmpty(presenter.getSignatureFile().getConvertedFile())) {
                    if (BinderFileUtil.hasSignatureImage(presenter.getSignatureFile())) {
                        showSignModeChooser();

                    } else {
                        showSelectionDialog(false);
                    }

                } else {
                    showSelectionDialog(false);
                }
                break;
            }

            // Opens the sign status screen with a copy of the arguments, plus the file VO marked
            // as a sign file and the board VO.
            case 12: {
                BinderFileVO vo = new BinderFileVO();
                vo.copyFrom(presenter.getSignatureFile());
                vo.setSignFile(true);
                Bundle args = new Bundle(getArguments());
                args.putParcelable("BinderFileVO", Parcels.wrap(vo));

                /* put binder vo */
                UserBinderVO binderVo = new UserBinderVO();
                binderVo.copyFrom(binderObject.getUserBoard());
                args.putParcelable("UserBinderVO", Parcels.wrap(binderVo));

                UiUtils.startFragmentActivity(getContext(), Navigator.getActivityClass(8), SignStatusFragment.class, args);
                break;
            }

            case 17: {
                MepClient.openChat(binderObject.getObjectId(), lastActionTime, null);
                break;
            }

            case 18: {
                SignatureFile file = presenter.getSignatureFile();
                boolean empty = !flagged;
                String id = file.getId();
                presenter.toggleFlag("signature", id, empty);
                break;
            }

            default:
                break;
        }
    }

    private void onFileActionClick(Signature file, int action) {
        buildActionButtons(file, action);
    }

    /**
     * Exceptions from the panel are printed and swallowed, so the camera view is still cleared
     * afterwards.
     */
    private void stopFullscreenCamera(boolean animated) {
        Log.i("PageView", "stopFullScreenCamera");
        PageDetailActionPanel actionPanel = this.actionPanel;
        if (actionPanel != null) {
            try {
                actionPanel.stopFullscreenCamera();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        setCameraView(null);
    }

    private void showErrorDialog(String errorMessage) {
        new AlertDialogBuilder(requireContext()).setTitle(getString(StringRes.error_title_format, errorMessage)).setCancelable(false).setMessage(StringRes.error_message).setNegativeButton(StringRes.error_dialog_button, (dialog, which) -> {
            onDialogOkClick(dialog, which);
        }).show();
    }

    /**
     * Returns an empty string when the argument is missing.
     */
    private String getContentLibraryDstBinderId() {
        String dstId = "";
        Bundle args = getArguments();
        if (args != null && args.containsKey("extra_args_content_library_dst_binder_id")) {
            dstId = args.getString("extra_args_content_library_dst_binder_id", "");
        }
        return dstId;
    }

    /**
     * Opens the file preview only for files with more than one page. In mode 0 a page maps to its
     * file, and in other modes to its signature file, with the VO flagged to match. A Document2
     * maps to itself.
     */
    private void openBinderStack() {
        EntityBase entity = getCurrentPage();

        Bundle args = null;
        BinderFileVO vo = new BinderFileVO();
        Document2 file = null;

        if (entity instanceof Page) {
            args = new Bundle();

            Page page = (Page)entity;
            if (AppContext.getInstance().getMode() == 0) {
                file = page.getFile();
                vo.setSignFile(false);

            } else {
                file = page.getSignatureFile();
                vo.setSignFile(true);
            }
            vo.setItemId(file.getId());
            vo.setObjectId(file.getObjectId());

            args.putParcelable("vo", Parcels.wrap(vo));

        } else if (entity instanceof Document2) {
            file = (Document2)entity;
            args = new Bundle();

            vo.setItemId(entity.getId());
            vo.setObjectId(entity.getObjectId());

            args.putParcelable("vo", Parcels.wrap(vo));
        }

        if (args != null && file != null && file.getPageCount() > 1) {
            BinderObjectVO boVO = new BinderObjectVO();
            boVO.copyFrom(binderObject);
            args.putParcelable("BinderObjectVO", Parcels.wrap(boVO));

            UiUtils.startFragmentActivity(getContext(), MXStackActivity.class, FilePreviewFragment.class, args);
        }
    }

    /**
     * In mode 3 the signature file is shared or, when it has a converted file, a Document2 that
     * carries only that id and the object id. Pages go through shareDocument. Documents go through
     * shareSignature when isFile is true, which casts to SignatureFile, and through shareFile
     * otherwise.
     */
    private void startPageShare(boolean isFile, int mode) {
        EntityBase entity = getCurrentPage();

        if (AppContext.getInstance().getMode() == 3) {
            SignatureFile signatureFile = presenter.getSignatureFile();
            entity = signatureFile;
            final String convFileId = signatureFile.getConvertedFile();
            if (!TextUtils.isEmpty(convFileId)) {
                EntityBase convFile = new Document2();
                convFile.setId(convFileId);
                convFile.setObjectId(entity.getObjectId());

                entity = convFile;
            }
        }

        if (entity != null && entity instanceof Page) {
            FileActions.shareDocument(getActivity(), (AttachmentProvider) presenter, (Page)entity, new PageShareCallback(this, entity));
        }

        if (entity != null && entity instanceof Document2) {
            if (isFile) {
                FileActions.shareSignature(getActivity(), (AttachmentProvider) presenter, (SignatureFile)entity, new SignatureShareCallback(this, entity));

            } else {
                FileActions.shareFile(getActivity(), (AttachmentProvider) presenter, (Document2)entity, new FileShareCallback(this, entity));
            }
        }
    }
    /**
     * Set to 1 when onFlagChanged stops a recording at the size limit, and reset to 0 in
     * onPanelAttached. onFileSaved adds the size-limit message when it is 1.
     */
    private int pageCount = 0;
    private boolean isShown = false;
    /**
     * Set by showWhiteBoardAnnotationTray. After that, showPanel and togglePanel cancel the upload
     * of the page's file before leaving.
     */
    private boolean isSigningLocked;
    private Button mandatoryReadButton;
    private TextView mandatoryReadHint;

    // for local floating camera
    private String signFileKey;
    /**
     * Created on a floating-camera start when none is held.
     */
    private ServiceConnection serviceConnection;
    /**
     * Set when the floating service connects and cleared when it disconnects. stopFloatingCamera
     * returns early while it is null.
     */
    private FloatingWindowService floatingService;

    private AlertDialogFragment alertDialog;

    /**
     * Shows sign progress only for my own signee; it returns early without a presenter, a
     * signature file or my signee. pageCount is my element count minus the signed count (a
     * negative signed count clamps to 0), and pagerCount is the presenter's page count.
     */
    private void refreshPageProgress() {
        if (presenter == null) {
            return;
        }

        SignatureFile file = presenter.getSignatureFile();
        if (file == null) {
            return;
        }

        Signature mySignee = file.getMySignee();
        if (mySignee == null) {
            return;
        }

        if (cameraMenuItem != null) {
            cameraMenuItem.setVisible(false);
        }

        if (contentLayout != null && contentLayout.getVisibility() == View.GONE) {
            contentLayout.setVisibility(View.VISIBLE);
        }

        int completedCount = presenter.getSignedCount();
        if (completedCount < 0) {
            completedCount = 0;
        }
        int pageCount = mySignee.getElementsCount() - completedCount;
        // update name
        if (nameText != null) {
            String name = getResources().getQuantityString(PluralRes.Email_Addons_2,
                    pageCount, pageCount);
            nameText.setText(name);
        }

        int pagerCount = presenter.getPageCount();
        if (pageCountText != null) {
            pageCountText.setText(
                    ApplicationDelegate.getStringWithArgs(
                            StringRes.Rearrange_Pages_Deselect_All,
                            pagerCount,
                            pageCount));
        }
        // update progress bar
        if (progressBar != null) {
            // The bar counts in hundredths: max is 100 per element, and animateProgress targets
            // pagerCount * 100. Example: 3 elements and pagerCount 1 animate to 100 of 300. With
            // pagerCount 0 the bar is set to pageCount directly, or filled at 100 of 100 when
            // pageCount is 0 as well.
            progressBar.setMax(100 * pageCount);
            if (pagerCount == 0) {
                if (pageCount == 0) {
                    progressBar.setMax(100);
                    progressBar.setProgress(100);
                } else {
                    progressBar.setProgress(pageCount);
                }
            } else {
                animateProgress(progressBar, pagerCount);
            }
        }

        // update action button
        if (actionButton != null) {
            // The label depends only on whether pagerCount has reached pageCount. onClick later
            // compares the label with the done string.
            if (pagerCount == pageCount) {
                actionButton.setText(ApplicationDelegate.getStringById(StringRes.Rearrange_Pages_Submit));
            } else {
                actionButton.setText(ApplicationDelegate.getStringById(StringRes.Web_Embed_Submit));
            }
        }
    }

    /**
     * On API 23 and later without overlay permission, this opens the overlay settings with request
     * 0x6d (109, REQUEST_CODE_OVERLAY_PERMISSION), and onActivityResult calls back here once it is
     * granted. Otherwise it binds FloatingWindowService with the camera id and status bar height.
     * On connect the service's camera view becomes the recording view and the panel's camera
     * controls are disabled; on disconnect both are restored.
     */
    private void startFloatingCamera(int cameraId) {
        Log.i("PageView", "startFloatingCamera: cameraId={}", cameraId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getActivity())) {
            Intent localIntent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                    Uri.parse("package:" + getContext().getPackageName()));
            super.startActivityForResult(localIntent, 0x6d);
        } else {
            Context ctx = getContext();
            if (ctx != null) {
                Intent intent = new Intent(getContext(), FloatingWindowService.class);
                // The connection is created when none is held, and stopFloatingCamera drops it
                // after unbinding.
                if (serviceConnection == null) {
                    serviceConnection = new ServiceConnection() {
                        @Override
                        public void onServiceConnected(ComponentName className, IBinder service) {
                            Log.i("PageView", "onServiceConnected");
                            if (getActivity() == null) {
                                Log.w("PageView", "onServiceConnected: activity is destroyed!");
                                return;
                            }

                            FloatingWindowService.LocalBinder localBinder = (FloatingWindowService.LocalBinder) service;
                            floatingService = localBinder.getService();
                            floatingService.setOnCameraButtonClickListener(PageViewFragment.this);
                            setCameraView(floatingService.getCameraView());
                            actionPanel.disableCameraPanel();
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName arg0) {
                            Log.i("PageView", "onServiceDisconnected");
                            floatingService.setOnCameraButtonClickListener(null);
                            floatingService = null;
                            setCameraView(null);
                            actionPanel.resetCameraPanel();
                        }
                    };
                }
                intent.putExtra("cameraId", cameraId);
                intent.putExtra("statusBarHeight", UiUtils.getStatusBarHeight(getActivity()));
                ctx.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private boolean onMenuItem(MenuItem item) {
        onSignatureActionClick(item.getItemId());
        return false;
    }

    /**
     * Copy mode uses action id 124. While the presenter is saving, the binder picker opens;
     * otherwise the folder picker opens directly with the current binder.
     */
    private void performCopyFile(Document2 file) {
        if (file == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("sourceBoardId", binderObject.getObjectId());
        bundle.putBoolean("only_show_folders", true);
        bundle.putString("action_type", "action_copy");
        bundle.putInt("action_id", 124);
        bundle.putInt("action_module", 0);
        EntityVO itemVO = new BinderFileVO();
        itemVO.setItemId(file.getId());
        itemVO.setObjectId(file.getObjectId());
        bundle.putParcelable("entity", Parcels.wrap(itemVO));
        if (presenter != null && presenter.isSaving()) {
            UiUtils.showFragment(getActivity(), Navigator.getActivityClass(8), SelectBinderFragment.class.getName(), bundle,
                    "select_binder_fragment");
        } else {
            UserBinderVO userBinderVO = new UserBinderVO();
            userBinderVO.copyFrom(binderObject.getUserBinder());
            bundle.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
            bundle.putBoolean("arg_jump_to_select_folder_fragment", true);
            UiUtils.showFragment(getActivity(), Navigator.getActivityClass(8), SelectFolderFragment.class.getName(), bundle,
                    "SelectFolderFragment");
        }
    }

    /**
     * Only pages open EditableByActivity; other entities are only logged.
     */
    private void performEditableBy() {
        Log.d("PageView", "performEditableBy: ");
        EntityBase entity = getCurrentEntity();
        if (entity instanceof Page) {
            startActivity(EditableByActivity.createIntent(getContext(), (Page) entity));
        } else {
            Log.w("PageView", "performEditableBy: invalid page type!");
        }
    }

    /**
     * checkButtons uses this for page type 20 instead of isSignatureAllowed. It requires no group
     * conversation, a ready binder and isCameraEnabled.
     */
    private boolean canStartCamera() {
        // hide camera option while group conversation
        if (BinderUtil.isGroupConversation(binderObject)) {
            return false;
        }

        if (!isBinderReady()) {
            return false;
        }

        return CoreManager.getInstance().getBinderManager().isCameraEnabled();
    }

    /**
     * A Page with a file, or a Document2, renames the file (a BinderFileVO, marked when it is a
     * SignatureFile); a Page without a file renames the page. The default text is the display name
     * passed through stripExtension. Without a name it is the default-name string with the
     * one-based page index, so index 2 gives 3. The result comes back under rename_dlg.
     */
    private void showRenameDialog(EntityBase entity) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setPositiveButton(ApplicationDelegate.getStringById(StringRes.Rename), this);
        builder.setNegativeButton(ApplicationDelegate.getStringById(StringRes.Cancel));
        Bundle bundle = new Bundle();
        EntityBase file = null;
        if (entity instanceof Page) {
            file = ((Page) entity).getFile();
        } else if (entity instanceof Document2) {
            file = entity;
        }
        if (file != null) {
            BinderFileVO itemVO = new BinderFileVO();
            itemVO.setItemId(file.getId());
            itemVO.setObjectId(file.getObjectId());
            itemVO.setSignFile(file instanceof SignatureFile);
            bundle.putParcelable("entity", Parcels.wrap(itemVO));
        } else {
            EntityVO itemVO = new BinderPageVO();
            itemVO.setItemId(entity.getId());
            itemVO.setObjectId(entity.getObjectId());
            bundle.putParcelable("entity", Parcels.wrap(itemVO));
        }

        // set default text
        String name = PageHelper.getDisplayName(entity);
        if (!TextUtils.isEmpty(name)) {
            name = FileUtils2.stripExtension(name);
            bundle.putString("defaultText", name);
        } else {
            int pageIndex = super.getPageIndex(entity);
            if (pageIndex != -1) {
                bundle.putString("defaultText", ApplicationDelegate.getStringWithArgs(StringRes.TIP_DEFAULT_FILE_NAME, pageIndex + 1));
            }
        }
        builder.setExtras(bundle);
        builder.setDialogListener(this);
        builder.setTitle(MXKtxKt.capitalizeSentence(getString(StringRes.Dialog_Rename)));
        super.showDialog(builder.create(), "rename_dlg");
    }

    /**
     * An exception from the panel is swallowed, and in binder-clip mode the activity is finished.
     */
    private void startFullScreenCamera(int cameraId) {
        Log.i("PageView", "startFullScreenCamera");
        if (actionPanel != null) {
            try {
                actionPanel.startFullscreenCameraAt(cameraId);
                setCameraView(actionPanel.getCameraView());
                if (actionPanel.isPanelVisible()) {
                    actionPanel.hidePanel();
                }
            } catch (Exception e) {
                if (isBinderClip()) {
                    getActivity().finish();
                }
            }
        }
    }

    private void performRearrange() {
        EntityBase entity;
        // role 3 opens the signature file instead of the current page
        if (AppContext.getInstance().getUserRole() == 3) {
            entity = presenter.getSignatureFile();
        } else {
            entity = getCurrentEntity();
        }
        if (entity == null) {
            Log.w("PageView", "performRearrange: invalid file!");
            return;
        }

        Bundle bundle = new Bundle();
        Document2 file = null;
        if (entity instanceof Document2) {
            file = (Document2) entity;
        } else if (entity instanceof Page) {
            file = ((Page) entity).getFile();
        }
        if (file != null) {
            BinderFileVO itemVO = new BinderFileVO();
            itemVO.setSignFile(entity instanceof SignatureFile);
            itemVO.copyFrom(file);
            bundle.putParcelable("vo", Parcels.wrap(itemVO));
            UiUtils.startFragmentActivity(getContext(), MXStackActivity.class, RearrangeFileFragment.class, bundle);
        }
    }

    /**
     * Stores the creator's display name in signFileKey before asking the presenter to start
     * signing; showSignatureSaved branches on that key.
     */
    private void performSign(SignatureFile file) {
        signFileKey = ActorNames.getDisplayNameOfEntity(file.getCreator());
        if (presenter != null) {
            presenter.startSigning(file);
        }
    }

    private void showRearrangeDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setPositiveButton(StringRes.YES, this);
        builder.setNegativeButton(StringRes.Cancel);
        builder.setTitle(StringRes.App_Rearrange_Pages_Dialog_title);
        builder.setMessage(StringRes.App_Rearrange_Pages_Dialog_message);
        super.showDialog(builder.create(), "rearrange_pages_dlg");
    }

    private void onDialogOkClick(DialogInterface dialog, int which) {
        EventBus.getDefault().post(new ActionResult(222));
        closeFragment();
    }

    /**
     * Shows the bar only when isSigned is true. The attachment VO is read from the arguments on
     * first use. With requireReadAll and unread pages the button is disabled and the hint gives
     * the remaining count; for example, 10 pages at position 7 leave 2.
     */
    private void updateMandatoryRead(int unreadCount) {
        View view = bottomBarView;
        if (view != null && mandatoryReadButton != null && mandatoryReadHint != null) {
            view.setVisibility(isSigned ? View.VISIBLE : View.GONE);
            if (isSigned) {
                if (mandatoryReadAttachment == null) {
                    mandatoryReadAttachment = (MandatoryReadAttachmentVO) getArguments().getParcelable("MandatoryReadAttachmentVO.KEY");
                }
                mandatoryReadButton.setText(mandatoryReadAttachment.buttonText);
                if (mandatoryReadAttachment.showHint) {
                    mandatoryReadHint.setVisibility(View.VISIBLE);
                } else {
                    mandatoryReadHint.setVisibility(View.GONE);
                }
                if (mandatoryReadAttachment.requireReadAll && unreadCount != 0) {
                    mandatoryReadButton.setEnabled(false);
                    String prefix = getString(StringRes.Mandatory_Read_Required) + "\n";
                    String hint = prefix + getResources().getQuantityString(PluralRes.Pages_Remaining, unreadCount, unreadCount);
                    mandatoryReadHint.setText(hint);
                } else {
                    mandatoryReadButton.setEnabled(true);
                    mandatoryReadHint.setText(mandatoryReadAttachment.hintText);
                }
            }
        }
    }

    /**
     * The info and status items are added unconditionally. View original needs a source and print
     * permission, and edit content needs content and modify permission. Clicks go to
     * onSignatureActionClick.
     */
    private void showSignatureMenu(View view, boolean fromActionPanel) {
        SignatureFile signatureFile = presenter.getSignatureFile();
        ChatPermissions cp = new ChatPermissions(binderObject, presenter.hasBoardOwnerDelegate());
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        Menu menu = popupMenu.getMenu();
        menu.add(0, -10, 0, StringRes.Edit_Name);
        menu.add(0, 12, 0, StringRes.Rearrange_Pages);
        if (BinderFileUtil.hasSignatureSource(signatureFile) && cp.canPrint()) {
            menu.add(0, 0, 0, StringRes.View_Original);
        }
        if (BinderFileUtil.hasSignatureContent(signatureFile) && cp.canModify()) {
            menu.add(0, 11, 0, StringRes.Edit_Content);
        }
        popupMenu.setOnMenuItemClickListener(this::onMenuItem);
        popupMenu.show();
    }

    private Folder getBinderFolder() {
        Bundle arguments = getArguments();
        Folder folder = null;
        if (arguments != null && getArguments().containsKey("BinderFolderVO")) {
            BinderFolderVO binderFolderVO = Parcels.unwrap(getArguments().getParcelable("BinderFolderVO"));
            if (binderFolderVO != null) {
                folder = binderFolderVO.toBinderFolder();
            }
        }
        return folder;
    }

    private void showPasswordDialog(Document2 file, String title, String message) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(StringRes.Onboarding_Confirm, this);
        builder.setNegativeButton(StringRes.Cancel, this);
        builder.setDialogListener(this);

        Bundle bundle = new Bundle();
        BinderFileVO itemVO = new BinderFileVO();
        itemVO.copyFrom(file);
        bundle.putParcelable("entity", Parcels.wrap(itemVO));
        builder.setExtras(bundle);

        super.showDialog(builder.create(), "enter_password_dlg");
    }

    /**
     * Passes the second argument to the primary page as its pen stroke width.
     */
    @Override
    public void onScrolled(int oldX, int oldY) {
        if (getPrimaryPage() != null) {
            getPrimaryPage().setPenStrokeWidth(oldY);
        }
    }

    /**
     * A ChatController cached for the page's binder that has an item listener takes the click as a
     * ChatMessage, and nothing else happens. Otherwise the share options open, with the attachment
     * flag set when the page has attachments.
     */
    @Override
    public void showPageDetails(Page page, String attachInfo, String markupJson, String docMap) {
        if (presenter != null) {
            ChatController itemController = (ChatController) SharedCache.getInstance().get(page.getBinderId(), "ChatController");
            if (itemController != null && itemController.getItemListener() != null) {
                itemController.getItemListener().onItemClick(null, new ChatMessage(attachInfo, docMap));
                return;
            }
            ShareManager.getInstance().release();
            ShareManager.getInstance().setSession((AttachmentProvider) presenter);
            ShareManager.getInstance().setActivity(getActivity());
            ShareManager.getInstance().setItem(page);

            boolean hasAttachments = !((AttachmentProvider) presenter).getAttachments(page).isEmpty();
            ShareManager.getInstance().showShareOptions(true, hasAttachments, attachInfo, 1);
        }
    }

    /**
     * Camera start event for the floating camera: cameraStarted false makes the permission
     * callback start the floating window with this camera id.
     */
    @Override
    public void onColorPicked(MeetCameraHost.CameraEvent event) {
        Log.i("PageView", "onStartCamera: cameraId={}", event);
        cameraId = event.getCameraId();
        cameraStarted = false;
        requestStoragePermission();
    }

    // for signature file
    protected void applyColorTheme(Signature signature, int iColorIndex) {
        // Colours wrap by index, so with five palette entries, index 7 uses entry 2. The palettes
        // are loaded here only while they are still null, so sets loaded elsewhere are kept.
        if (palette == null) palette = ApplicationDelegate.getContext().getResources().getStringArray(ArrayRes.signature_colors_variant);
        if (altPalette == null) altPalette = ApplicationDelegate.getContext().getResources().getStringArray(ArrayRes.signature_alt_colors_variant);
        int optPalette = Color.parseColor(palette[iColorIndex % palette.length]);
        int altPalette = Color.parseColor(this.altPalette[iColorIndex % this.altPalette.length]);
        User2 orgPerson = signature.getActor();
        signature.setColor(optPalette);
        signature.setAltColor(altPalette);
        // The signature also receives its initials and becomes AppContext's current signature; the
        // annotation colour follows the main palette.
        signature.setInitials(ActorNames.getInitialsOnly(orgPerson));
        signature.setAnonymous(signature.isAnonymous());
        AppContext.getInstance().setCurrentSignature(signature);
        AppContext.getInstance().setAnnotationColor(optPalette);
    }

    @Override
    public void showToastTip() {
        UiUtils.showShortToast(ApplicationDelegate.getContext(), StringRes.Toast_Tip);
    }

    /**
     * Acts only after showWhiteBoardAnnotationTray has set isSigningLocked. For a page it cancels
     * the upload of the page's file, broadcasts the whiteboard intent with the page VO, and
     * finishes the activity.
     */
    @Override
    public void showPanel(View view) {
        // switch to white board directly
        if (isSigningLocked) {
            EntityBase entityBase = getCurrentEntity();
            if (entityBase instanceof Page) {
                Page page = (Page) entityBase;
                EntityBase entity = page.getFile();

                // cancel file uploading
                if (entity != null) {
                    FileUploadingMgr.INSTANCE.removeByFileId(entity.getId());
                }

                Intent enterWhiteboardIntent = new Intent("com.belrazo.temp.whiteboard");
                BinderPageVO itemVO = new BinderPageVO();
                itemVO.copyFrom(page);
                enterWhiteboardIntent.putExtra("pager", Parcels.wrap(itemVO));
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(enterWhiteboardIntent);
                getActivity().finish();
            }
        }
    }

    /**
     * Allow user to create a new white board annotation
     */
    public void showWhiteBoardAnnotationTray() {
        Log.d("PageView", "showCreateWhiteBoardAnnotationTray()");

        if (actionPanel == null) {
            return;
        }

        // The lock is set before the tray changes, so showPanel and togglePanel take their locked
        // paths afterwards.
        isSigningLocked = true;

        // detect the primary item
        if (getPrimaryPage() != null) {
            // trigger pager page exited
            ((PageFragment) pagerAdapter.getCurrentFragment()).onPageExited();

            // hide the keyboard directly
            actionPanel.hideKeyboard();
            // release & hide annotation toolbar, if needs
            actionPanel.onExit();
        } else {
            // Without a primary page, the annotation tray is forced on a later main-loop turn
            // instead.
            Log.i("PageView", "Primary item is null");
            mainHandler.post(this::reloadPageState);
        }

        // count once again after update the pages
        updatePageIndicator();
    }

    /**
     * Downloads from the given URI string and logs the download for the file.
     */
    @Override
    public void showBinderInfo(String filename, String mimeType, Document2 file) {
        FileActions.download2(getActivity(), Uri.parse(filename.toString()), mimeType);

        PostActivityUtil.logFileDownloaded(file);
    }

    /**
     * Changes the facing on the floating service only while it is connected.
     */
    @Override
    public void onStrokePicked(MeetCameraHost.CameraEvent event) {
        Log.i("PageView", "onSwitchCamera: cameraId={}", event);
        FloatingWindowService service = floatingService;
        if (service != null) {
            service.setFacing(event.getCameraId());
        }
    }
    private static final int REQUEST_PERMISSION_ANY = 20160;
    /**
     * Delay in ms before expandFolderPages runs after a page change.
     */
    private static final long EVENT_DELAY = 300;

    /**
     * Page or file on screen when capture started; onFileSaved attaches it to the clip.
     */
    private ObjectRef currentEntity;
    /**
     * From show_options_menu; onCreateOptionsMenu inflates the menu only while it is true.
     */
    private boolean pendingSignRequest;
    /**
     * Container of the mention input; it is visible while a positioned comment is being typed.
     */
    private View dragSourceView;
    // View variables
    private EmojiconAutoMentionedTextView mentionInput;

    /**
     * Content libraries get an action text view whose clicks go through onSignButtonClick. Binder
     * types 1 and 4 show the sign title, coloured by enabled state, without changing the item's
     * enabled state. Type 2 also sets the enabled state and uses the event title. Other types
     * change nothing.
     */
    protected void updateSignMenu(boolean enabled) {
        if (binderEntity.isContentLibrary()) {
            if (actionPanel != null) {
                actionPanel.hideFlipper();
            }
            if (cameraMenuItem != null) {
                cameraMenuItem.setVisible(false);
            }
            if (signMenuItem != null) {
                signMenuItem.setVisible(true);
                Context context = requireContext();
                ActionTextView actionTextView = new ActionTextView(context);
                actionTextView.setText(getString(StringRes.content_library_action));
                actionTextView.setOnClickListener(this::onSignButtonClick);
                actionTextView.setEnabled(enabled);
                signMenuItem.setActionView(actionTextView);
            }
            return;
        }
        switch (AppContext.getInstance().getBinderType()) {
            case 1:
            case 4:
                if (cameraMenuItem != null) {
                    cameraMenuItem.setVisible(false);
                }
                if (signMenuItem != null) {
                    signMenuItem.setVisible(true);
                }
                String inviteTxt = ApplicationDelegate.getStringById(StringRes.sign_menu_title);
                SpannableString ss1 = new SpannableString(inviteTxt);
                int enableColor = enabled ? ThemeColors.getColor(requireContext(), ColorIds.enabled_color, 0) :
                        ThemeColors.getColor(requireContext(), ColorIds.disabled_color, 0);
                ForegroundColorSpan textSpan = new ForegroundColorSpan(enableColor);
                ss1.setSpan(textSpan, 0, ss1.length(), 0);
                if (signMenuItem != null) {
                    signMenuItem.setTitle(ss1);
                }
                break;

            case 2:
                if (cameraMenuItem != null) {
                    cameraMenuItem.setVisible(false);
                }
                if (signMenuItem != null) {
                    signMenuItem.setVisible(true);
                    signMenuItem.setEnabled(enabled);
                    String inviteTxtE = ApplicationDelegate.getStringById(StringRes.event_menu_title);
                    SpannableString ss2 = new SpannableString(inviteTxtE);
                    int enableColorE = enabled ? ThemeColors.getColor(requireContext(), ColorIds.enabled_color, 0) :
                            ThemeColors.getColor(requireContext(), ColorIds.disabled_color, 0);
                    ForegroundColorSpan textSpanE = new ForegroundColorSpan(enableColorE);
                    ss2.setSpan(textSpanE, 0, ss2.length(), 0);
                    signMenuItem.setTitle(ss2);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Asks for permission code 20160 before showing the start and end times.
     */
    @Override
    public void onEventAction(String startTime, String endTime, String timeZone, long offset, String eventId, String signFileId) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        app.dialog.PermissionHelper.requestPermission(activity, REQUEST_PERMISSION_ANY, requestCode -> showMessage(startTime, endTime, requestCode));
    }

    @Override
    public void hidePanels() {
        checkButtons(getCurrentPage());
        if (pageEventHandler != null) {
            pageEventHandler.stop();
        }
    }

    @Override
    public void showSignDialog() {
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().onPageStart();
        }
    }

    /**
     * Starts from binderEntity, and a workflow_binder_id argument replaces it. For a non-user
     * binder opened for e-sign editing, the original binder id goes to the member adapter and,
     * when it is not empty, becomes the binder.
     */
    protected BinderEntity resolveBinder() {
        BinderEntity binder = binderEntity;
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("workflow_binder_id")) {
            binder = new BinderEntity(bundle.getString("workflow_binder_id", ""));
        }
        // When editing an e-sign outside a user binder, use the original org binder
        if (!binder.isTypeUser() && getArguments().getBoolean("e_sign_is_edit", false)) {
            String orgBinderId = getArguments().getString("edit_org_binder_id");
            pageAdapter.setBinderId(orgBinderId);
            if (!TextUtils.isEmpty(orgBinderId)) {
                binder = new BinderEntity(orgBinderId);
            }
        }
        return binder;
    }

    /**
     * Refreshes the progress bar; the flag is only logged.
     */
    @Override
    public void setSigningEnabled(boolean enabled) {
        Log.i(TAG, "updateUIForSign() called with: isMySignDone = {}", enabled);
        refreshPageProgress();
    }

    /**
     * Keeps the screen on for the capture and remembers the current page for onFileSaved.
     */
    @Override
    public void onCaptureStarted() {
        keepScreenOn(true);
        if (actionPanel != null) {
            actionPanel.enableEditing();
        }
        currentEntity = getCurrentPage();
    }

    /**
     * Closes the page view through onPanelDetached.
     */
    @Override
    public void clearSelection() {
        onPanelDetached(null);
    }

    /**
     * Exits the current page mode and applies the tool at position mode in the panel's tool keys.
     */
    @Override
    public void setMode(int mode) {
        PageFragment pageFragment = getPrimaryFragment();
        if (pageFragment == null) {
            Log.w(TAG, "onAnnotationStarted: cannot get primary fragment!");
        } else {
            pageFragment.onPageExited();
            pageFragment.setAnnotationToolMode(actionPanel.toolKeys.get(mode));
        }
    }

    /**
     * Entry point for recording. It is refused with a toast when canRecord is false, and with an
     * alert while a live meet is sharing. Otherwise the screen is kept on, RecordService is bound,
     * and startScreenRecording continues.
     */
    @Override
    public void dismissPanel(View view) {
        if (!canRecord()) {
            UiUtils.showErrorToast(getActivity(), ApplicationDelegate.getFormattedString(StringRes.record_not_allowed, getPageTitle()));
            return;
        }
        if (LiveMeetManager.hasActiveMeet() && LiveMeetManager.getInstance().isSharing()) {
            MXAlertDialog.showAlert(ApplicationDelegate.getContext(), ApplicationDelegate.getStringById(StringRes.meet_in_progress), null);
            return;
        }
        keepScreenOn(true);
        if (actionActive) {
            Intent floatService = new Intent(getContext(), RecordService.class);
            getContext().bindService(floatService, recordServiceConnection, Context.BIND_AUTO_CREATE);
        }
        startScreenRecording();
    }

    /**
     * Accessible pages go to presenter.onPageDeleted; inaccessible ones get the unable-to-edit
     * dialog.
     */
    @Override
    public void showToolbar() {
        if (presenter != null) {
            ObjectRef entity = getCurrentPage();
            if (entity instanceof Page) {
                Page page = (Page) entity;
                if (canAccessEntity(page)) {
                    presenter.onPageDeleted(page);
                } else {
                    showOffline();
                }
            }
        }
    }

    @Override
    public void showLoading() {
        updateTitleFor(getCurrentPage());
    }


    /**
     * Calls switchCamera on the controller; onFlagChanged uses it at the size limit before
     * stopping.
     */
    @Override
    public void resetTools() {
        pageEventHandler.switchCamera();
    }

    /**
     * Dispatches confirmed dialogs by tag. Each VO in the dialog arguments is turned back into a
     * Page or Document2 that holds only the ids.
     */
    @Override
    public void onDialogConfirmed(AlertDialogFragment dialog) {
        super.onDialogConfirmed(dialog);
        final String tag = dialog.getTag();
        if ("rotate_page_dlg".equals(tag)) {
            Bundle arguments = dialog.getArguments();
            if (arguments != null) {
                Object objectRef = Parcels.unwrap(arguments.getParcelable("entity"));
                if (objectRef instanceof BinderPageVO) {
                    Page page = new Page();
                    BinderPageVO pageVo = (BinderPageVO) objectRef;
                    page.setId(pageVo.getItemId());
                    page.setObjectId(pageVo.getObjectId());
                    if (presenter != null) {
                        presenter.onPageMoved(page);
                    }
                }
            }
        } else if ("rename_dlg".equals(tag)) {
            View view = dialog.getContentView();
            EditText editText = view.findViewById(ViewIds.rename_input);
            AndroidUtils.hideSoftKeyboard2(getActivity(), editText);
            String newName = editText.getText().toString();
            // Names that are blank after trimming are ignored.
            if (newName.trim().length() > 0) {
                Bundle arguments = dialog.getArguments();
                if (arguments != null) {
                    Object objectRef = Parcels.unwrap(arguments.getParcelable("entity"));
                    if (objectRef instanceof BinderPageVO) {
                        Page page = new Page();
                        BinderPageVO pageVo = (BinderPageVO) objectRef;
                        page.setId(pageVo.getItemId());
                        page.setObjectId(pageVo.getObjectId());
                        if (presenter != null) {
                            presenter.onPageRotated(page, newName);
                        }
                    } else if (objectRef instanceof BinderFileVO) {
                        Document2 file = new Document2();
                        BinderFileVO fileVo = (BinderFileVO) objectRef;
                        file.setId(fileVo.getItemId());
                        file.setObjectId(fileVo.getObjectId());
                        // A VO flagged as a sign file is converted with createSignatureFile, so
                        // the presenter renames the signature file.
                        if (fileVo.isSignFile()) {
                            file = file.createSignatureFile();
                        }
                        if (presenter != null) {
                            presenter.onBinderUpdated(file, newName);
                        }
                    }
                }
            }
        } else if ("add_to_do_dlg".equals(tag)) {
            View view = dialog.getContentView();
            EditText editText = view.findViewById(ViewIds.text_input);
            AndroidUtils.hideSoftKeyboard2(getActivity(), editText);
            String content = editText.getText().toString();
            if (content.trim().length() > 0) {
                Bundle arguments = dialog.getArguments();
                if (arguments != null) {
                    Object objectRef = Parcels.unwrap(arguments.getParcelable("entity"));
                    if (objectRef instanceof BinderFileVO) {
                        Document2 file = new Document2();
                        BinderFileVO fileVo = (BinderFileVO) objectRef;
                        file.setId(fileVo.getItemId());
                        file.setObjectId(fileVo.getObjectId());
                        if (presenter != null) {
                            presenter.onPagesImported(content, null, file);
                        }
                    } else if (objectRef instanceof BinderPageVO) {
                        Page page = new Page();
                        BinderPageVO pageVo = (BinderPageVO) objectRef;
                        page.setId(pageVo.getItemId());
                        page.setObjectId(pageVo.getObjectId());
                        if (presenter != null) {
                            presenter.addPages(content, null, page);
                        }
                    }
                }
            }
        } else if ("enter_password_dlg".equals(tag)) {
            View view = dialog.getContentView();
            EditText editText = view.findViewById(ViewIds.text_input);
            AndroidUtils.hideSoftKeyboard2(getActivity(), editText);
            String password = editText.getText().toString();
            Bundle arguments = dialog.getArguments();
            Object objectRef = Parcels.unwrap(arguments.getParcelable("entity"));
            Document2 file = objectRef instanceof BinderFileVO ? ((BinderFileVO) objectRef).toBinderFile() : null;
            // An empty password shows the prompt again through showInvalidPassword. A non-empty
            // one goes to the presenter, which reports back through showBinderRenamed.
            if (!TextUtils.isEmpty(password)) {
                if (presenter != null) {
                    presenter.onBinderRenamed(file, password);
                }
            } else {
                showInvalidPassword(file);
            }
        } else if ("rearrange_pages_dlg".equals(tag)) {
            performRearrange();
        }
    }

    /**
     * Runs on each page change. It hides the mention input and refreshes the menu, title, buttons,
     * record button and pagination, and subscribes the presenter to the page flow. It then posts
     * handlePageSelected, schedules expandFolderPages after EVENT_DELAY, and updates the
     * mandatory-read count.
     */
    @Override
    public void onPageSelected(int position) {
        Log.i(TAG, "onPageSelected() called with: position = {}", position);
        super.onPageSelected(position);

        hideMentionInput();

        updateMenuVisibility();

        EntityBase curEntity = null;
        if (pagerAdapter != null) {
            Log.i(TAG, "onPageSelected: count={}", pagerAdapter.getCount());
            curEntity = (EntityBase) pagerAdapter.getPage(position);
            // A missing entity or a whole file hides the bottom bar; a page closes an open overlay
            // through animatePanelOut.
            if (curEntity == null || curEntity instanceof Document2) {
                showEmptyState();
            } else {
                if (isOverlayVisible()) {
                    animatePanelOut(null);
                }
            }
            updateTitleFor(curEntity);
            checkButtons(curEntity);
        }
        // Binder type 3 leaves the record button as it is.
        if (actionPanel != null) {
            // hide or show record button
            if (AppContext.getInstance().getBinderType() != 3) {
                actionPanel.updateRecordButton(!binderEntity.isSr() && canRecord());
            }
            // ACD binders show the record button whatever the check above decided.
            if (binderEntity.isAcd()) {
                actionPanel.setRecordButtonVisible(true);
            }
        }

        PageDetailActionPanel pnlAction = actionPanel;
        if (pnlAction != null) {
            if (!pnlAction.hasDetailView()) {
                int total = 0;
                int current = 0;
                if (curEntity instanceof Page) {
                    Page binderPage = (Page) curEntity;
                    // Page type 1 counts as a single page, without pagination.
                    if (binderPage.getPageType() == 1) {
                        pnlAction.setPaginationVisible(false);
                        total = 1;
                        current = 1;
                    } else {
                        Document2 pageFile = binderPage.getFile();
                        if (pageFile != null) {
                            total = pageFile.getPageCount();
                            // The total comes from the file and the position from the file's page
                            // list. For example, the third page of a 5-page file yields current 3
                            // and total 5. The indicator then allows navigation because the total
                            // is not 1.
                            current = pageFile.getPages().indexOf(binderPage) + 1;
                        } else {
                            total = 1;
                            current = 1;
                        }
                        pnlAction.setPaginationVisible(true);
                    }
                    // While signing, the presenter follows the signature file; otherwise it
                    // follows the entity on screen.
                    if (presenter != null && presenter.getSignatureFile() != null) {
                        presenter.subscribePageFlow(presenter.getSignatureFile());
                    } else if (presenter != null) {
                        presenter.subscribePageFlow(curEntity);
                    }
                } else {
                    pnlAction.setPaginationVisible(false);
                    if (presenter != null) {
                        presenter.subscribePageFlow(curEntity);
                    }
                    total = 1;
                    current = 1;
                }
                // A file reporting 0 pages leaves total at 0, and no indicator text is shown.
                if (total != 0) {
                    String pageText = getString(StringRes.page_indicator_format, current, total);
                    pnlAction.showPaginationText(pageText, total != 1, 0);
                }
            } else {
                updatePageIndicator();
            }
        }
        mainHandler.post(this::handlePageSelected);
        viewPager.postDelayed(() -> expandFolderPages(position), EVENT_DELAY);
        if (pagerAdapter != null) {
            int count = pagerAdapter.getCount();
            // Remaining pages counted from this position: 10 pages at position 7 leave 2.
            updateMandatoryRead(count - 1 - position);
        }
    }

    /**
     * Prepares the layout and signature style, then saves the signature file. On success the sign
     * panel is applied and, on a later turn, the signee list is filled with the first signee
     * selected, edit mode is turned on and the sign menu is enabled. Errors are only logged.
     */
    protected void startSignNow(SignatureFile signatureFile) {
        applyTopMargin();
        setSigning(true);
        configureSignatureStyle();

        presenter.saveSignature(signatureFile, new Callback<Void>() {
            @Override
            public void onSuccess(Void t) {
                Log.i(TAG, "startSignNow: success");
                if (getActivity() == null) {
                    return;
                }
                applySignatureFile(signatureFile);
                mainHandler.post(() -> onSigned(signatureFile));
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "startSignNow: errorCode={}, message={}", errorCode, message);
            }

            private void onSigned(SignatureFile signatureFile) {
                if (getActivity() == null) {
                    return;
                }
                updatePages(true, signatureFile);
                getPrimaryFragment().setAnnotationEditMode(true);
                updateSignMenu(true);
                updatePageIndicator();
                updateTitle(ApplicationDelegate.getStringById(StringRes.sign_done));
                actionPanel.hideFlipper();
            }
        });
    }

    @Override
    public void hideLoading() {
        checkButtons(getCurrentPage());
    }

    /**
     * True only for a standalone web page; setToolbarVisible and the more menu use it.
     */
    @Override
    public boolean isToolbarVisible() {
        return PageHelper.isStandaloneWeb(getCurrentPage());
    }

    /**
     * signFileKey is set by performSign and by the decline button. Without it, or in a content
     * library, the workflow signees are refreshed. A user-type binder finishes signing, and any
     * other binder gets the sign error dialog.
     */
    @Override
    public void showSignatureSaved(SignatureFile file) {
        if (TextUtils.isEmpty(signFileKey) || binderEntity.isContentLibrary()) {
            completeSign();
            return;
        }
        if (new BinderEntity(file.getObjectId()).isTypeUser()) {
            proceedToSign();
        } else {
            showErrorDialog(getString(StringRes.sign_error));
        }
    }

    @Override
    public void showRetry() {
        new AlertDialogBuilder(requireContext())
                .setTitle(StringRes.retry_title)
                .setMessage(StringRes.retry_message)
                .setCancelable(false)
                .setPositiveButton(StringRes.positive_button, this::onLeaveConfirmed)
                .show();
    }

    /**
     * Wires the comment input: focus changes the soft input mode, send creates the comment, and
     * the drop-down queries the binder members and filters by the typed mention.
     */
    public void initMentionInput() {
        dragSourceView = rootView.findViewById(ViewIds.drag_source);
        // initialize the auto mention view.
        this.mentionInput = rootView.findViewById(ViewIds.mention_input);
        mentionInput.setOnFocusChangeListener(this::adjustSoftInputMode);
        mentionInput.setOnEditorActionListener(this::onCommentEditorAction);

        // attach the suggestion adapter only when the presenter is not loading
        if (presenter == null || !presenter.isLoading()) {
            mentionInput.setAdapter(pageActionHelper);
        }

        mentionInput.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.OnAutoMentionedListener() {
            @Override
            public void onDropDownShown() {
                if (pageActionHelper != null) {
                    BinderMemberListHelper.queryBinderMembers(pageActionHelper);
                }
            }

            @Override
            public void onMentionQuery(CharSequence filter) {
                if (pageActionHelper != null) {
                    pageActionHelper.filter(filter.toString());
                }
            }
        });
    }

    /**
     * Shows a long toast; checkAndSave and doneSelectedElement use it after a failed save.
     */
    @Override
    public void dismissDialog() {
        Toast.makeText(getContext(), StringRes.toast_message, Toast.LENGTH_LONG).show();
    }

    /**
     * Moves the pending comment position. The tag must already hold the bundle from
     * showCommentInput.
     */
    @Override
    public void updateTagPosition(float x, float y) {
        if (null != mentionInput) {
            Bundle bundle = (Bundle) mentionInput.getTag();
            bundle.putFloat("x", x);
            bundle.putFloat("y", y);
            mentionInput.setTag(bundle);
        }
    }

    @Override
    public void showRename(Page page, String oldName, String newName) {
        if (presenter != null) {
            presenter.onPageUpdated(page, oldName, true, newName);
        }
    }

    /**
     * Share options open only when checkName returns false. A signature file uses option type 2
     * without replies, and any other file uses type 3 with its replies flag.
     */
    @Override
    public void showBinderCreated(Document2 file, String entityType, String binderName, String allComments) {
        if (presenter != null && !presenter.checkName(entityType, binderName, allComments)) {
            ShareManager.getInstance().release();
            ShareManager.getInstance().setSession((AttachmentProvider) presenter);
            ShareManager.getInstance().setActivity(getActivity());
            ShareManager.getInstance().setItem(file);
            if (file instanceof SignatureFile) {
                ShareManager.getInstance().showShareOptions(true, false, entityType, 2);
                return;
            }
            ShareManager.getInstance().showShareOptions(true, BinderFileUtil.hasReplies((AttachmentProvider) presenter, file), entityType, 3);
        }
    }

    /**
     * Clears the loading flag and the keep-screen-on that onCaptureStarted set.
     */
    @Override
    public void onCaptureStopped() {
        if (presenter != null) {
            presenter.setLoading(false);
        }
        keepScreenOn(false);
        Toast.makeText(getContext(), StringRes.capture_stopped, Toast.LENGTH_LONG).show();
    }

    /**
     * Opens the text signature screen in sign-now mode for the file, then closes this page view.
     */
    @Override
    public void showSignatureCreated(SignatureFile file) {
        BinderObjectVO objectVO = new BinderObjectVO();
        objectVO.copyFrom(new BinderEntity(file.getObjectId()));
        BinderFileVO binderFileVO = new BinderFileVO();
        binderFileVO.copyFrom(file);
        Bundle argument = new Bundle();
        argument.putParcelable("BinderObjectVO", Parcels.wrap(objectVO));
        argument.putParcelable("BinderFileVO", Parcels.wrap(binderFileVO));
        argument.putBoolean("key_sign_now", true);
        UiUtils.showFragment(requireActivity(), Navigator.getActivityClass(8), TextSignatureFragment.class.getName(), argument, TextSignatureFragment.class.getSimpleName());
        onPanelDetached(null);
    }

    @Override
    public void onStopCamera() {
        Log.i(TAG, "onStopCamera");
        stopFloatingCamera();
        stopFullscreenCamera(false);
    }

    /**
     * Marks the panel dirty, so onSignClick saves before signing.
     */
    @Override
    public void onTextTagPlaced(TextTagData tag, float x, float y) {
        actionPanel.markDirty();
    }

    /**
     * Returns at once when offline. Unlike startSignNow nothing is saved first: the sign panel is
     * applied and onSignatureSaved runs on the next turn.
     */
    public void beginSign(SignatureFile signatureFile) {
        if (!AndroidUtils.isNetworkConnected(getContext()))
            return;
        applyTopMargin();
        setSigning(true);
        configureSignatureStyle();
        applySignatureFile(signatureFile);
        mainHandler.post(() -> onSignatureSaved(signatureFile));
    }

    /**
     * Opens ESignActivity with type 4 for the presenter's current signature file after notifying
     * the primary page.
     */
    @Override
    public void showSignatureFile(SignatureFile file, String entityType) {
        getPrimaryFragment().onPageSelected();
        startActivity(ESignActivity.newIntentWithType(requireContext(), binderEntity.getObjectId(), presenter.getSignatureFile(), 4));
    }
    /**
     * Holds the field buttons that buildActionButtons rebuilds.
     */
    private LinearLayout bottomPanel;
    private View bottomBar;
    private TextView statusText;

    /**
     * With an editable page and isSigned true, the page is saved first and the field bar is built
     * after the save succeeds. Otherwise type 0 builds it 50 ms later and any other type builds it
     * at once. type is also the colour index.
     */
    @Override
    public void onMemberSelected(final Signature signature, final int type, boolean isSigned) {
        if (getPageFragment() == null) {
            return;
        }

        if (getPageFragment().isPageEditable() && isSigned) {
            getPageFragment().onPageCallback(new Callback<Void>() {
                @Override
                public void onError3(int errorCode, String errorMessage) {
                    Log.e(TAG, "errorCode={},message={}", errorCode, errorMessage);
                }

                @Override
                public void onSuccess(Void aVoid) {
                    buildActionButtons(signature, type);
                }
            });
        } else {
            if (type == 0) {
                mainHandler.postDelayed(() -> onFileActionClick(signature, type), 50);
            } else {
                buildActionButtons(signature, type);
            }
        }
    }

    @Override
    public void onSaveClicked() {
        actionPanel.refresh();
    }

    @Override
    public void onFileUpdated(Document2 file) {
        PageFragment pf = getPageFragment();
        if (pf != null) {
            pf.setFileEntity(file);
        }

        if (presenter != null) {
            presenter.onBinderRemoved(file);
        }
    }

    public void showSignatureFile(SignatureFile signatureFile) {
        applySignatureFile(signatureFile);
        presenter.onSignatureCreated(signatureFile);
    }

    @Override
    public void showErrorCode(int errorCode, String message) {
        // With no presenter the error is dropped silently. The generic toast shows only when
        // onError reports it unhandled.
        if (presenter == null) return;

        boolean isErrorHandled = presenter.onError(errorCode, message);
        if (!isErrorHandled) {
            UiUtils.showLongToast(ApplicationDelegate.getContext(), StringRes.error_default);
        }
    }

    /**
     * The prompt shows in transaction views, or when the updated entity is the same signature file
     * object in use (compared by reference). Confirming posts 222 and closes.
     */
    @Override
    public void showFileUpdated(EntityBase file) {
        SignatureFile signatureFile = presenter.getSignatureFile();
        if (isSigned || (signatureFile != null && signatureFile == file)) {
            new AlertDialogBuilder(requireContext())
                    .setTitle(StringRes.file_updated_title)
                    .setMessage(StringRes.file_updated_message)
                    .setCancelable(false)
                    .setPositiveButton(StringRes.dialog_confirm, (dialog, which) -> onExitConfirmed(dialog, which))
                    .show();
        }
    }

    /**
     * While the clip panel is open, the drawing is reset and no comment starts. Otherwise the
     * binder, page and position go into a bundle that becomes the input's tag, and the keyboard
     * opens.
     */
    @Override
    public void showCommentInput(float x, float y) {
        if (actionPanel != null && actionPanel.isClipPanelShown()) {
            if (getPageFragment().getPageView() instanceof ImagePageView) {
                ((ImagePageView) getPageFragment().getPageView()).resetDrawing();
            }
            return;
        }

        Bundle args = new Bundle();
        if (binder != null) {
            args.putString("binderId", binder.getObjectId());
            args.putString("pageId", getCurrentPage().getId());
            args.putFloat("x", x);
            args.putFloat("y", y);
        }

        if (mentionInput != null && dragSourceView != null) {
            dragSourceView.setVisibility(View.VISIBLE);
            mentionInput.requestFocus();
            mentionInput.setTag(args);
            UiUtils.showKeyboard(getActivity(), mentionInput);
        }
    }

    /**
     * Saves the signature file. On success it sets step 2, shows the presenter's progress,
     * refreshes the bar, and opens the sign screen through showSignatureFile.
     */
    public void startMySign(final SignatureFile file) {
        applyTopMargin();
        showLoading();
        configureSignatureStyle();
        if (presenter != null) {
            presenter.onSignatureSaved(file, palette, altPalette);
            presenter.saveSignature(file, new Callback<Void>() {
                @Override
                public void onError3(int errorCode, String errorMessage) {
                    Log.e(TAG, "startMySign: errorCode={}, message={}", errorCode, errorMessage);
                }

                @Override
                public void onSuccess(Void aVoid) {
                    Log.i(TAG, "startMySign: success");
                    // The step is stored before the activity check, so it is set even when the
                    // fragment is gone.
                    AppContext.getInstance().setStep(2);
                    if (getActivity() == null) return;

                    if (presenter != null) {
                        presenter.showProgress();
                    }
                    refreshPageProgress();
                    applySignatureFile(file);
                    showSignatureFile(file);
                }
            });
        }
    }

    @Override
    public void showBinder(Document2 binder) {
        super.onViewReady();
    }

    @Override
    public void onPanelClosed(View panel) {
        if (getPageFragment() != null) {
            getPageFragment().onDrawingStop();
        }
    }

    @Override
    public void onEnterPassword(Document2 file) {
        if (file == null) {
            Log.w(TAG, "onEnterP: no file object!");
            return;
        }

        Log.i(TAG, "onEnterP: file={}", file);
        showPasswordDialog(file, ApplicationDelegate.getStringById(StringRes.password_dialog_title),
                ApplicationDelegate.getStringById(StringRes.password_dialog_message));
    }

    @Override
    public void setPanelEnabled(View panel, boolean isEnabled) {
        if (isEnabled) {
            actionPanel.selectToolById(panel.getId());
        } else {
            PageFragment fragment = getPageFragment();
            if (fragment != null && fragment.getAnnotationTool() == ElementType2.LaserPointer) {
                fragment.clearAnnotationTool(false);
            }
        }
    }

    @Override
    public void onPositionSelected(Position position) {
        if (presenter != null) {
            presenter.openFile(position, null, false);
        }
    }

    @Override
    public void onStateChanged(int state) {
        super.onStateChanged(state);
        // dragging is cleared for every state, so buildActionButtons works again.
        dragging = false;
        // 0 re-enables every field button but the attachment one; other states re-enable a single button
        switch (state) {
            case 0:
                if (textDragView != null) textDragView.setEnabled(true);
                if (signatureDragView != null) signatureDragView.setEnabled(true);
                if (initialsDragView != null) initialsDragView.setEnabled(true);
                if (dateDragView != null) dateDragView.setEnabled(true);
                if (checkboxDragView != null) checkboxDragView.setEnabled(true);
                if (fullNameDragView != null) fullNameDragView.setEnabled(true);
                break;
            case 60:
                if (signatureDragView != null) signatureDragView.setEnabled(true);
                break;
            case 70:
                if (initialsDragView != null) initialsDragView.setEnabled(true);
                break;
            case 80:
                if (dateDragView != null) dateDragView.setEnabled(true);
                break;
            case 90:
                if (textDragView != null) textDragView.setEnabled(true);
                break;
            case 100:
                if (checkboxDragView != null) checkboxDragView.setEnabled(true);
                break;
            case 110:
                if (fullNameDragView != null) fullNameDragView.setEnabled(true);
                break;
            case 120:
                if (attachmentDragView != null) attachmentDragView.setEnabled(true);
                break;
            default:
                break;
        }
    }

    /**
     * Sets step 3, plus mandatory signing when status2 is 40; anonymous boards switch to private
     * mode. The palettes go to the presenter, and the file is applied and titled. The panel is
     * activated with the file set, unless the board is anonymous and not a mock. The button state
     * follows 100 ms later, and the progress layout is hidden.
     */
    public void startSignFlow(SignatureFile file) {
        AppContext.getInstance().setStep(3);
        if (file != null && file.getStatus2() == 40) {
            AppContext.getInstance().setMandatory(true);
        }
        applyTopMargin();
        BinderEntity currentBinder = binder;
        if (currentBinder != null && currentBinder.isAnonymousBoard()) {
            AppContext.getInstance().setPrivateMode(true);
        }
        configureSignatureStyle();
        if (presenter != null) {
            presenter.onSignatureSaved(file, palette, altPalette);
        }
        if (file != null) {
            applySignatureFile(file);
            updateTitle(file.getDisplayName());
        }
        updatePageIndicator();
        BinderEntity boardBinder = binder;
        if (boardBinder == null || !boardBinder.isAnonymousBoard() || isWorkflowMock()) {
            setActionPanelActive(true);
            presenter.setSignatureFile(file);
        } else {
            actionPanel.hideToolbarIfVisible();
        }

        mainHandler.postDelayed(() -> onSignatureSelected(file), 100);
        if (contentLayout != null) {
            contentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Runs only when isExpanded. The file preview opens after saving an editable page, whether
     * that save succeeds or fails.
     */
    @Override
    public void enableUndo() {
        if (!isExpanded()) {
            Log.w(TAG, "onPageGroupOpen: pagination disabled");
            return;
        }

        if (getPageFragment().isPageEditable()) {
            getPageFragment().onPageCallback(new Callback<Void>() {
                @Override
                public void onError3(int errorCode, String errorMessage) {
                    openBinderStack();
                }

                @Override
                public void onSuccess(Void aVoid) {
                    openBinderStack();
                }
            });
        } else {
            openBinderStack();
        }
    }

    /**
     * Rebuilds the seven field buttons for a signee. Nothing changes while a drag is running,
     * because the buttons being dragged would otherwise be replaced. Colours come from the
     * palettes by index modulo length, so with four text colours, index 5 uses colour 1.
     */
    protected void buildActionButtons(Signature signature, int index) {
        if (dragging) return;
        bottomPanel.removeAllViews();
        if (palette == null) {
            palette = ApplicationDelegate.getContext().getResources().getStringArray(AttrIds.signee_text_colors);
        }
        if (altPalette == null) {
            altPalette = ApplicationDelegate.getContext().getResources().getStringArray(AttrIds.signee_background_colors);
        }
        int textColor = Color.parseColor(palette[index % palette.length]);
        int backgroundColor = Color.parseColor(altPalette[index % altPalette.length]);
        // One LayoutParams object is shared by all seven buttons, so the right margin set before
        // the checkbox applies to every button that holds it.
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = ApplicationDelegate.getDimensionPixelSize2(DimenRes.field_margin);

        signatureDragView = new SignFieldView(ApplicationDelegate.getContext());
        signatureDragView.setLayoutParams(lp);
        signatureDragView.bind(ApplicationDelegate.getStringById(StringRes.field_signature), ResourceIdsMain.ic_field_signature, textColor, backgroundColor, true);
        signatureDragView.setOnLongClickListener(v -> startSignDrag(v));
        bottomPanel.addView(signatureDragView);

        initialsDragView = new SignFieldView(ApplicationDelegate.getContext());
        initialsDragView.setLayoutParams(lp);
        initialsDragView.bind(ApplicationDelegate.getStringById(StringRes.field_initials), ResourceIdsMain.ic_field_initials, textColor, backgroundColor, true);
        initialsDragView.setOnLongClickListener(v -> startInitialsDrag(v));
        bottomPanel.addView(initialsDragView);

        dateDragView = new SignFieldView(ApplicationDelegate.getContext());
        dateDragView.setLayoutParams(lp);
        dateDragView.bind(ApplicationDelegate.getStringById(StringRes.field_date), ResourceIdsMain.ic_field_date, textColor, backgroundColor, true);
        dateDragView.setOnLongClickListener(v -> startDateDrag(v));
        bottomPanel.addView(dateDragView);

        textDragView = new SignFieldView(ApplicationDelegate.getContext());
        textDragView.setLayoutParams(lp);
        textDragView.bind(ApplicationDelegate.getStringById(StringRes.field_text), ResourceIdsMain.ic_field_text, textColor, backgroundColor, true);
        textDragView.setOnLongClickListener(v -> startTextDrag(v));
        bottomPanel.addView(textDragView);

        checkboxDragView = new SignFieldView(ApplicationDelegate.getContext());
        lp.rightMargin = ApplicationDelegate.getDimensionPixelSize2(DimenRes.field_margin);
        checkboxDragView.setLayoutParams(lp);
        checkboxDragView.bind(ApplicationDelegate.getStringById(StringRes.field_checkbox), ResourceIdsMain.ic_field_checkbox, textColor, backgroundColor, true);
        checkboxDragView.setOnLongClickListener(v -> startCheckboxDrag(v));
        bottomPanel.addView(checkboxDragView);

        fullNameDragView = new SignFieldView(ApplicationDelegate.getContext());
        lp.rightMargin = ApplicationDelegate.getDimensionPixelSize2(DimenRes.field_margin);
        fullNameDragView.setLayoutParams(lp);
        fullNameDragView.bind(ApplicationDelegate.getStringById(StringRes.field_full_name), ResourceIdsMain.ic_field_full_name, textColor, backgroundColor, true);
        fullNameDragView.setOnLongClickListener(v -> startFullNameDrag(v));
        bottomPanel.addView(fullNameDragView);

        attachmentDragView = new SignFieldView(ApplicationDelegate.getContext());
        lp.rightMargin = ApplicationDelegate.getDimensionPixelSize2(DimenRes.field_margin);
        attachmentDragView.setLayoutParams(lp);
        attachmentDragView.bind(ApplicationDelegate.getStringById(StringRes.field_attachment), ResourceIdsMain.ic_field_attachment, textColor, backgroundColor, true);
        attachmentDragView.setOnLongClickListener(v -> startStampDrag(v));
        bottomPanel.addView(attachmentDragView);
        bottomPanel.setVisibility(View.VISIBLE);
        // The theme is applied last; it can load the palettes and sets the current signature in
        // AppContext.
        applyColorTheme(signature, index);
    }

    /**
     * Acts only while the input is shown. It enables annotation again, clears the text, hides the
     * keyboard and the container, and resets an image page's drawing.
     */
    public void hideMentionInput() {
        if (dragSourceView != null && dragSourceView.getVisibility() == View.VISIBLE) {
            actionPanel.setAnnotationEnabled(true);
            mentionInput.setText("");
            AndroidUtils.hideSoftKeyboard2(getActivity(), mentionInput);
            dragSourceView.setVisibility(View.GONE);
            if (getPageFragment().getPageView() instanceof ImagePageView) {
                ((ImagePageView) getPageFragment().getPageView()).resetDrawing();
            }
        }
    }

    public boolean isOverlayVisible() {
        if (bottomBar == null) {
            return false;
        }
        return bottomBar.getVisibility() == View.VISIBLE;
    }

    /**
     * Moves one page back after notifying the current page; on the first page it only logs.
     */
    @Override
    public void disableUndo() {
        if (pager.getCurrentItem() > 0) {
            getPageFragment().onPageSelected();
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        } else {
            Log.w(TAG, "onPrevPage: No prev page available");
        }
    }

    @Override
    public void showSignatureSaving(final SignatureFile file) {
        new AlertDialogBuilder(requireActivity())
                .setCancelable(false)
                .setTitle(StringRes.signature_saving_title)
                .setMessage(StringRes.signature_saving_message)
                .setPositiveButton(StringRes.signature_saving_confirm, (dialog, which) -> onConfirmClose(dialog, which))
                .show();
    }

    @Override
    public void showWarning(final int errorCode, final String message) {
        UiUtils.showShortToast(ApplicationDelegate.getContext(), StringRes.warning_message);
    }

    /**
     * The info item (115) is added unconditionally; rotate (116) only when adding files is
     * allowed.
     */
    @Override
    public void hidePanel(View panel) {
        final PopupMenu popupMenu = new PopupMenu(getContext(), panel);
        popupMenu.getMenu().add(Menu.NONE, 115, Menu.NONE, getString(StringRes.page_info));
        if (CoreManager.getInstance().getBinderManager().isAddFileAllowed()) {
            popupMenu.getMenu().add(Menu.NONE, 116, Menu.NONE, getString(StringRes.page_rotate));
        }
        popupMenu.setOnMenuItemClickListener(item -> onMenuItemToggle(item));
        popupMenu.show();
    }

    @Override
    public void showEmptyState() {
        actionPanel.setAnnotationEnabled(true);
        if (bottomBar != null) {
            bottomBar.setVisibility(View.GONE);
            AndroidUtils.hideSoftKeyboard2(getActivity(), bottomBar);
        }
    }

    @Override
    public void showContent() {
        if (bottomBar != null) {
            bottomBar.setVisibility(View.VISIBLE);
        }
    }

    /** The drawing toolbar reports whether the page's own controls may show again. */
    @Override
    public void onVisibilityChanged(boolean visible) {
        if (actionPanel != null) {
            actionPanel.setPaginationVisible(visible);
        }
    }

    public void setLastPageId(long lastActionTime) {
        this.lastActionTime = lastActionTime;
    }

    /**
     * Adds a watermark to each frame. It returns null when the watermark flag disables it or the
     * setting hides it. Otherwise it decodes either the default watermark or the configured image,
     * sampled for 320 by 520, overlays it and recycles it. An out-of-memory error is logged, and
     * the result stays null.
     */
    @Override
    public Bitmap processFrame(Bitmap frame) {
        if (FlagManager.getInstance().isEnabled(ChatFeature.disable_watermark)) return null;
        Bitmap bmp = null;
        Bitmap wm = null;
        try {
            if (!AppSettings.getInstance().isNoteWatermarkShown()) {
                return null;
            }
            if (!AppSettings.getInstance().hasNoteWatermarkImage()) {
                wm = BitmapUtils.decodeSampledResource(getResources(), ResourceIdsMain.watermark_default, 320, 520);
            } else {
                String path = AppSettings.getInstance().getEndpoint();
                if (!TextUtils.isEmpty(path)) {
                    wm = BitmapUtils.decodeSampledFile(path, 320, 520);
                }
            }
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "onCreateVideoWatermark()", e);
        }

        try {
            bmp = BitmapUtils.overlayBitmap(frame, wm);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "onCreateVideoWatermark()", e);
        }
        ImageRecycler.recycleBitmap(wm);
        return bmp;
    }

    @Override
    protected int getLayoutResId() {
        return LayoutRes.fragment_page_view;
    }


    /**
     * Display page moved message.
     */
    @Override
    public void showPageMoved(Page page) {

        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setTitle(ApplicationDelegate.getStringById(StringRes.page_moved_title));
        builder.setPositiveButton(ApplicationDelegate.getStringById(android.R.string.ok), this);
        builder.setMessage(ApplicationDelegate.getStringById(StringRes.page_moved_message));
        Bundle args = new Bundle();
        EntityVO entityVO = new BinderPageVO();
        entityVO.setItemId(page.getId());
        entityVO.setObjectId(page.getObjectId());
        args.putParcelable("entity", Parcels.wrap(entityVO));

        // Shown under rotate_page_dlg; confirming calls presenter.onPageMoved with the page ids.
        builder.setArguments(args);
        super.showDialog(builder.build(), "rotate_page_dlg");
    }

    /**
     * A null preload becomes an empty bundle, and halfFlow selects the half-flow navigation.
     */
    @Override
    public void showPage(BoardItem item, Bundle preload, boolean halfFlow) {
        if (preload == null) {
            preload = new Bundle();
        }

        if (halfFlow) {
            // show the page in half-flow mode
            Navigator.navigateToHalfFlow(getActivity(), item, preload);
        } else {
            Navigator.navigateToFlowWhenReady(getActivity(), item, preload);
        }
    }

    /**
     * Applies only when workflow e-sign signees are in the arguments. The first signee with a
     * non-empty object id supplies the object id of a signature file built from the not-started
     * step's item id. That file's fetched signees then replace the list, which is written back
     * into the arguments.
     */
    @Override
    public void showSigningDone() {
        List<BinderSigneeVO> fakeSigneeVOs = (List<BinderSigneeVO>) Parcels.unwrap(
                this.getArguments().getParcelable("workflow_esign_real_signees"));

        if (fakeSigneeVOs == null || fakeSigneeVOs.isEmpty()) {
            // not from esignature workflow, return directly.
            return;
        }

        List<EntityBase> realSignees = new ArrayList<>(fakeSigneeVOs.size());
        String signeeId = "";
        for (BinderSigneeVO signee : fakeSigneeVOs) {
            EntityBase realSignee = signee.toBinderSignee();
            realSignees.add(realSignee);
            if (TextUtils.isEmpty(signeeId)) {
                signeeId = realSignee.getObjectId();
            }
        }

        String itemId = this.getArguments().getString("workflow_not_started_step_item_id");

        SignatureFile signFile = new SignatureFile();
        signFile.setId(itemId);
        signFile.setObjectId(signeeId);
        // The unwrapped list is cleared and refilled in place before it is wrapped again.
        fakeSigneeVOs.clear();
        List<Signature> signees = signFile.fetchSignees();
        for (Signature signature : signees) {
            BinderSigneeVO signeeVO = new BinderSigneeVO();
            signeeVO.copyFrom(signature);
            fakeSigneeVOs.add(signeeVO);
        }
        getArguments().putParcelable("workflow_esign_real_signees", Parcels.wrap(fakeSigneeVOs));
    }

    @Override
    public void showNoPermission() {
        Navigator.navigateToSignFileWithFeed(getContext(), binder, presenter.getSignatureFile(), false, lastActionTime);
        mainHandler.post(() -> attachAdapter());
    }

    public void notifyEntityChanged(Page entity) {
        if (presenter != null && entity != null) {
            presenter.onPageDeleted(entity);
        }
    }

    /**
     * True while the controller is recording; checkButtons then makes non-editable pages view
     * only.
     */
    protected boolean isAnnotationActive() {
        return pageEventHandler != null && pageEventHandler.isRecording();
    }

    /**
     * Posted to the main handler, so the password prompt opens after the failed check returns.
     */
    @Override
    public void showBinderDetails(final Document2 file) {
        mainHandler.post(() -> {
            showInvalidPassword(file);
        });
    }

    @Override
    public void animatePanelOut(View view) {
        EntityBase entity = getCurrentEntity();
        if (presenter == null || entity == null) return;

        presenter.openFile(entity, getArguments(), true);
    }

    /**
     * Replaces the pager's pages and jumps to the first one.
     */
    @Override
    public void showFiles(List<EntityBase> files) {
        pager.refreshPresenter();
        pagerAdapter.setPages(files);
        pager.setCurrentItem(0);
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the file picker with the given bundle as its arguments.
     */
    @Override
    public void restoreState(Bundle savedInstanceState) {
        UiUtils.startStackActivityWithArg(getActivity(), Navigator.getActivityClass(8),
                FilePickerFragment.class.getName(), savedInstanceState, FilePickerFragment.class.getSimpleName());
    }

    /**
     * Size in MB shown in the recording size messages.
     */
    private static final long CAMERA_MAX_SIZE = 500L;

    // keys
    private static final String KEY_ENTITY = "entity";
    private View dimView;
    /**
     * file saved callback
     */
    @Override
    public void onFileSaved(String path, long startTime) {
        // Orientation is unlocked first, whatever the path.
        AndroidUtils.lockOrientation(false, getActivity());

        // An empty path skips the clip screen but still hides the progress.
        if (!TextUtils.isEmpty(path)) {
            long duration = 0L;
            int videoWidth = 0;
            int videoHeight = 0;
            /* calculate duration */
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                try (FileInputStream inputStream = new FileInputStream(path)) {
                    retriever.setDataSource(inputStream.getFD());
                }

                String dur = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);


                // A missing key makes its parse throw. With the duration parsed but no width, the
                // duration keeps its value and the width and height stay 0.
                try {
                    duration = Long.parseLong(dur);
                    videoWidth = Integer.parseInt(width);
                    videoHeight = Integer.parseInt(height);
                } catch (NumberFormatException exception) {
                    exception.printStackTrace();
                }

            } catch (Throwable t) {
                // A file that cannot be read shows record_failed and returns, which skips
                // hideProgress and the binder-clip finish below.
                Log.e(TAG, "onRecordStopped() - ", t);

                UiUtils.showLongToast(ApplicationDelegate.getContext(), StringRes.record_failed);

                return;
            } finally {
                try {
                    // close() exists from API 29; earlier releases use release().
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        retriever.close();
                    } else {
                        retriever.release();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Bundle args = new Bundle();

            args.putLong("startTime", startTime);
            args.putLong("duration", duration);
            String timeString = ApplicationDelegate.getStringWithArgs(StringRes.clip_name_format,
                    CountFormatter.formatDateToString(System.currentTimeMillis(), "MM-dd-yyyy"));
            args.putString("recordName", timeString + ".mp4");
            args.putString("path", path);
            args.putInt("video_width", videoWidth);
            args.putInt("video_height", videoHeight);

            EntityVO entityVO = new EntityVO();
            entityVO.setObjectId(binder.getId());
            args.putParcelable(KEY_ENTITY, Parcels.wrap(entityVO));

            // Falls back to the application context when the activity is gone.
            Context context = getActivity();
            if (context == null) {
                context = ApplicationDelegate.getContext();
                Log.d(TAG, "onRecordStopped activity is destroyed!");
            }

            if (currentEntity != null) {
                if (currentEntity instanceof Page) {
                    BinderPageVO binderPageVO = new BinderPageVO();
                    binderPageVO.copyFrom(((Page) currentEntity));
                    args.putParcelable("BinderPageVO", Parcels.wrap(binderPageVO));
                } else if (currentEntity instanceof Document2) {
                    BinderFileVO binderFileVO = new BinderFileVO();
                    binderFileVO.copyFrom((Document2) currentEntity);
                    args.putParcelable("BinderFileVO", Parcels.wrap(binderFileVO));
                }
            }

            // pageCount is 1 only after onFlagChanged stopped the recording at the size limit, so
            // the clip screen gets the size-limit message.
            if (pageCount == 1) {
                args.putString("message", ApplicationDelegate.getStringWithArgs(StringRes.clip_size_limit_message,
                        String.format("%dMB", CAMERA_MAX_SIZE)));
            }

            if (getFolder() != null)
                args.putParcelable("folder", getFolder());

            args.putBoolean("Show_Share", presenter != null && presenter.isReadOnly());

            UiUtils.startFragmentActivity(context,
                    Navigator.getActivityClass(8), ClipCreateFragment.class, args);

        }

        hideProgress();
        if (isBinderClip())
            getActivity().finish();
    }

    /**
     * The confirm button returns through this fragment's dialog callbacks under
     * open_webeditor_confirm.
     */
    @Override
    public void showFailure(int errorCode, String errorMessage) {
        AlertDialogFragment.Builder builder =
                new AlertDialogFragment.Builder(getActivity());
        final int positiveButtonId = StringRes.open_in_web_editor;
        String msg = getResources().getString(StringRes.open_in_web_editor_message);
        builder.setMessage(msg);
        builder.setPositiveButton(positiveButtonId, this);
        builder.create().show(getParentFragmentManager(), "open_webeditor_confirm");
    }

    public void exitPageView() {
        onPanelDetached(null);
        setToolbarVisible(false);
    }

    @Override
    public void onCameraModeChanged(boolean useFrontCamera) {
        if (AppContext.getInstance().getAppMode() == 1) {
            setCameraMode(true);
        } else if (binder.isContentLibrary()) {
            setCameraMode(true);
        }
    }

    /**
     * Resets the size-limit marker, refreshes the buttons for the selected entity, and stops any
     * recording.
     */
    @Override
    public void onPanelAttached(View panel) {

        // init button visibility
        pageCount = 0;
        checkButtons(getSelectedEntity());
        doRecord(false);
    }

    /**
     * Sign stage 1 from the sign item: an editable page is saved before the signature is created.
     * A failed save hides the progress and shows the toast.
     */
    public void checkAndSave() {
        if (!AndroidUtils.checkConnectionAndBizReady(getContext())) {
            return;
        }
        if (getPrimaryFragment().isPageEditable()) {
            showProgress();
            getPrimaryFragment().onPageCallback(new Callback<Void>() {
                @Override
                public void onError(int i, String s) {
                    hideProgress();
                    dismissDialog();
                }

                @Override
                public void onSuccess(Void aVoid) {
                    hideProgress();
                    createSignature();
                }
            });
        } else {
            createSignature();
        }
    }

    @Override
    public void onButtonClick(View view, int type) {
        stopFloatingCamera();
        startFullScreenCamera(type);
    }

    public void doneSelectedElement(final View view) {
        if (!AndroidUtils.checkConnectionAndBizReady(getContext())) {
            return;
        }
        if (getPrimaryFragment().isPageEditable()) {
            showProgress();
            getPrimaryFragment().onPageCallback(new Callback<Void>() {
                @Override
                public void onError(int i, String s) {
                    Log.e(TAG, "doneSelectedElement - onError() called with: errorCode = {}, message = {}", i, s);
                    hideProgress();
                    dismissDialog();
                }

                @Override
                public void onSuccess(Void aVoid) {
                    hideProgress();
                    onSignConfirmAction(view, false, false, null);
                }
            });
        } else {
            onSignConfirmAction(view, false, false, null);
        }
    }

    @Override
    public void showSelection(List<String> allSelectedUserIds, List<BoardUser> selectedUsers) {
        if (pageSelection == null)
            pageSelection = new PingUserAlertsManager(getActivity(), dimView);
        if(binder != null) {
            pageSelection.checkIfNeedShowAlert(binder.getUserBoard(), allSelectedUserIds, selectedUsers, user -> {
                checkUploadLimit(selectedUsers, user);
            }, false);
        }
    }

    /**
     * Home press in sign stage 3. A workflow with a pending self-sign request shows the popup
     * whose buttons return to onClick. Otherwise the page view closes, the page mode resets and
     * the toolbar hides.
     */
    public void showPopupWindow() {
        boolean showCallback = binder.isWorkflow() && hasSelfSignRequest();
        if (!showCallback) {
            onPanelDetached(null);
            PageFragment pageFragment = getPrimaryFragment();
            if (pageFragment != null) {
                pageFragment.setModeDefault();
            }
            setToolbarVisible(false);
        } else {
            popupWindow = AndroidUtils.showPopupMenu(getActivity(), this);
            if (null != popupWindow) {
                popupWindow.showAtLocation((View) rootView.findViewById(ViewIds.popup_anchor),
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        }
    }

    /**
     * Common exit: clears the AppContext drawing state and finishes the host activity; getActivity
     * must be non-null.
     */
    @Override
    public void onPanelDetached(View panel) {
        resetDrawingSettings();
        getActivity().finish();
    }

    @Override
    public void bindPanel(View panel) {
        startScreenRecording();
    }

    /**
     * Hides the signee container and tools, then leaves. ACD binders post 217 and close, workflows
     * broadcast ACTION_SIGN_FILE_UPDATED and close, and other binders navigate to the sign file
     * and re-set the adapter.
     */
    @Override
    public void showSignatureResult(SignatureFile sign, boolean shouldNotify) {
        if (pageContainer != null)
            pageContainer.setVisibility(View.GONE);
        hidePanels();

        PageFragment fragment = getPrimaryFragment();
        if (fragment == null) {
            Log.w(TAG, "navigateToViewSignFileAfterAssignField: cannot get primary fragment!");
        } else {
            fragment.clearAnnotationTool(false);
        }

        if (binder.isAcd()) {
            org.greenrobot.eventbus.EventBus.getDefault().post(new ActionResult(217));
            onPanelDetached(null);
        } else if (binder.isWorkflow()) {
            Intent intent = new Intent(BroadcastActions.ACTION_SIGN_FILE_UPDATED);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            onPanelDetached(null);
        } else {
            Navigator.navigateToSignFile(getContext(), binder, sign, false);
            mainHandler.post(this::reattachAdapter);
        }
    }


    /**
     * Stops recording like doRecord(false), except that the controller is closed rather than
     * stopped.
     */
    @Override
    public void expandToolbar() {
        if (actionPanel != null) {
            actionPanel.hidePanel();
        }

        if (presenter != null) {
            presenter.setLoading(false);
        }

        if (actionActive) {
            stopFloatingCamera();
            stopFullscreenCamera(false);
        }
        if (pageEventHandler != null) {
            pageEventHandler.close();
        }
    }

    @Override
    public void setRefreshing(boolean value) {
        int message = value ? StringRes.refresh_enabled : StringRes.refresh_disabled;
        SnackbarUtils.showSnackbarFromResId(dimView, message, 0);
    }

    @Override
    public void showNoBinder() {
        checkButtons(getSelectedEntity());
        updatePageState();
    }

    @Override
    public void showInvalidRequestDialog() {
        Log.d(TAG, "showInvalidRequestDialog: ");
        AndroidUtils.showSimpleDialog(requireContext());
    }

    @Override
    public void onToolSelected(MeetCameraHost.CameraEvent cameraEvent) {
        Log.i(TAG, "onStartFullScreenCamera: cameraId={}", cameraEvent);
        cameraId = cameraEvent.getCameraId();
        cameraStarted = true;
        requestStoragePermission();
    }

    @Override
    public int getBrandingColor() {
        return ThemeColors.getColor(requireContext(), ColorIds.branding_color, 0);
    }

    @Override
    public String getFullName() {
        return presenter.getOwnerName();
    }

    @Override
    public String getInitialsPath() {
        return presenter.getCurrentName();
    }

    /**
     * Returns 0 when the progress layout is hidden.
     */
    @Override
    public float getSignBarHeight() {
        if (contentLayout != null) {
            if (contentLayout.getVisibility() == View.VISIBLE) {
                return contentLayout.getHeight();
            }
        }

        return 0;
    }

    @Override
    public String getSignaturePath() {
        return presenter.getMySignaturePath();
    }

    @Override
    public float getToolBarHeight() {
        if (actionPanel.getToolbar() != null) {
            if (actionPanel.getToolbar().getVisibility() == View.VISIBLE) {
                return actionPanel.getToolbar().getHeight();
            }
        }

        return 0;
    }

    /**
     * Moves to the signature element after the one selected on the primary page; nothing happens
     * when the presenter finds none.
     */
    public void applyCurrentField() {
        PageFragment fragment = getPrimaryFragment();
        if (fragment != null) {
            String uuid = fragment.getCurrentElementId();
            SignatureElement elementUuid = presenter.findNextSignatureElement(uuid);
            if (elementUuid == null)
                return;

            switchToObject(elementUuid);
        }
    }

    /**
     * The exit dialog is built once and reused, and shown only when it is not already showing.
     */
    @Override
    public void showMenu() {
        if (confirmDialog == null) {
            AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());
            String message = getString(binder.isWorkspace()
                    ? StringRes.exit_confirm_message_workspace : StringRes.exit_confirm_message);
            builder.setTitle(getString(StringRes.exit_confirm_title_format, getString(StringRes.exit_confirm_subject)))
                    .setDismissible(false)
                    .setMessageText(message)
                    .setNegativeButton(StringRes.exit, (dialog, which) -> finishOnConfirm(dialog, which));
            confirmDialog = builder.create();
        }

        if (!confirmDialog.isShowing()) {
            confirmDialog.show();
        }
    }

    @Override
    public void onFlagChanged(int type) {
        PageDetailActionPanel panel = actionPanel;
        if (panel != null && panel.isFullscreenCameraOpen()) {
            // The value from getTimestamp is compared against byte counts, and only while the
            // fullscreen camera is open.
            long size = pageEventHandler.getTimestamp();
            // warn once the recording reaches 450 MB
            if (size >= 471859200L) {
                // Rounds to the nearest MB by counting half megabytes. 472,383,488 bytes is 901
                // halves, which gives 450 + 1 = 451 MB, while exactly 450 MB is 900 halves and
                // gives 450.
                int halfMegabytes = (int) (size / 524288L);
                int megabytes = halfMegabytes / 2 + halfMegabytes % 2;
                actionPanel.showToast(ApplicationDelegate.getStringWithArgs(StringRes.recording_size_warning,
                        String.format("%dMB", megabytes),
                        String.format("%dMB", CAMERA_MAX_SIZE)));
                Log.d(TAG, "current size = " + size);
            }

            // stop the recording at 495 MB
            if (size >= 519045120L) {
                // Switches the camera, refreshes the buttons and sets pageCount to 1 so
                // onFileSaved adds the size-limit message, then stops.
                resetTools();
                checkButtons(getSelectedEntity());
                pageCount = 1;
                doRecord(false);
            }
        }
    }

    /**
     * Flattens the pages of each file, in order, into the pager.
     */
    @Override
    public void showBinders(List<Document2> files) {
        Log.d(TAG, "showFile, count={}", files.size());
        List<EntityBase> pages = new ArrayList<>();
        for (Document2 file : files) {
            pages.addAll(file.getPages());
        }
        pager.refreshPresenter();
        pagerAdapter.setPages(pages);

        pager.setCurrentItem(0);
        pagerAdapter.notifyDataSetChanged();

        if (this.isBinderClip()) {
            actionPanel.onClipFileOpened();
        }
    }

    /**
     * Ignored while the activity is missing or finishing.
     */
    @Override
    public void showPageCount(int count) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (actionPanel != null) {
            actionPanel.setCommentsCount(count);
        }
    }

    @Override
    public void collapseToolbar() {
        if (!AndroidUtils.checkConnectionAndBizReady(getContext())) {
            return;
        }

        SignHelper.startSigning(binder, presenter.getSignatureFile(), lastActionTime, getActivity(), true);
    }

    @Override
    public boolean isExpanded() {
        EntityBase entity = getSelectedEntity();
        // True only for a Page whose page type is not 1; files and other entities are never
        // expanded.
        return entity instanceof Page && ((Page) entity).getPageType() != 1;
    }

    /**
     * Posts ActionResult 233 and closes.
     */
    @Override
    public void showPermissionDenied() {
        org.greenrobot.eventbus.EventBus.getDefault().post(new ActionResult(233));
        onPanelDetached(null);
    }

    /**
     * Home press in sign stage 2. A workflow shows the popup; other binders ask to clear the page,
     * and confirming runs onDiscardConfirmed.
     */
    public void showPopupOrConfirm() {
        if (binder.isWorkflow()) {
            popupWindow = AndroidUtils.showPopupMenu(getActivity(), this);
            if (null != popupWindow) {
                popupWindow.showAtLocation((View) rootView.findViewById(ViewIds.popup_anchor),
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        } else {
            new AlertDialogBuilder(requireActivity())
                    .setTitleRes(StringRes.clear_page_title)
                    .setMessageRes(StringRes.clear_page_message)
                    .setDismissible(false)
                    .setNegativeButton(StringRes.cancel, null)
                    .setPositiveButton(StringRes.clear, this::onDiscardConfirmed)
                    .showDialog();
        }
    }

    /**
     * Opens the toolbar and refreshes the progress before saving the page's signature file. On
     * success the pager selects the page and the sign screen opens.
     */
    public void startMySign(Page page) {

        applyTopMargin();
        setToolbarVisible(true);
        refreshPageProgress();
        configureSignatureStyle();
        presenter.saveSignature(page.getSignatureFile(), new Callback<Void>() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "startMySign: errorCode={}, message={}", errorCode, errorMessage);
            }

            @Override
            public void onSuccess(Void data) {
                Log.i(TAG, "startMySign: success");
                if (getActivity() == null) {
                    return;
                }

                applySignatureFile(page.getSignatureFile());
                pager.selectPage(page);

                showSignatureFile(page.getSignatureFile());
            }
        });
    }

    @Override
    public void hideToolbar() {
        actionPanel.hideToolbarIfVisible();
    }

    @Override
    public void onPageTouchEvent(MotionEvent event) {
        super.onPageTouchEvent(event);
    }

    /**
     * Recomputes the action panel for an entity. Content libraries and workflow mocks only hide
     * controls, and archived boards disable the controls and return. A null entity disables the
     * primary and camera buttons.
     */
    protected void checkButtons(EntityBase selectedEntity) {
        if (actionPanel == null) {
            return;
        }
        if (binder.isContentLibrary()) {
            actionPanel.hideFlipper();
            actionPanel.setViewOnly(true);
            return;
        }

        if (isWorkflowMock()) {
            actionPanel.hideFlipper();
            return;
        }

        if (binder.getUserBoard().isArchived()) {
            actionPanel.setClipButtonVisible(false);
            actionPanel.setCameraButtonEnabled(false);
            actionPanel.setFrontCameraButtonEnabled(false);
            actionPanel.setPrimaryButtonsEnabled(false, false);
            actionPanel.updateRecordButton(false);
            return;
        } else if (binder.isAcd()) {
            actionPanel.setRecordButtonVisible(true);
        }
        SelectionState permissions = null;
        if (presenter != null) {
            permissions = presenter.getPermissions();
        }
        boolean canAnnotate = getPrimaryFragment() != null && getPrimaryFragment().isPageSelectable();

        if (selectedEntity == null) {
            actionPanel.setPrimaryButtonsEnabled(false, false);
            actionPanel.setCameraButtonEnabled(false);
            actionPanel.setFrontCameraButtonEnabled(false);
            return;
        }

        // The presenter is told about the current entity through onFileDeleted on each pass that
        // gets this far.
        if (presenter != null)
            presenter.onFileDeleted(getCurrentEntity());
        // For a signature file, app mode 3 disables the editing tools, leaves only the camera per
        // the flag, and returns; app mode 2 toggles the panel and continues. Outside signature
        // files, any app mode other than 3 updates the record button.
        if (selectedEntity instanceof SignatureFile || presenter.getSignatureFile() != null) {
            if (AppContext.getInstance().getAppMode() == 3) {
                actionPanel.setPrimaryButtonsEnabled(false, false);
                actionPanel.setCameraButtonEnabled(FlagManager.getInstance().isEnabled(ChatFeature.enable_camera_on_signature_file)
                        && isNotPrivateBinder());
                actionPanel.setFrontCameraButtonEnabled(false);
                actionPanel.updateRecordButton(false);
                actionPanel.setClipButtonVisible(false);
                actionPanel.toggleActionPanel();
                return;
            } else if (AppContext.getInstance().getAppMode() == 2) {
                actionPanel.toggleActionPanel();
                actionPanel.hideFlipper();
            }
        } else if (AppContext.getInstance().getAppMode() != 3) {
            actionPanel.updateRecordButton(canAnnotate && canRecord());
        }

        // A document that is still processing turns the camera button off.
        boolean isCameraEnable = true;
        if (selectedEntity instanceof Document2 && ((Document2) selectedEntity).isProcessing()) {
            isCameraEnable = false;
        }

        actionPanel.setCameraButtonEnabled(isCameraEnable && isNotPrivateBinder());

        boolean canSign = false;
        boolean clipImageExists = false;
        boolean canShowClip = false;
        // Page type 20 uses the camera rules and other types the signature rules. When permissions
        // are present, canSign also needs an editable page and a selection.
        if (selectedEntity instanceof Page) {
            Page page = (Page) selectedEntity;
            if (page.getPageType() == 20) {
                canSign = canStartCamera();
            } else {
                canSign = isSignatureAllowed();
            }

            if (permissions != null) {
                if (PageHelper.isEditable(page) && permissions.hasSelection() && canSign) {
                    canSign = true;
                } else {
                    canSign = false;
                }
            }

            clipImageExists = PageHelper.hasContent(page);

            canShowClip = PageHelper.isAnnotatable(page);
        }

        // A locked binder disables the first primary button; the second needs annotate permission
        // and page content.
        actionPanel.setPrimaryButtonsEnabled(canSign && !binderObject.isLocked(), canAnnotate && clipImageExists);
        actionPanel.setClipButtonVisible(canAnnotate && canShowClip);

        if (!actionPanel.isFullscreenCameraOpen()) {
            actionPanel.setFrontCameraButtonEnabled(isReadOnlyMode());
        }

        if (selectedEntity instanceof Page && !PageHelper.isEditable((Page) selectedEntity) &&
                isAnnotationActive()) {
            actionPanel.setViewOnly(true);
        }

        if (selectedEntity instanceof Page) {
            if (!presenter.isPageSelected((Page) selectedEntity)) {
                actionPanel.setFrontCameraButtonEnabled(false);
            }
        } else if (selectedEntity instanceof Document2) {
            if (!presenter.isPageSelected(((Document2) selectedEntity).getFirstPage())) {
                actionPanel.setFrontCameraButtonEnabled(false);
            }

            if (!FlagManager.getInstance().isEnabled(ChatFeature.enable_comment_on_non_preview_file)) {
                actionPanel.setCameraButtonEnabled(false);
                Log.w(TAG, "checkButtons: <enable_comment_on_non_preview_file> flag is disabled!");
            }
        }

        // Outside app modes 1, 2 and 4, view-only mode shows the bottom panel and editable mode
        // toggles the action panel.
        if (AppContext.getInstance().getAppMode() != 2 && AppContext.getInstance().getAppMode() != 4
                && AppContext.getInstance().getAppMode() != 1) {
            if (actionsDisabled)
                actionPanel.showBottomPanel();
            else
                actionPanel.toggleActionPanel();
        }
    }

    public boolean isNameTaken(String name) {
        return presenter.isNameTaken(name);
    }

    /**
     * The tip shows at most once, because the ever_show_position_tips preference is set after the
     * first toast. It is skipped without a presenter, while a signature file is set, or when
     * canStartSign is false.
     */
    public void showPositionTips() {
        boolean hasBeenShown = ConfigPrefs.getBoolean("ever_show_position_tips", false);
        if (hasBeenShown) {
            return;
        }
        if (null == presenter || null != presenter.getSignatureFile()) {
            return;
        }
        if (canStartSign()) {
            Toast.makeText(getContext(), StringRes.position_tips, Toast.LENGTH_LONG).show();
            ConfigPrefs.putBoolean("ever_show_position_tips", true);
        }
    }

    @Override
    public void setColor(int color) {
        getPrimaryFragment().setPageColor(color);
    }

    /**
     * Moves the pager to the position the adapter reports for the page; -1 leaves the pager where
     * it is.
     */
    @Override
    public void showPageRemoved(Page removedPage) {
        int currentPage = -1;
        if (pagerAdapter != null) {
            currentPage = pagerAdapter.getPagePosition(removedPage);
        }

        if (currentPage != -1 && pager != null) {
            pager.setCurrentItem(currentPage);
        }
    }

    @Override
    public void unbindPanel(View panel) {
        Bundle args = new Bundle();
        if (annotationConfig != null) {
            args.putInt("extra_annotation_config", annotationConfig.getAnnotationToolsConfig());
        }

        UiUtils.startStackActivity(getActivity(),
                Navigator.getActivityClass(8),
                AnnotationToolsFragment.class.getName(), args);
    }

    /**
     * Posts ActionResult 213 with the file and finishes.
     */
    @Override
    public void showBinderRemoved(Document2 file) {
        org.greenrobot.eventbus.EventBus.getDefault().post(new ActionResult(file, 213));
        getActivity().finish();
    }

    @Override
    public void onSignerNameChanged() {
        mainHandler.post(this::updateSignerName);
    }

    /**
     * The panel gets the back key first, and the base class only when the panel declines it.
     */
    @Override
    public void onBackKeyPressed() {
        if (!actionPanel.handleBackPressed()) {
            super.onBackKeyPressed();
        }
    }

    /**
     * Skipped once actionPanel has been set to null in onDestroy.
     */
    @Override
    public void onSignatureFileUpdated(SignatureFile file) {
        if (actionPanel != null) {
            updateTitle(file.getDisplayName());
            updateSignButtons(file);
            updatePageIndicator();
        }
    }
    /**
     * Request codes for onActivityResult; startFloatingCamera and startScreenRecording pass 109
     * and 129 as literals.
     */
    private static final int REQUEST_CODE_OVERLAY_PERMISSION = 109;
    private static final int REQUEST_CODE_CONTENT_PICKER = 102;
    private static final int REQUEST_CODE_SCREEN_CAPTURE = 129;
    /**
     * REQUEST_STAMP_SIGN below has the same value, 125, so the result of resetPosition is handled
     * by the decline case too.
     */
    private static final int REQUEST_CODE_DECLINE = 125;

    /**
     * Item ids for the more menu built in onOptionsItemSelected. onMoreActionItemClick dispatches
     * on the same values, so MENU_ID_FLAG, for example, is case 5 there.
     */
    private static final int MENU_ID_SHARE_BY_INTENT = -10;
    private static final int MENU_ID_FORWARD = 0;
    private static final int MENU_ID_DELETE = 1;
    private static final int MENU_ID_VIEW_DETAILS = 2;
    private static final int MENU_ID_UPLOAD = 4;
    private static final int MENU_ID_FLAG = 5;
    private static final int MENU_ID_SHARE_TO_BINDER = 10;
    private static final int MENU_ID_BROADCAST = 13;
    private static final int MENU_ID_EXPORT_PDF = 15;
    private static final int MENU_ID_WEBNOTE = 16;
    private static final int MENU_ID_SPEED_DIAL = 17;
    private static final int MENU_ID_PIN = 18;
    private static final int MENU_ID_VIEW_SIGN = 22;
    private static final int MENU_ID_HANDLE_ARROW = 21;
    private static final int MENU_ID_RENAME = 11;

    /**
     * From extra_is_from_transaction_overview. It removes some page menu items and adds pin
     * without speed dial.
     */
    private boolean isRecording = false;

    private ChatController chatController;
    private SvgElement2 pendingChoiceField;
    /**
     * Registered in onCreate and unregistered in onDestroy on the local broadcast manager; it
     * finishes the activity on action_kill_activity.
     */
    BroadcastReceiver killReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("action_kill_activity")) {
                getActivity().finish();
            }
        }
    };

    public String getPageTitle() {
        return BinderUtil.getBinderTitle(binderObject.getUserBoard());
    }

    /**
     * Remembers the field for onChoiceResult and opens the dropdown picker with the label, the
     * current choice and the choices.
     */
    @Override
    public void onChoiceFieldClicked(SvgElement2 field, String selectedChoice, String label, String choices) {
        pendingChoiceField = field;
        Intent intent = new Intent(requireActivity(), MXStackActivity.class);
        intent.putExtra("primary_fragment_clazz", PdfDropdownFragment.class.getName());
        Bundle bundle = new Bundle();
        bundle.putString("arg_key_label", label);
        bundle.putString("arg_key_current_selected_choice", selectedChoice);
        bundle.putString("arg_key_choices", choices);
        intent.putExtra("primary_fragment_args", bundle);
        choiceLauncher.launch(intent);
    }

    /**
     * In binder-clip mode the clip button is shown once the activity exists.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (actionActive) {
            if (isBinderClip()) {
                actionPanel.setClipButtonVisible(true);
            }
        }
    }

    /**
     * Handles the results of the overlay settings, web note editor, screen capture consent and
     * decline screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Overlay consent: when it is granted the floating camera is enabled and started,
            // otherwise it is disabled.
            case REQUEST_CODE_OVERLAY_PERMISSION:
                if (AndroidUtils.isAtLeastMarshmallow()) {
                    if (Settings.canDrawOverlays(getContext())) {
                        Log.i(TAG, "REQUEST_CODE_OVERLAY_PERMISSION is granted!");
                        actionPanel.setFloatingCameraEnabled(true);
                        startFloatingCamera(cameraId);
                    } else {
                        Log.w(TAG, "REQUEST_CODE_OVERLAY_PERMISSION, not granted!!");
                        actionPanel.setFloatingCameraEnabled(false);
                    }
                }
                break;

            // Result of the web note editor (102, from showPageRenamed). The page is rebuilt from
            // the returned VO and updated, and an OK result with the update action also stores the
            // returned file's cache path.
            case REQUEST_CODE_CONTENT_PICKER:
                if (presenter != null) {
                    Page page = null;
                    if (data != null) {
                        Object parcel = Parcels
                                .unwrap(data.getParcelableExtra("BinderPageVO"));
                        if (parcel instanceof BinderPageVO) {
                            page = new Page();
                            page.setId(((EntityVO) parcel).getItemId());
                            page.setObjectId(((EntityVO) parcel).getObjectId());
                        }
                        presenter.onPageUpdated(page, "", false, "");
                        if (resultCode == Activity.RESULT_OK
                                && "com.belrazo.action.UPDATE_WEB_NOTE".equals(data.getAction())) {
                            Uri uri = data.getData();
                            if (uri != null) {
                                presenter.onPageNamed(page, FileUris.getCachePath(getActivity(), uri));
                            }
                        }
                    }
                }
                break;
            // Screen capture consent: the projection is handed to RecordService and recording
            // starts. A declined request returns from the method.
            case REQUEST_CODE_SCREEN_CAPTURE:
                if (resultCode != Activity.RESULT_OK) {
                    Log.w(TAG, "REQUEST_CODE_SCREEN_CAPTURE: request declined");
                    return;
                }
                if (recordService != null) {
                    Context context = getContext();
                    recordService.setMediaProjection(context, resultCode, data);
                    doRecord(true);
                }
                break;
            // The decline reason from the decline screen goes to the presenter with the current
            // signature file.
            case REQUEST_CODE_DECLINE:
                if (resultCode == Activity.RESULT_OK) {
                    String declineReason = data.getStringExtra("KEY_DECLINE_REASON");
                    if (presenter != null) {
                        presenter.showSignature(presenter.getSignatureFile(), declineReason);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles the close, decline, cancel, progress and mandatory-read buttons after the base class
     * has seen the click.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == ViewIds.close_btn) {
            onPanelDetached(null);
            switchEditMode(false);
        } else if (id == ViewIds.decline_btn) {
            // Records the creator for showSignatureSaved and opens the decline screen for result
            // 125, with a copy of the arguments plus the file and the board.
            SignatureFile signature = presenter.getSignatureFile();
            signFileKey = ActorNames.getDisplayNameOfEntity(signature.getCreator());
            Bundle bundle = new Bundle(getArguments());

            bundle.putParcelable("KEY_SIGN_FILE", signature);
            BinderObjectVO binder = new BinderObjectVO();
            binder.copyFrom(binderObject);
            bundle.putParcelable("BinderObjectVO", Parcels.wrap(binder));
            UiUtils.startStackActivityForResultFragment(
                    getActivity(),
                    this,
                    REQUEST_CODE_DECLINE,
                    Navigator.getActivityClass(8),
                    SignatureDeclineFragment.class.getName(),
                    bundle);

            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        } else if (id == ViewIds.cancel_btn) {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        } else if (id == ViewIds.progress_button) {
            // The label set by refreshPageProgress decides: the done text completes the selected
            // element, and any other text moves to the next field.
            refreshPageProgress();
            if (getString(StringRes.done).equals(actionButton.getText())) {
                doneSelectedElement(actionButton);
            } else {
                applyCurrentField();
            }
        } else if (id == ViewIds.mandatory_read_btn) {
            // Posts ActionResult 209 with the attachment when one is set, then finishes in any
            // case.
            if (mandatoryReadAttachment != null) {
                org.greenrobot.eventbus.EventBus.getDefault().post(new ActionResult(mandatoryReadAttachment, 209));
            }
            getActivity().finish();
        }
    }

    /**
     * Sets up the state that outlives the view: the kill receiver, the presenter, the mention
     * adapter, the chat config, the palettes and the invite view model. A saved signStage is
     * restored into AppContext first, and a non-zero stage reruns refreshSignatureFile through a
     * post.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        actionActive = true;
        IntentFilter killFilter = new IntentFilter("action_kill_activity");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(killReceiver, killFilter);
        presenter = new PagerPresenterImpl();
        presenter.initialize(binderObject);

        pageActionHelper = new MentionSuggestionAdapter<>(getActivity(), new ArrayList<>());
        pageActionHelper.setBinder(binderObject);

        chatController = (ChatController) SharedCache.getInstance().get(binderObject.getUserBoard()
                .getBoardId(), "ChatController");

        if (chatController != null) {
            annotationConfig = chatController.getConfig();
        }
        palette = ApplicationDelegate.getAppContext().getResources().getStringArray(AttrIds.palette_colors);
        altPalette = ApplicationDelegate.getAppContext().getResources().getStringArray(AttrIds.alt_palette_colors);

        if (savedInstanceState != null && savedInstanceState.containsKey("signStage")) {
            AppContext.getInstance().setSignStage(savedInstanceState.getInt("signStage"));
        }
        // restore the signing flow that was in progress before recreation
        if (savedInstanceState != null && AppContext.getInstance().getSignStage() != 0) {
            // The container check skips the refresh when the view does not exist yet when the post
            // runs.
            mainHandler.post(() -> {
                if (pageContainer != null) {
                    refreshSignatureFile();
                }
            });
        }

        permissionHelper = new PermissionHelperImpl(requireContext());
        fileLimitChecker = new ViewModelProvider(this, SignViewModelFactory.getOrCreateInstance(ApplicationDelegate.getInstance().getApplication()))
                .get(BinderInviteViewModel.class);
        fileLimitChecker.loadBinder(binderObject.getObjectId());
    }

    /**
     * Inflates the page menu only when pendingSignRequest is true. Content libraries show the sign
     * item enabled and hide more, and view mode off hides more.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Log.d(TAG, "onCreateOptionsMenu: mShowOptionsMenu={}", pendingSignRequest);
        if (pendingSignRequest) {
            inflater.inflate(MenuRes.page_view, menu);
            signMenuItem = menu.findItem(ViewIds.menu_sign);
            cameraMenuItem = menu.findItem(ViewIds.menu_more);
            if (binderObject.isContentLibrary()) {
                signMenuItem.setVisible(true);
                cameraMenuItem.setVisible(false);
                setSignMenuEnabled(true);
            } else if (!isViewMode) {
                cameraMenuItem.setVisible(false);
            }
        }
    }

    /**
     * Tears down the receiver, the presenter, the record binding, both cameras, the drawing state
     * (except for content libraries), the share singleton, and the controller and panel listeners,
     * before the base class.
     */
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(killReceiver);
        if (presenter != null) {
            presenter.setLoading(false);
            presenter.cleanup();
            presenter = null;
        }
        if (recordService != null) {
            getContext().unbindService(recordServiceConnection);
            recordServiceConnection = null;
        }
        stopFloatingCamera();
        stopFullscreenCamera(false);
        if (binderObject != null && !binderObject.isContentLibrary()) {
            resetDrawingSettings();
        }

        ShareManager.getInstance().release();
        if (pageEventHandler != null) {
            pageEventHandler.setListener(null);
            pageEventHandler = null;
        }

        if (actionPanel != null) {
            actionPanel.setOnActionPanelEventListener(null);
            actionPanel = null;
        }
        super.onDestroy();
    }

    /**
     * Dismisses the popup, detaches the presenter and removes the adapter's page listener before
     * the view goes.
     */
    @Override
    public void onDestroyView() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        if (presenter != null) {
            presenter.detachView();
        }
        pagerAdapter.setPageChangeListener(null);
        super.onDestroyView();
    }

    /**
     * Handles the more, home and sign items; anything else goes to the base class. In sign stage 2
     * or 3 the more item shows the signature menu instead.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ViewIds.menu_more) {
            View menuItemView = getActivity().findViewById(ViewIds.menu_more);
            // while signing, the action panel takes the place of the page menu
            if (AppContext.getInstance().getSignStage() == 3
                    || AppContext.getInstance().getSignStage() == 2) {
                actionPanel.toggleActionPanel();
                showSignatureMenu(menuItemView, lastActionTime != -1);
                return true;
            }

            // The panel is disabled while the popup is open, and onPopupMenuDismissed enables it
            // again.
            setActionPanelActive(false);
            EntityBase entity = getCurrentEntity();
            if (entity == null) {
                return false;
            }

            ChatPermissions chatPermissions = new ChatPermissions(binderObject, CoreManager.getInstance().getBinderManager().isLimitedMode());
            PopupMenu popupMenu = new PopupMenu(getActivity(), menuItemView);
            Menu menu = popupMenu.getMenu();
            // hasAction is true when file_page_feed_sequence was passed; together with
            // actionsDisabled it removes most of the items below.
            boolean hasAction = lastActionTime != -1;
            boolean canCreateAction = !actionsDisabled && !hasAction;
            Log.d(TAG, "onOptionsItemSelected: canCreateAction={}", canCreateAction);
            long earliestPurgeTime = BinderUtil.getEarliestPurgeTime(annotationConfig);
            boolean isBinderReady = isBinderReady();
            if (entity instanceof Page) {
                Page page = (Page) entity;
                Document2 binderFile = page.getFile();
                menu.add(Menu.NONE, MENU_ID_SHARE_BY_INTENT, Menu.NONE,
                        StringRes.share);
                if (isBinderReady
                        && isToolbarVisible() && canAccessEntity(page)) {
                    menu.add(Menu.NONE, MENU_ID_VIEW_SIGN, Menu.NONE,
                            StringRes.view_signature);
                }
                if (isBinderReady
                        && MyProfileInteractorImpl.getInstance().getSettings().isWebNoteEnabled()
                        && isToolbarVisible()
                        && !hasAction && !actionsDisabled) {
                    menu.add(Menu.NONE, MENU_ID_WEBNOTE,
                            Menu.NONE,
                            StringRes.web_note);
                }
                if (chatPermissions.canReply()
                        && !hasAction) {
                    menu.add(Menu.NONE, MENU_ID_FORWARD, Menu.NONE,
                            StringRes.forward);
                }
                if (PageHelper.isViewable(page)
                        && chatPermissions.canShareExternally() && !actionsDisabled
                        && !hasAction) {
                    menu.add(Menu.NONE, MENU_ID_SHARE_TO_BINDER,
                            Menu.NONE,
                            StringRes.share_to_binder);
                }
                if (chatPermissions.canExport() && !actionsDisabled && !hasAction) {
                    menu.add(Menu.NONE, MENU_ID_EXPORT_PDF,
                            Menu.NONE,
                            StringRes.export_pdf);
                }
                // Rename is added before Delete when hasAction is true and after it otherwise, so
                // its position depends on hasAction.
                if (chatPermissions.canRename() && hasAction) {
                    menu.add(Menu.NONE, MENU_ID_RENAME,
                            Menu.NONE,
                            StringRes.rename);
                }
                if (chatPermissions.canRemove()) {
                    menu.add(Menu.NONE, MENU_ID_DELETE,
                            Menu.NONE,
                            StringRes.delete);
                }
                if (chatPermissions.canRename() && !hasAction) {
                    menu.add(Menu.NONE, MENU_ID_RENAME,
                            Menu.NONE,
                            StringRes.rename);
                }
                if (PageHelper.hasContent(page)
                        && chatPermissions.canView() && (!actionsDisabled || isOwnerMode)
                        && !hasAction) {
                    menu.add(Menu.NONE, MENU_ID_VIEW_DETAILS,
                            Menu.NONE,
                            StringRes.view_details);
                }
                if (PageHelper.isSupportedType(page)
                        && chatPermissions.canPostMessage() && (!actionsDisabled || isOwnerMode)
                        && !hasAction) {
                    menu.add(Menu.NONE, MENU_ID_BROADCAST,
                            Menu.NONE,
                            StringRes.broadcast);
                }
                if (page.getPageType() == 60) {
                    menu.add(Menu.NONE, MENU_ID_HANDLE_ARROW,
                            Menu.NONE,
                            StringRes.handle_arrow);
                }
                if (ClientInternal.isFeatureEnabled(2) && chatPermissions.canComment()
                        && (!actionsDisabled || isOwnerMode)
                        && !hasAction) {
                    menu.add(Menu.NONE, MENU_ID_FLAG,
                            Menu.NONE,
                            StringRes.flag);
                }
                // Pin appears in one of two places: here, without an action and while not
                // recording, or in the later block with an action or while recording. Its label
                // becomes unpin when the file already has a pin.
                if (chatPermissions.canComment() && !hasAction && !isRecording) {
                    if (!isWorkflowMock()) {
                        menu.add(Menu.NONE, MENU_ID_PIN,
                                Menu.NONE,
                                getString(!TextUtils.isEmpty(
                                        page.getFile().getPin())
                                        ? StringRes.unpin : StringRes.pin
                                ));
                    }
                }
                if (BinderFileUtil.isRecentEntity(binderFile, earliestPurgeTime)
                        && BinderFileUtil.canPreview(binderFile)
                        && chatPermissions.canUpload() && !actionsDisabled
                        && !hasAction) {
                    menu.add(Menu.NONE, MENU_ID_UPLOAD,
                            Menu.NONE,
                            StringRes.upload);
                }
                if (hasAction || isRecording) {
                    if (chatPermissions.canComment()) {
                        menu.add(Menu.NONE, MENU_ID_PIN, Menu.NONE,
                                getString(!TextUtils.isEmpty(page.getFile().getPin())
                                        ? StringRes.unpin : StringRes.pin
                                ));
                    }
                    if (!isRecording) {
                        menu.add(Menu.NONE, MENU_ID_SPEED_DIAL,
                                Menu.NONE, StringRes.speed_dial);
                    }
                }

            } else if (entity instanceof Document2) {
                Document2 binderFile = (Document2) entity;
                menu.add(Menu.NONE, MENU_ID_SHARE_BY_INTENT,
                        Menu.NONE, StringRes.share);
                if (chatPermissions.canExport() && !actionsDisabled && !hasAction) {
                    menu.add(Menu.NONE, MENU_ID_EXPORT_PDF,
                            Menu.NONE, StringRes.export_pdf);
                }
                if (chatPermissions.canRemove()) {
                    menu.add(Menu.NONE, MENU_ID_DELETE,
                            Menu.NONE, StringRes.delete);
                }
                if (chatPermissions.canRename()) {
                    menu.add(Menu.NONE, MENU_ID_RENAME,
                            Menu.NONE, StringRes.rename);
                }
                if (chatPermissions.canReply() && !hasAction) {
                    menu.add(Menu.NONE, MENU_ID_FORWARD,
                            Menu.NONE, StringRes.forward);
                }
                if (chatPermissions.canComment() && (!actionsDisabled || isOwnerMode)
                        && !hasAction) {
                    menu.add(Menu.NONE, MENU_ID_FLAG, Menu.NONE,
                            StringRes.flag);
                }
                if (chatPermissions.canComment() && !hasAction) {
                    menu.add(Menu.NONE, MENU_ID_PIN, Menu.NONE,
                            getString(!TextUtils.isEmpty(binderFile.getPin()) ? StringRes.unpin : StringRes.pin)
                    );
                }
                if (BinderFileUtil.isRecentEntity(binderFile, earliestPurgeTime)
                        && BinderFileUtil.canPreview(binderFile)
                        && chatPermissions.canUpload() && !actionsDisabled
                        && !hasAction) {
                    menu.add(Menu.NONE, MENU_ID_UPLOAD,
                            Menu.NONE, StringRes.upload);
                }
                if (hasAction) {
                    if (chatPermissions.canComment()) {
                        menu.add(Menu.NONE, MENU_ID_PIN, Menu.NONE,
                                getString(!TextUtils.isEmpty(binderFile.getPin())
                                        ? StringRes.unpin : StringRes.pin
                                ));
                    }
                    menu.add(Menu.NONE, MENU_ID_SPEED_DIAL, Menu.NONE,
                            StringRes.speed_dial);
                }
            }
            popupMenu.setOnMenuItemClickListener(PageViewFragment.this::onMenuItemSelected);
            popupMenu.setOnDismissListener(PageViewFragment.this::onPopupMenuDismissed);
            popupMenu.show();
            return true;
        }

        // With a signature file the sign stage decides: stages 1 and 4 close with the toolbar
        // hidden, 2 asks to discard, and 3 may offer the popup. Other stages, or no signature
        // file, just close.
        if (item.getItemId() == android.R.id.home) {
            if (presenter.getSignatureFile() != null) {
                int stage = AppContext.getInstance().getSignStage();
                switch (stage) {
                    case 1:
                    case 4:
                        exitPageView();
                        break;
                    case 2:
                        showPopupOrConfirm();
                        break;
                    case 3:
                        showPopupWindow();
                        break;
                    default:
                        onPanelDetached(null);
                        break;
                }
            } else {
                onPanelDetached(null);
            }
            return true;
        }

        // Content library: with a signature file, opens CreateSignActivity and closes; without
        // one, disables the item and opens the sign flow for the file. Other binders act by sign
        // stage: 1 saves and creates, 2 completes the selected element, 4 starts signing. Other
        // stages do nothing but still consume the item.
        if (item.getItemId() == ViewIds.menu_sign) {
            if (binderObject.isContentLibrary()) {
                if (presenter.getSignatureFile() != null) {
                    startActivity(CreateSignActivity.newIntent(requireContext(), binderObject.getObjectId(), getContentLibraryDstBinderId(),
                            presenter.getSignatureFile().getId(), getArguments()));
                    onPanelDetached(null);
                } else {
                    setSignMenuEnabled(false);
                    EntityBase entityBase = getCurrentEntity();
                    Document2 binderFile = null;
                    if (entityBase instanceof Page) {
                        Page page = (Page) entityBase;
                        binderFile = page.getFile();
                    } else if (entityBase instanceof Document2) {
                        binderFile = (Document2) entityBase;
                    }
                    openSignFlowFor(binderFile);
                }
            } else {
                int stage = AppContext.getInstance().getSignStage();
                switch (stage) {
                    case 1:
                        checkAndSave();
                        break;
                    case 2:
                        View signMenuItem = getActivity().findViewById(ViewIds.menu_sign);
                        doneSelectedElement(signMenuItem);
                        break;
                    case 4:
                        View finishMenuItem = getActivity().findViewById(ViewIds.menu_sign);
                        onSignClick(finishMenuItem);
                        break;
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Pauses the clip view if it is shown.
     */
    @Override
    public void onPause() {
        super.onPause();
        actionPanel.pauseViewIfClipShown();
    }

    /**
     * Resumes the clip view. Sign stages 1 and 4 also hide the toolbar and flipper and make the
     * panel view only.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume...");

        actionPanel.resumeViewIfClipShown();
        if (AppContext.getInstance().getSignStage() == 1 ||
                AppContext.getInstance().getSignStage() == 4) {
            actionPanel.hideToolbarIfVisible();
            actionPanel.hideFlipper();
            actionPanel.setViewOnly(true);
        }
    }

    /**
     * The sign stage saved here is restored in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("signStage", AppContext.getInstance().getSignStage());
    }

    /**
     * Taps are ignored in sign stages 1 and 4. Otherwise a tap closes the mention input and the
     * bottom bar and toggles the action panel.
     */
    @Override
    public void onSingleTapConfirmed(MotionEvent e) {
        super.onSingleTapConfirmed(e);
        if (AppContext.getInstance().getSignStage() == 1 ||
                AppContext.getInstance().getSignStage() == 4) {
            return;
        }
        hideMentionInput();
        if (bottomBar.getVisibility() == View.VISIBLE) {
            showEmptyState();
        }

        if (actionPanel != null) {
            actionPanel.toggleActionPanel();
        }
    }

    /**
     * onStart repeats while the fragment lives, so each observer is added only when none is
     * registered yet.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!fileLimitChecker.getInviteStateLiveData().hasObservers()) {
            fileLimitChecker.getInviteStateLiveData()
                    .observe(this, this::onRequestStateChanged);
        }

        if (!fileLimitChecker.getCreatedMembersLiveData().hasObservers()) {
            fileLimitChecker.getCreatedMembersLiveData()
                    .observe(this, this::refreshSelectionIfNeeded);
        }
    }
    /**
     * REQUEST_STAMP_SIGN is used by resetPosition. REQUEST_CLIP_DETAIL is the permission code that
     * undo asks for, the same 20190 that doRecord uses.
     */
    private static final int REQUEST_STAMP_SIGN = 125;
    private static final int REQUEST_CLIP_DETAIL = 20190;

    /**
     * Builds the view-bound parts: the member list, the progress views, and the action panel from
     * its ViewStub with default pen, highlight and arrow settings. It then sets up the
     * mandatory-read bar, reads the argument flags, attaches the presenter, and installs the
     * panel's toolbar as the support action bar.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        dimView = view.findViewById(ViewIds.dim_view);
        bottomBar = view.findViewById(ViewIds.bottom_bar);

        pageContainer = view.findViewById(ViewIds.page_container);
        pageContainer.setOnDragListener(this);

        bottomPanel = view.findViewById(ViewIds.bottom_panel);

        recyclerView = view.findViewById(ViewIds.member_list);
        LinearLayoutManager horizontalLayoutManagaer
                = new LinearLayoutManager(ApplicationDelegate.getContext());
        horizontalLayoutManagaer.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(horizontalLayoutManagaer);
        recyclerView.setItemAnimator(null);
        pageAdapter = new MemberAdapter();
        pageAdapter.setListener(this);

        BinderEntity binderEntity = getBinderEntity();
        if (binderEntity != null && binderEntity.isTypeUser()) {
            pageAdapter.setBinderId(binderEntity.getEntityId());
            // A user-type binder's last workflow supplies the member roles.
            pageAdapter.setWorkflowRoles(binderEntity.getLastWorkflow().getRoles());
        }

        recyclerView.setAdapter(pageAdapter);

        bindViews(view);

        ViewStub stub = view.findViewById(ViewIds.action_panel_stub);
        stub.setLayoutResource(LayoutRes.page_detail_action_panel);
        View view1 = stub.inflate();
        PageDetailActionPanel actionPanel = view1.findViewById(ViewIds.action_panel);

        this.actionPanel = actionPanel;
        actionPanel.setOnActionPanelEventListener(this);

        actionPanel.setSignatureEnabled(isSignatureAllowed() && BinderUtil.isNotRestricted(binderObject), false);
        actionPanel.setViewOnly(isReadOnlyMode());

        actionPanel.setCommentsPanelVisible(isNotPrivateBinder());

        actionPanel.setCallback(this);
        actionPanel.setDefaultPenSize(4);
        actionPanel.setDefaultPenColor(AppContext.COLORS[3]);
        actionPanel.setDefaultHighlightSize(9);
        actionPanel.setDefaultHighlightColor(AppContext.COLORS[6]);
        actionPanel.setDefaultArrowSize(9);
        actionPanel.setDefaultArrowColor(AppContext.COLORS[6]);

        this.actionPanel.setOnRecordStatusListener(this);

        // onPageReady runs before the argument flags below are read, so its checks see those
        // fields' initial values.
        onPageReady();

        actionPanel.setVideoClipEnabled(actionActive);

        if (annotationConfig != null) {
            actionPanel.setToolMask(annotationConfig.getAnnotationToolsConfig());
        }

        bottomBarView = view.findViewById(ViewIds.mandatory_read_bar);
        mandatoryReadButton = view.findViewById(ViewIds.mandatory_read_button);
        mandatoryReadHint = view.findViewById(ViewIds.mandatory_read_hint);
        mandatoryReadButton.setOnClickListener(this);
        if (super.getArguments().containsKey("workflow_step_position")) {
            cachedPageIndex = getArguments().getInt("workflow_step_position", -1);
        }

        cameraActive = getArguments().getBoolean("extra_can_do_position_comments", false);
        actionsDisabled = getArguments().getBoolean("extra_is_view_only", false);
        isViewMode = getArguments().getBoolean("extra_is_show_more_button", true);
        lastActionTime = getArguments().getLong("file_page_feed_sequence", -1);
        pendingSignRequest = getArguments().getBoolean("show_options_menu", true);
        isSigned = getArguments().getBoolean("extra_is_transaction_tc", false);
        // The panel is view only in transaction views, or when view-only mode is set and the page
        // cannot be edited (&& binds before ||).
        actionPanel.setViewOnly(isSigned || actionsDisabled && !canEditPage());
        isRecording = getArguments().getBoolean("extra_is_from_transaction_overview", false);

        Log.i("PageView", "onCreate: isViewOnly={} mTransactionTC={}", actionsDisabled, isSigned);

        // The base class's setupPresenter runs before the presenter is given the palettes and
        // attached.
        super.setupPresenter();
        if (presenter != null) {
            presenter.onFilesMoved(palette, altPalette);
            presenter.attachView(this);
        }

        // A dialog tagged action_sheet that is still in the parent fragment manager is dismissed.
        Fragment actionSheetFragment = getParentFragmentManager().findFragmentByTag("action_sheet");
        if (actionSheetFragment instanceof DialogFragment) {
            DialogFragment sheet = (DialogFragment) actionSheetFragment;
            sheet.dismiss();
        }

        // Sign status is applied to the primary page once the adapter has loaded.
        pagerAdapter.runAfterLoad(this::updateForSignStatus);

        FragmentActivity activity = getActivity();
        Toolbar toolbar = actionPanel.getToolbar();
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            appCompatActivity.setSupportActionBar(toolbar);
            actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                updateTitle(" ");
            }
            setHasOptionsMenu(true);
        }

        // Child 1 of the toolbar is taken as its title. When it is a TextView it is
        // middle-ellipsized and opens file info on click.
        View title = toolbar.getChildAt(1);
        if (title instanceof TextView) {
            ((TextView) title).setEllipsize(TextUtils.TruncateAt.MIDDLE);
            title.setOnClickListener(
                    v -> openCurrentFileInfo()
            );
            title.setContentDescription("title");
        }
    }

    /**
     * Hides the signee container and the progress layout, resets the annotation mode and hides the
     * toolbar; doRecord(false) and the save paths call it.
     */
    @Override
    public void showProgress() {
        if (pageContainer != null) {
            pageContainer.setVisibility(View.GONE);
        }
        if (contentLayout != null) {
            contentLayout.setVisibility(View.GONE);
        }
        getPrimaryPage().resetAnnotationMode();
        actionPanel.hideToolbarIfVisible();
    }

    @Override
    public void animatePanelIn(View v) {
    }

    @Override
    public void showError(int stringRes, String arg) {
    }

    @Override
    public void showSaveError(int errorCode, String fileName) {

    }

    @Override
    public void showNetworkError(int errorCode, String fileName) {

    }

    @Override
    public void setEnabled(boolean enabled) {
    }

    /**
     * The dialog is kept in actionSheet and shown under unable_to_edit_alert_dlg.
     */
    @Override
    public void showOffline() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setMessage(ApplicationDelegate.getStringById(StringRes.unable_to_edit_message));
        builder.setTitle(StringRes.unable_to_edit_title);
        builder.setPositiveButton(ApplicationDelegate.getStringById(StringRes.dismiss).toUpperCase(), this);
        builder.setListener(this);
        builder.setCancelable(false);
        actionSheet = builder.build();
        super.showDialogFragment(actionSheet, "unable_to_edit_alert_dlg");
    }

    @Override
    public void onCameraReady() {
        actionPanel.disableCameraPanel();
    }

    @Override
    public void setEditable(boolean editable) {
        // the presenter reports here whether the current item is bookmarked
        flagged = editable;
    }

    protected void onLoaded() {

    }

    public boolean isBackHandled() {
        return false;
    }

    /**
     * After a move or delete, one back press goes through and clears the marker. In transaction
     * views, a user-type binder gets the generic error and other binders the transaction error;
     * otherwise a single leave-page dialog shows. In those cases the press is consumed.
     */
    @Override
    public boolean handleBackPressed() {
        if (entityChanged) {
            entityChanged = false;
            return false;
        }

        if (isSigned) {
            BinderEntity binderEntity = currentBinder;
            if (binderEntity != null && binderEntity.isTypeUser()) {
                showErrorDialog();
            } else {
                showErrorDialog(getString(StringRes.transaction_file_error));
            }
        } else {
            if (activeDialog == null) {
                AlertDialogBuilder builder = new AlertDialogBuilder(requireActivity());
                builder.setMessage(getString(StringRes.leave_page_message));
                builder.setPositiveButton(getString(StringRes.leave_page_confirm),
                        (dialog, which) -> onDialogDismissed(dialog, which));
                activeDialog = builder.create();
                activeDialog.setOnDismissListener(d -> activeDialog = null);
                activeDialog.show();
            }
        }
        return true;
    }

    /**
     * Leaves the page view. While locked it cancels the upload of the page's file, then deletes
     * the temporary board and finishes.
     */
    @Override
    public void togglePanel(View v) {
        if (isSigningLocked) {
            EntityBase entity = getCurrentPageEntity();
            if (entity instanceof Page) {
                EntityBase file = ((Page) entity).getFile();
                if (file != null) {
                    FileUploadingMgr.INSTANCE.removeByFileId(file.getId());
                }
            }
        }

        TempBoardHelper.deleteTempBoard();
        getActivity().finish();
    }

    /**
     * Opens the fullscreen PDF viewer in a new task, with the path, the password and, when known,
     * the document name.
     */
    public void openPdfViewer(Document2 document, final String filePath, final String pwd) {
        Bundle params = new Bundle();
        params.putString("PDFPath", filePath);
        params.putString("PDFPwd", pwd);
        if (document != null) {
            params.putString("PDFName", document.getName());
        }

        Intent intent = new Intent(getContext(), MXStackActivity.class);
        intent.putExtra("force_fullscreen", true);
        intent.putExtra("primary_fragment_clazz",
                PdfViewerFragment.class.getName());
        intent.putExtra("primary_fragment_args", params);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    @Override
    public void showTemplates(List<Bot> templates) {
        BinderMemberListHelper.refreshBots(pageActionHelper, templates);
    }

    /**
     * Plays the path through UiUtils.playVideo; an empty path is ignored.
     */
    @Override
    public void onPlayAudio(String filePath) {
        Log.i("PageView", "onPlayAudio(), url={}", filePath);
        if (!TextUtils.isEmpty(filePath)) {
            UiUtils.playVideo(ApplicationDelegate.getContext(), Uri.parse(filePath));
        }
    }

    @Override
    public void onPlayVideo(String filePath, String uri) {
        Log.i("PageView", "onPlayVideo(), url={}, fileName={}", filePath, uri);
        if (!TextUtils.isEmpty(filePath)) {
            UiUtils.playMediaUri(ApplicationDelegate.getContext(), Uri.parse(filePath));
        }
    }

    @Override
    public void showUserBinder(UserBinder userBinder) {
        UiUtils.showShortToast(ApplicationDelegate.getContext(), StringRes.binder_created_toast);
    }

    /**
     * Opens the decline screen for request 125 with the signature file and the board.
     */
    @Override
    public void resetPosition() {
        Bundle params = new Bundle(getArguments());
        params.putParcelable("KEY_SIGN_FILE", presenter.getSignatureFile());

        BinderObjectVO binderVO = new BinderObjectVO();
        binderVO.copyFrom(currentBinder);
        params.putParcelable("BinderObjectVO", Parcels.wrap(binderVO));

        UiUtils.startStackActivityForResultFragment(getActivity(),
                this,
                REQUEST_STAMP_SIGN,
                Navigator.getActivityClass(8), SignatureDeclineFragment.class.getName(),
                params);
    }

    @Override
    public void showFileRemoved(EntityBase entity) {
        prepareShare(entity);
    }

    /**
     * Supplies the dialog views by tag; other tags get null.
     */
    @Override
    public View onCreateDialogView(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        if ("rename_dlg".equals(tag)) {
            View view = getActivity().getLayoutInflater().inflate(LayoutRes.dialog_rename, null);
            EditText editText = view.findViewById(ViewIds.rename_input);
            editText.setSingleLine();
            Bundle param = dialog.getArguments();
            if (null != param) {
                editText.setText(param.getString("defaultText", ""));
            }
            editText.selectAll();
            return view;
        } else if ("add_to_do_dlg".equals(tag)) {
            View view = getActivity().getLayoutInflater().inflate(LayoutRes.dialog_add_todo, null);
            AutoMentionedTextView editText = view.findViewById(ViewIds.text_input);
            editText.setAdapter(pageActionHelper);
            editText.setOnAutoMentionedListener(new AutoMentionedTextView.OnAutoMentionedListener() {
                @Override
                public void onMentionQuery(CharSequence query) {
                    if (pageActionHelper != null) {
                        pageActionHelper.filter(query.toString());
                    }
                }

                @Override
                public void onDropDownShown() {
                    if (pageActionHelper != null) {
                        BinderMemberListHelper.queryBinderMembers(pageActionHelper);
                    }
                }
            });
            Bundle param = dialog.getArguments();
            if (null != param) {
                editText.setText(param.getString("defaultText", ""));
            }
            // The positive button is enabled only while the text is non-blank after trimming.
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.toString().trim().length() > 0) {
                        dialog.setPositiveButtonEnabled(true);
                    } else {
                        dialog.setPositiveButtonEnabled(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            return view;
        } else if ("enter_password_dlg".equals(tag)) {
            View view = getActivity().getLayoutInflater().inflate(LayoutRes.dialog_enter_password, null);
            EditText editText = view.findViewById(ViewIds.text_input);
            editText.setHint(StringRes.password_hint);
            return view;
        }
        return null;
    }

    @Override
    public void showSigning() {
        UiUtils.showLongToast(getActivity(), StringRes.signing_toast);
    }

    @Override
    public void setRedoEnabled(boolean enabled) {
        actionPanel.setRedoEnabled(enabled);
    }

    @Override
    public void setShapeDrawTool(ElementType2 toolType) {
        actionPanel.setShapeDrawTool(toolType);
    }

    @Override
    public void setUndoEnabled(boolean enabled) {
        actionPanel.setUndoEnabled(enabled);
    }

    @Override
    public void saveState() {
        if (getPrimaryPage() != null) {
            getPrimaryPage().clearAnnotationTool(true);
        }
    }

    /**
     * Opens the web note editor for result 102; onActivityResult updates the page from its result.
     */
    @Override
    public void showPageRenamed(Page page, String oldTitle, String newTitle) {
        BinderPageVO binderPageVO = new BinderPageVO();
        binderPageVO.setItemId(page.getId());
        binderPageVO.setObjectId(page.getObjectId());
        WebNoteFragment.startUpdateWebNote(getActivity(), this, 102, PageHelper.getDisplayName(getCurrentPageEntity()), newTitle, binderPageVO);
    }

    @Override
    public void setLocked(boolean locked) {

    }

    @Override
    public void onPanelOpened(View v) {

    }

    @Override
    public void showColorPicker() {

    }

    /**
     * The fullscreen camera was minimized: it stops, and the floating window starts with the given
     * camera id.
     */
    @Override
    public void onPanelItemClicked(View v, int itemId) {
        Log.i("PageView", "onCameraMinimized: facing={}", itemId);
        stopFullscreenCamera(true);
        startFloatingCamera(itemId);
    }

    @Override
    public void onDialogShow(AlertDialogFragment dialog) {

    }

    @Override
    public void setWidth(int width) {
        if (getPrimaryPage() != null) {
            getPrimaryPage().setAnnotationToolMode(
                    actionPanel.toolKeys.get(width));
        }
    }

    @Override
    public boolean canUndo() {
        if (LiveMeetManager.isMeetInProgress()) {
            MXAlertDialog.showMessage(ApplicationDelegate.getContext(),
                    ApplicationDelegate.getStringById(StringRes.meeting_in_progress), null);
            return false;
        }
        return true;
    }

    @Override
    public void showUserBinderUpdated(UserBinder userBinder) {
        notifyChatBinder(userBinder, true);
        UiUtils.showShortToast(ApplicationDelegate.getContext(), StringRes.binder_updated_toast);
    }

    @Override
    public void onCameraClosed() {
        actionPanel.resetCameraPanel();
    }

    @Override
    public void showPageList(List<BoardUser> users) {
        BinderMemberListHelper.refreshBinderMembers(pageActionHelper, users);
    }

    @Override
    public void hideMenu() {
        if (currentBinder.isAnonymousBoard()) {
            Intent intent = new Intent(BroadcastActions.ACTION_ANONYMOUS_EXIT);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }

        onPanelDetached(null);
    }

    @Override
    public void showPanelDelayed(View view) {

    }

    @Override
    public void selectPanel(View v) {

    }

    @Override
    public void onElementsChanged(List<Element2> deleteList) {

    }

    /**
     * Selecting a sign element on the page selects its signee in the member list.
     */
    @Override
    public void onSvgElementUpdated(SvgElement2 element) {
        if (element instanceof com.annotation.svg.SignElement2) {
            if (pageAdapter != null) {
                pageAdapter.selectMemberById(element);
            }
        }
    }

    @Override
    public void onElementUpdated(Element2 element) {
        if (pageAdapter != null) {
            pageAdapter.refreshSilently();
        }
    }

    @Override
    public void refresh() {
        presenter.finishSigning();
    }

    /**
     * Called from onPanelDetached, and from onDestroy except for content libraries.
     */
    protected void resetDrawingSettings() {
        // Reset drawing settings
        if (AppContext.getInstance().getToolType() != 0) {
            AppContext.getInstance().setToolType(0);
        }
        AppContext.getInstance().setSelectedElement(null);
        AppContext.getInstance().setCopiedElement(null);
        AppContext.getInstance().setStampImage(null);
        AppContext.getInstance().setSignatureImage(null);
        AppContext.getInstance().setEraserMode(false);
        AppContext.getInstance().setTextMode(false);
    }

    /**
     * Enables the sign item again and asks whether to save the document anyway; confirming calls
     * createBinder with the given ids.
     */
    @Override
    public void onBinderLoadFailed(String entityId, Folder folder, Document2 document, boolean isFileExist) {
        setSignMenuEnabled(true);

        String title = isFileExist ? ApplicationDelegate.getStringById(StringRes.file_exists_title)
                : ApplicationDelegate.getStringById(StringRes.save_file_title);

        String message = isFileExist ? ApplicationDelegate.getStringById(StringRes.file_exists_message)
                : ApplicationDelegate.getStringById(StringRes.save_file_message);

        AlertDialogBuilder builder = new AlertDialogBuilder(getContext());
        builder.setTitle(title)
                .setMessage(message)
                .setNegativeButton(StringRes.dismiss, null)
                .setPositiveButton(StringRes.confirm_save, (dialog, which) -> presenter.createBinder(entityId, folder, document));
        builder.display();
    }

    protected void createBinder(Document2 document) {
        presenter.createBinder(getContentLibraryDstBinderId(), getBinderFolder(), document);
    }

    @Override
    public boolean canRedo() {
        EntityBase entity = getCurrentPageEntity();
        // Only a Page whose page type is 60 allows redo.
        return entity instanceof Page &&
                ((Page) entity).getPageType() == 60;
    }

    /**
     * Moves one page forward after notifying the current page; on the last page it only logs.
     */
    @Override
    public void redo() {
        if (pager.getCurrentItem() < pagerAdapter.getCount() - 1) {
            getPrimaryPage().onPageSelected();

            pager.setCurrentItem(pager.getCurrentItem() + 1);
        } else {
            Log.e("PageView", "onNextPage: No next page available");
        }
    }

    @Override
    public void onPageZoomed(Position pos, float scaleX, float scaleY) {
        if (presenter != null) {
            Page page = new Page();
            page.setObjectId(currentBinder.getObjectId());
            page.setId(getCurrentPageEntity().getId());

            presenter.onPageZoomed(page, pos, scaleX, scaleY);
        }
    }

    /**
     * While a meet is presenting audio the clip is refused. Otherwise permission 20190 is
     * requested, and the clip panel opens once it is granted.
     */
    @Override
    public void undo() {
        if (LiveMeetManager.isMeetInProgress()) {
            if (LiveMeetManager.getInstance().isAudioPresenting()) {
                MXAlertDialog.showMessage(ApplicationDelegate.getContext(),
                        ApplicationDelegate.getStringById(StringRes.meeting_in_progress), null);
                return;
            }
        }

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        app.dialog.PermissionHelper.requestPermission(activity, REQUEST_CLIP_DETAIL,
                rst -> onClipClick(rst));
    }

    /**
     * Checks the PDF password. Result 0 closes the checker and opens the viewer; any other result
     * prompts again through showBinderDetails. An empty path does nothing.
     */
    @Override
    public void showBinderRenamed(Document2 document, String filePath, String pwd) {
        Log.v("PageView", "validatePdfPwd(), path = {}", filePath);
        if (!TextUtils.isEmpty(filePath)) {
            int ret = permissionHelper.checkPassword(filePath, pwd);
            Log.v("PageView", "validatePdfPwd(), ret = {}", ret);
            if (ret == 0) {
                permissionHelper.close();
                openPdfViewer(document, filePath, pwd);
            } else {
                showBinderDetails(document);
            }
        }
    }

    /**
     * With force set or the tool list visible, exits the page mode and shows the tool options.
     * Without a primary page it posts itself again with the same flag, repeating until a page
     * exists. Returns true when it acted or rescheduled.
     */
    public boolean switchToAnnotationTray2(boolean force) {
        Log.d("PageView", "switchToAnnotationTray(), force={}", force);
        if (actionPanel == null) {
            return false;
        }

        if (force || actionPanel.isToolListVisible()) {
            if (getPrimaryPage() != null) {
                PageFragment pageFragment = (PageFragment) pagerAdapter.getCurrentFragment();
                pageFragment.onPageExited();

                // make sure the tool panel is visible
                actionPanel.showToolOptions();
                // set annotation mode
                actionPanel.onEnter();
            } else {
                Log.i("PageView", "Primary item is null");
                mainHandler.post(() -> switchToAnnotationTray2(force));
            }

            return true;
        }

        return false;
    }

    @Override
    public void onStampSelected(SignatureHelper signatureHelper) {
        this.signatureHelper = signatureHelper;
        Intent intent = new Intent(requireContext(), StampActivity.class);
        resultLauncher.launch(intent);
    }

    /**
     * Opens the text signature screen for the current signature file; anonymous is the choice
     * between signing under one's own name and signing anonymously.
     */
    private void showSelectionDialog(boolean anonymous) {
        if (presenter == null || presenter.getSignatureFile() == null) {
            return;
        }
        SignatureFile file = presenter.getSignatureFile();
        BinderObjectVO objectVO = new BinderObjectVO();
        objectVO.copyFrom(new BinderEntity(file.getObjectId()));
        BinderFileVO binderFileVO = new BinderFileVO();
        binderFileVO.copyFrom(file);
        Bundle argument = new Bundle();
        argument.putParcelable("BinderObjectVO", Parcels.wrap(objectVO));
        argument.putParcelable("BinderFileVO", Parcels.wrap(binderFileVO));
        argument.putBoolean("key_anonymous_sign", anonymous);
        UiUtils.showFragment(requireActivity(), Navigator.getActivityClass(8), TextSignatureFragment.class.getName(), argument, TextSignatureFragment.class.getSimpleName());
    }

    private void switchEditMode(boolean edit) {
        PageFragment page = getPrimaryFragment();
        if (page != null) {
            page.setAnnotationEditMode(edit);
        }
    }

    private void submitSignature(String signature) {
        if (presenter != null) {
            presenter.confirmSign(presenter.getSignatureFile(), signature);
        }
    }

    private void setSignReadOnly(boolean readOnly) {
        actionPanel.setViewOnly(readOnly);
    }

    private void closeFragment() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    private void setToolbarVisible(boolean visible) {
        if (visible) {
            // As the drawing toolbar asks it: showToolbar opens the page's editor, a standalone web page's.
            if (isToolbarVisible()) {
                showToolbar();
            }
        } else {
            hideToolbar();
        }
    }

    private void setCameraMode(boolean enabled) {
        cameraActive = enabled;
    }

    private void setSigning(boolean signing) {
        signMode = signing;
    }

    /**
     * Refreshes the workflow signees through showSigningDone.
     */
    private void completeSign() {
        showSigningDone();
    }

    private void proceedToSign() {
        if (presenter != null) {
            presenter.finishSigning();
        }
    }

    /**
     * Only a page with a signature file starts signing.
     */
    private void prepareVnSignature(EntityBase entity) {
        if (entity instanceof Page && ((Page) entity).getSignatureFile() != null) {
            performSign(((Page) entity).getSignatureFile());
        }
    }

    /**
     * Opens CreateSignActivity with type 1 for the content library destination and the file id; a
     * null file does nothing.
     */
    private void openSignFlowFor(Document2 file) {
        if (file != null) {
            startActivity(CreateSignActivity.newIntentFromType(1, requireContext(), getContentLibraryDstBinderId(),
                    file.getId(), getArguments()));
        }
    }

    /** Hands a share link to the system share sheet. */
    void shareLink(String link) {
        if (TextUtils.isEmpty(link) || getActivity() == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, link);
        startActivity(Intent.createChooser(intent, null));
    }

    /**
     * A field dropped outside a page ends the drag: the dragged field button is enabled again
     * and the action bar may be rebuilt.
     */
    @Override
    public boolean onDrag(View v, android.view.DragEvent event) {
        if (event.getAction() == android.view.DragEvent.ACTION_DRAG_ENDED && !event.getResult()) {
            if (event.getLocalState() instanceof View) {
                ((View) event.getLocalState()).setEnabled(true);
            }
            dragging = false;
        }
        // Returning true for ACTION_DRAG_STARTED keeps the container receiving the later events of
        // that drag.
        return true;
    }

    private void keepScreenOn(boolean on) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (on) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /** Shows the time range of the event the page layer reported, once storage access is granted. */
    private void showMessage(String startTime, String endTime, int requestCode) {
        MXAlertDialog.showMessage(requireContext(), startTime + " - " + endTime, null);
    }
}
