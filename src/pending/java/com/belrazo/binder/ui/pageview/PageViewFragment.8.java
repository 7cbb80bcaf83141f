package com.belrazo.binder.ui.pageview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.PopupMenu;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.button.MaterialButton;
import com.belrazo.android.cameraview.CameraView;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.vo.MandatoryReadAttachmentVO;
import com.belrazo.binder.ui.annotation.pageview.layer.PageLayer;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.clip2.RecordService;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.pageview.sign.CreateSignActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.chat3.BinderInviteViewModel;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.BinderFileUtil;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.ChatPermissions;
import com.belrazo.mepsdk.util2.FileUris;
import com.belrazo.mepsdk.util2.PageHelper;
import com.belrazo.mepsdk.util2.SignViewModelFactory;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import app.ApplicationDelegate;
import app.binder.support.SharedCache;
import app.camera.CameraController;
import app.binder.controller.ChatController;
import app.res.AttrIds;
import app.resources.ClientInternal;
import app.resources.MenuRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.feed.model.ActionResult;
import fields.FormElement;
import app.flags.listener.FlagListener;
import formfield.ChoicePickerFragment;
import app.signature.MemberAdapter;
import app.mention.MentionSuggestionAdapter;
import app.pager.AnnotationToolbarCallbacks;
import app.pager.PagerPresenter;
import pager.PagerPresenterImpl;
import app.pager.PagerView;
import app.pager.VisibilityListener;
import permission.PermissionHelper;
import permission.PermissionHelperImpl;
import app.chat.settings.ChatConfig;
import app.share.ShareManager;
import signature.SignatureDeclineFragment;
import signstate.AppContext;

import java.util.ArrayList;

public class PageViewFragment extends PageViewBase implements AnnotationToolbarCallbacks,
        VisibilityListener, PagerView, MemberAdapter.OnMemberSelectedListener,
        CameraController.CameraListener, FloatingWindowService.OnCameraButtonClickListener, FlagListener,
        PageLayer.Callback
{
    private static final String TAG = "PageView";
    /**
     * Request codes select the branch in onActivityResult. Each must stay distinct from the
     * others.
     */
    private static final int REQUEST_CODE_OVERLAY_PERMISSION = 109;
    private static final int REQUEST_CODE_CONTENT_PICKER = 102;
    private static final int REQUEST_CODE_SCREEN_CAPTURE = 129;
    private static final int REQUEST_CODE_DECLINE = 125;

    /**
     * These are item IDs for the page popup menu built in onOptionsItemSelected. They must stay
     * distinct from each other so a click on one entry can be told apart from the others.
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

    protected String[] palette;
    private String[] altPalette;
    private RecordService recordService;
    private BinderInviteViewModel fileLimitChecker;

    private FloatingWindowService floatingService;
    private ServiceConnection floatingServiceConnection;

    private boolean isRecording = false;

    private PermissionHelper permissionHelper;

    PagerPresenter presenter;

    private PopupWindow popupWindow;

    private String signFileKey;
    private androidx.appcompat.app.c_2 activeDialog;

    private MaterialButton actionButton;
    private TextView nameText;

    private final Handler mainHandler = new Handler();
    protected PageDetailActionPanel actionPanel;
    private boolean actionActive = false;
    private boolean entityChanged = false;

    protected MemberAdapter pageAdapter;
    private MentionSuggestionAdapter pageActionHelper;

    private CameraController pageEventHandler;
    private CameraView cameraView = null;

    private int pageCount = 0;
    private boolean actionsDisabled = false;
    private boolean cameraActive = false;
    private boolean isViewMode = true;

    protected MenuItem cameraMenuItem;

    private ChatController chatController;
    private ChatConfig annotationConfig;
    private long lastActionTime = -1;
    private int cameraId;
    private MandatoryReadAttachmentVO mandatoryReadAttachment;

    protected MenuItem signMenuItem;
    private View bottomBar;
    private View bottomBarView;

    private boolean pendingSignRequest;
    private FormElement pendingChoiceField;
    BroadcastReceiver killReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast with this action finishes the hosting activity, not just this
            // fragment.
            if (intent.getAction().equals("action_kill_activity")) {
                getActivity().finish();
            }
        }
    };
    ActivityResultLauncher<Intent> choiceLauncher;

    public String getPageTitle() {
        return BinderUtil.getBinderTitle(binderObject.getUserBoard());
    }

    @Override
    public void onChoiceFieldClicked(FormElement field, String selectedChoice, String label, String choices) {
        // The field is kept here, because the picker receives only the label, the current choice
        // and the choice list.
        pendingChoiceField = field;
        Intent intent = new Intent(requireActivity(), MXStackActivity.class);
        intent.putExtra("primary_fragment_clazz", ChoicePickerFragment.class.getName());
        Bundle bundle = new Bundle();
        bundle.putString("arg_key_label", label);
        bundle.putString("arg_key_current_selected_choice", selectedChoice);
        bundle.putString("arg_key_choices", choices);
        intent.putExtra("primary_fragment_args", bundle);
        choiceLauncher.launch(intent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (actionActive) {
            if (isBinderClip()) {
                actionPanel.setClipVisible(true);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_OVERLAY_PERMISSION:
                // Below Marshmallow this result is ignored, and the floating camera state is left
                // unchanged.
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

            case REQUEST_CODE_CONTENT_PICKER:
                if (presenter != null) {
                    BinderPage page = null;
                    if (data != null) {
                        // The page stays null unless the extra unwraps to a BinderPageVO.
                        // onPageUpdated is still called with that null page whenever data is
                        // present.
                        Object parcel = Parcels
                                .unwrap(data.getParcelableExtra("BinderPageVO"));
                        if (parcel instanceof BinderPageVO) {
                            page = new BinderPage();
                            page.setId(((EntityVO) parcel).getItemId());
                            page.setObjectId(((EntityVO) parcel).getObjectId());
                        }
                        presenter.onPageUpdated(page, "", false, "");
                        // The web-note path needs RESULT_OK, the update-web-note action and a
                        // non-null data URI. The cache path of that URI is then passed with the
                        // page.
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
            case REQUEST_CODE_SCREEN_CAPTURE:
                // A declined capture returns without touching the recording state.
                if (resultCode != Activity.RESULT_OK) {
                    Log.w(TAG, "REQUEST_CODE_SCREEN_CAPTURE: request declined");
                    return;
                }
                // Recording is flagged only when the record service is present to take the
                // projection.
                if (recordService != null) {
                    Context context = getContext();
                    recordService.setMediaProjection(context, resultCode, data);
                    setRecording(true);
                }
                break;
            case REQUEST_CODE_DECLINE:
                if (resultCode == Activity.RESULT_OK) {
                    // The reason typed in the decline screen is passed on with the current
                    // signature file.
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

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == ViewIds.close_btn) {
            onPanelDetached(null);
            setEditMode(false);
        } else if (id == ViewIds.decline_btn) {
            SignatureFile signature = presenter.getSignatureFile();
            // The creator's display name is kept in signFileKey before the decline screen opens.
            signFileKey = ActorNames.getDisplayNameOfEntity(signature.getCreator());
            // The decline screen gets a copy of this fragment's arguments, plus the signature file
            // and a wrapped copy of the binder.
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
        } else if (id == ViewIds.action_btn) {
            refreshPageProgress();
            // The button's current label decides the step. If it reads "done", the selected
            // element is finished; otherwise the current field is applied. Progress is refreshed
            // first in both cases.
            if (getString(StringRes.done).equals(actionButton.getText())) {
                doneSelectedElement(actionButton);
            } else {
                applyCurrentField();
            }
        } else if (id == ViewIds.mandatory_read_btn) {
            // The result is posted only when an attachment is set, but the activity finishes
            // either way.
            if (mandatoryReadAttachment != null) {
                jv.c_2.c().j(new ActionResult(mandatoryReadAttachment, 209));
            }
            getActivity().finish();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set here so onActivityCreated can show the clip view for clip binders.
        actionActive = true;
        IntentFilter killFilter = new IntentFilter("action_kill_activity");
        s0.a_2.b(getContext()).c(killReceiver, killFilter);
        presenter = new PagerPresenterImpl();
        presenter.initBinder(binderObject);

        pageActionHelper = new MentionSuggestionAdapter<>(getActivity(), new ArrayList<>());
        pageActionHelper.setBinderObject(binderObject);

        chatController = (ChatController) SharedCache.getInstance().get(binderObject.getUserBoard()
                .getBoardId(), "ChatController");

        if (chatController != null) {
            annotationConfig = chatController.getChatConfig();
        }
        palette = ApplicationDelegate.getAppContext().getResources().getStringArray(AttrIds.palette_colors);
        altPalette = ApplicationDelegate.getAppContext().getResources().getStringArray(AttrIds.alt_palette_colors);

        // The stage is restored into the shared AppContext before the check below. That way the
        // signing refresh sees the stage saved by onSaveInstanceState.
        if (savedInstanceState != null && savedInstanceState.containsKey("signStage")) {
            AppContext.getInstance().setSignStage(savedInstanceState.getInt("signStage"));
        }
        // restore the signing flow that was in progress before recreation
        if (savedInstanceState != null && pageContainer != null && AppContext.getInstance().getSignStage() != 0) {
            // Posted rather than called directly, so refreshSignedFile runs after onCreate has
            // returned. It runs only on recreation, when a page container exists and the stage is
            // non-zero.
            mainHandler.post(() -> refreshSignedFile());
        }

        permissionHelper = new PermissionHelperImpl(requireContext());
        // The view model is scoped to this fragment. onStart observes the results of the load
        // started here.
        fileLimitChecker = new ViewModelProvider(this, SignViewModelFactory.getOrCreateInstance(ApplicationDelegate.getInstance().getApplication()))
                .get(BinderInviteViewModel.class);
        fileLimitChecker.loadBinder(binderObject.getObjectId());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Log.d(TAG, "onCreateOptionsMenu: mShowOptionsMenu={}", pendingSignRequest);
        // The menu is inflated only while a sign request is pending. Otherwise signMenuItem and
        // cameraMenuItem are not assigned by this call.
        if (pendingSignRequest) {
            inflater.inflate(MenuRes.page_view, menu);
            signMenuItem = menu.findItem(ViewIds.menu_sign);
            cameraMenuItem = menu.findItem(ViewIds.menu_more);
            // In a content library the sign item replaces the more menu.
            if (binderObject.isContentLibrary()) {
                signMenuItem.setVisible(true);
                cameraMenuItem.setVisible(false);
                setSignOptionsVisible(true);
            } else if (!isViewMode) {
                cameraMenuItem.setVisible(false);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The presenter is set to null after release, so the null checks elsewhere skip it once
        // the fragment is gone.
        if (presenter != null) {
            presenter.setLoading(false);
            presenter.release();
            presenter = null;
        }
        // recordServiceConnection is set to null after unbinding.
        if (recordService != null) {
            getContext().unbindService(recordServiceConnection);
            recordServiceConnection = null;
        }
        stopFloatingCamera();
        stopFullscreenCamera(false);
        // Drawing settings are reset for every binder except content libraries.
        if (binderObject != null && !binderObject.isContentLibrary()) {
            resetDrawingSettings();
        }

        ShareManager.getInstance().release();
        // The listener is cleared before the reference is dropped.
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

    @Override
    public void onDestroyView() {
        // Unregisters the same killReceiver that onCreate registered.
        s0.a_2.b(getContext()).f(killReceiver);
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        if (presenter != null) {
            presenter.detach();
        }
        // Clears the page listener before the view goes away.
        pageGallery.setPageListener(null);
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ViewIds.menu_more) {
            View menuItemView = getActivity().findViewById(ViewIds.menu_more);
            // while signing, the action panel takes the place of the page menu
            if (AppContext.getInstance().getSignStage() == 3
                    || AppContext.getInstance().getSignStage() == 2) {
                actionPanel.toggleActionPanel();
                showPageMenu(menuItemView, lastActionTime != -1);
                return true;
            }

            setActionPanelActive(false);
            EntityBase entity = getCurrentEntity();
            // With no current entity, no popup is shown and the item is reported as not handled.
            if (entity == null) {
                return false;
            }

            ChatPermissions chatPermissions = new ChatPermissions(binderObject, presenter.getAccessInfo());
            PopupMenu popupMenu = new PopupMenu(getActivity(), menuItemView);
            Menu menu = popupMenu.getMenu();
            // lastActionTime stays -1 until an action exists. hasAction then hides most entries
            // and adds the pin and speed-dial group at the end.
            boolean hasAction = lastActionTime != -1;
            boolean canCreateAction = !actionsDisabled && !hasAction;
            Log.d(TAG, "onOptionsItemSelected: canCreateAction={}", canCreateAction);
            // The purge time limits the Upload entry to files that are not purged.
            long earliestPurgeTime = BinderUtil.getEarliestPurgeTime(annotationConfig);
            boolean isBinderReady = isBinderReady();
            if (entity instanceof BinderPage) {
                BinderPage page = (BinderPage) entity;
                BinderFile binderFile = page.getFile();
                // Share is always the first entry for a page, whatever the permissions or action
                // state.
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
                if (chatPermissions.canForward()
                        && !hasAction) {
                    menu.add(Menu.NONE, MENU_ID_FORWARD, Menu.NONE,
                            StringRes.forward);
                }
                if (PageHelper.isShareable(page)
                        && chatPermissions.canShareToBinder() && !actionsDisabled
                        && !hasAction) {
                    menu.add(Menu.NONE, MENU_ID_SHARE_TO_BINDER,
                            Menu.NONE,
                            StringRes.share_to_binder);
                }
                if (chatPermissions.canExportPdf() && !actionsDisabled && !hasAction) {
                    menu.add(Menu.NONE, MENU_ID_EXPORT_PDF,
                            Menu.NONE,
                            StringRes.export_pdf);
                }
                if (chatPermissions.canRename() && hasAction) {
                    menu.add(Menu.NONE, MENU_ID_RENAME,
                            Menu.NONE,
                            StringRes.rename);
                }
                if (chatPermissions.canDelete()) {
                    menu.add(Menu.NONE, MENU_ID_DELETE,
                            Menu.NONE,
                            StringRes.delete);
                }
                if (chatPermissions.canRename() && !hasAction) {
                    menu.add(Menu.NONE, MENU_ID_RENAME,
                            Menu.NONE,
                            StringRes.rename);
                }
                if (PageHelper.hasDetails(page)
                        && chatPermissions.canViewDetails() && (!actionsDisabled || isOwnerMode)
                        && !hasAction) {
                    menu.add(Menu.NONE, MENU_ID_VIEW_DETAILS,
                            Menu.NONE,
                            StringRes.view_details);
                }
                if (PageHelper.isBroadcastable(page)
                        && chatPermissions.canBroadcast() && (!actionsDisabled || isOwnerMode)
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
                if (ClientInternal.isFeatureEnabled(2) && chatPermissions.canFlag()
                        && (!actionsDisabled || isOwnerMode)
                        && !hasAction) {
                    menu.add(Menu.NONE, MENU_ID_FLAG,
                            Menu.NONE,
                            StringRes.flag);
                }
                if (chatPermissions.canPin() && !hasAction && !isRecording) {
                    if (!isWorkflowMock()) {
                        menu.add(Menu.NONE, MENU_ID_PIN,
                                Menu.NONE,
                                getString(!TextUtils.isEmpty(
                                        page.getFile().getPin())
                                        ? StringRes.unpin : StringRes.pin
                                ));
                    }
                }
                if (BinderFileUtil.isNotPurged(binderFile, earliestPurgeTime)
                        && BinderFileUtil.isUploadable(binderFile)
                        && chatPermissions.canUpload() && !actionsDisabled
                        && !hasAction) {
                    menu.add(Menu.NONE, MENU_ID_UPLOAD,
                            Menu.NONE,
                            StringRes.upload);
                }
                // While an action exists or recording is on, Pin moves to the end of the menu.
                // Speed dial follows it only when not recording.
                if (hasAction || isRecording) {
                    if (chatPermissions.canPin()) {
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

            } else if (entity instanceof BinderFile) {
                BinderFile binderFile = (BinderFile) entity;
                menu.add(Menu.NONE, MENU_ID_SHARE_BY_INTENT,
                        Menu.NONE, StringRes.share);
                if (chatPermissions.canExportPdf() && !actionsDisabled && !hasAction) {
                    menu.add(Menu.NONE, MENU_ID_EXPORT_PDF,
                            Menu.NONE, StringRes.export_pdf);
                }
                if (chatPermissions.canDelete()) {
                    menu.add(Menu.NONE, MENU_ID_DELETE,
                            Menu.NONE, StringRes.delete);
                }
                // Unlike the page branch, a plain file gets Rename whatever hasAction is.
                if (chatPermissions.canRename()) {
                    menu.add(Menu.NONE, MENU_ID_RENAME,
                            Menu.NONE, StringRes.rename);
                }
                if (chatPermissions.canForward() && !hasAction) {
                    menu.add(Menu.NONE, MENU_ID_FORWARD,
                            Menu.NONE, StringRes.forward);
                }
                if (chatPermissions.canFlag() && (!actionsDisabled || isOwnerMode)
                        && !hasAction) {
                    menu.add(Menu.NONE, MENU_ID_FLAG, Menu.NONE,
                            StringRes.flag);
                }
                if (chatPermissions.canPin() && !hasAction) {
                    menu.add(Menu.NONE, MENU_ID_PIN, Menu.NONE,
                            getString(!TextUtils.isEmpty(binderFile.getPin()) ? StringRes.unpin : StringRes.pin)
                    );
                }
                if (BinderFileUtil.isNotPurged(binderFile, earliestPurgeTime)
                        && BinderFileUtil.isUploadable(binderFile)
                        && chatPermissions.canUpload() && !actionsDisabled
                        && !hasAction) {
                    menu.add(Menu.NONE, MENU_ID_UPLOAD,
                            Menu.NONE, StringRes.upload);
                }
                if (hasAction) {
                    if (chatPermissions.canPin()) {
                        menu.add(Menu.NONE, MENU_ID_PIN, Menu.NONE,
                                getString(!TextUtils.isEmpty(binderFile.getPin())
                                        ? StringRes.unpin : StringRes.pin
                                ));
                    }
                    menu.add(Menu.NONE, MENU_ID_SPEED_DIAL, Menu.NONE,
                            StringRes.speed_dial);
                }
            }
            // Dismissing the popup, by selection or otherwise, calls onActionCollapsed.
            popupMenu.setOnMenuItemClickListener(PageViewFragment.this::onMenuItemSelected);
            popupMenu.setOnDismissListener(PageViewFragment.this::onActionCollapsed);
            popupMenu.show();
            return true;
        }

        if (item.getItemId() == android.R.id.home) {
            // With a signature file, Up is routed by signing stage. Stages 1 and 4 leave the page,
            // stage 2 asks before leaving, stage 3 shows the popup window, and any other stage
            // detaches the panel.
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

        if (item.getItemId() == ViewIds.menu_sign) {
            if (binderObject.isContentLibrary()) {
                // If a signature file already exists, the sign screen opens for it. Otherwise the
                // sign item is disabled and the flow starts from the current page's file or the
                // file itself.
                if (presenter.getSignatureFile() != null) {
                    startActivity(CreateSignActivity.newIntent(requireContext(), binderObject.getObjectId(), getContentLibraryDstBinderId(),
                            presenter.getSignatureFile().getId(), getArguments()));
                    onPanelDetached(null);
                } else {
                    setSignMenuEnabled(false);
                    EntityBase entityBase = getCurrentEntity();
                    BinderFile binderFile = null;
                    if (entityBase instanceof BinderPage) {
                        BinderPage page = (BinderPage) entityBase;
                        binderFile = page.getFile();
                    } else if (entityBase instanceof BinderFile) {
                        binderFile = (BinderFile) entityBase;
                    }
                    // binderFile is still null when the current entity is neither a page nor a
                    // file.
                    openSignFlowFor(binderFile);
                }
            } else {
                int stage = AppContext.getInstance().getSignStage();
                // Outside stages 1, 2 and 4 nothing happens, but the item still counts as handled.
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

    @Override
    public void onPause() {
        super.onPause();
        // Paired with resumeViewIfClipShown in onResume.
        actionPanel.pauseViewIfClipShown();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume...");

        actionPanel.resumeViewIfClipShown();
        // Stages 1 and 4 show the page view-only, with no toolbar or flipper. The same stages
        // ignore single taps below.
        if (AppContext.getInstance().getSignStage() == 1 ||
                AppContext.getInstance().getSignStage() == 4) {
            actionPanel.hideToolbar();
            actionPanel.hideFlipper();
            actionPanel.setViewOnly(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreate can put the stage back into AppContext after recreation.
        outState.putInt("signStage", AppContext.getInstance().getSignStage());
    }

    @Override
    public void onSingleTapConfirmed(MotionEvent e) {
        super.onSingleTapConfirmed(e);
        if (AppContext.getInstance().getSignStage() == 1 ||
                AppContext.getInstance().getSignStage() == 4) {
            return;
        }
        hideMentionInput();
        // A tap while the bottom bar is shown switches to the empty state before the toolbar is
        // toggled.
        if (bottomBar.getVisibility() == View.VISIBLE) {
            showEmptyState();
        }

        if (actionPanel != null) {
            actionPanel.toggleToolbar();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both observers use this fragment as lifecycle owner. They receive the results of the
        // loadBinder call made in onCreate.
        fileLimitChecker.getInviteStateLiveData()
                .observe(this, this::onRequestStateChanged);

        fileLimitChecker.getCreatedMembersLiveData()
                .observe(this, this::refreshSelectionIfNeeded);
    }

}
