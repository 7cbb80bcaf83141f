package com.belrazo.binder.ui.pageview;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import collab.CollaborationCap;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.Signature;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.vo.MandatoryReadAttachmentVO;
import com.belrazo.binder.ui.annotation.pageview.layer.PageLayer;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.meetsdk.MeetCameraHost;
import com.belrazo.mepsdk.alerts.AlertDialogFragment;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.BinderFileUtil;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.ChatPermissions;
import com.belrazo.mepsdk.util2.FileActions;
import com.belrazo.mepsdk.util2.PageHelper;
import com.belrazo.mepsdk.util2.PostActivityUtil;
import com.belrazo.util.Log;
import com.belrazo.util.MXKtxKt;

import org.greenrobot.eventbus.EventBus;
import org.parceler.Parcels;

import app.ApplicationDelegate;

import app.binder.list2.SelectBinderFragment;

import app.binder.support.SharedCache;

import app.camera.CameraController;

import app.binder.controller.ChatController;

import app.feed.CoreManager;

import app.feed.model.ActionResult;

import app.util.FileUtils2;

import app.flags.listener.FlagListener;

import app.binder.list.SelectFolderFragment;

import media.CameraSession;

import app.signature.MemberAdapter;

import message.ChatMessage;

import app.pager.AnnotationToolbarCallbacks;
import app.pager.PagerPresenter;
import app.pager.PagerView;
import app.pager.VisibilityListener;

import binder.grid.RearrangeFileFragment;

import app.resources.ArrayRes;
import app.resources.PluralRes;
import app.resources.StringRes;

import session.AppContext;

import app.share.ShareManager;

import app.upload.FileUploadingMgr;

public class PageViewFragment extends PageViewBase implements
        AnnotationToolbarCallbacks, // annotation toolbar's callbacks
        VisibilityListener, PagerView,
        MemberAdapter.OnMemberSelectedListener, CameraController.CameraListener,
        FloatingWindowService.OnCameraButtonClickListener,
        FlagListener, PageLayer.Callback {

    protected PageDetailActionPanel actionPanel;
    protected MenuItem cameraMenuItem;
    protected String[] palette;
    PagerPresenter presenter;
    private String[] altPalette;
    /**
     * The no-argument Handler binds to the looper of the thread creating the fragment.
     */
    private final Handler mainHandler = new Handler();
    private int pageCount = 0;
    private boolean isShown = false;
    private boolean cameraStarted = false;
    private boolean isSigned = false;

    // for animation
    private ConstraintLayout contentLayout;
    private TextView nameText;
    private TextView pageCountText;
    private LinearProgressIndicator progressBar;
    private MaterialButton actionButton;
    /**
     * Set by showWhiteBoardAnnotationTray and read by showPanel.
     */
    private boolean isSigningLocked;

    // for mandatory read
    private View bottomBarView;
    private Button mandatoryReadButton;
    private TextView mandatoryReadHint;
    private MandatoryReadAttachmentVO mandatoryReadAttachment;

    // for local floating camera
    private String signFileKey;
    private CameraSession cameraSession;
    /**
     * Created once on the first floating-camera start.
     */
    private ServiceConnection serviceConnection;
    private FloatingWindowService floatingService;
    private int cameraId;

    private AlertDialogFragment alertDialog;

    /**
     * Refreshes the signing header, progress bar and action button from the current user's signee
     * entry. It does nothing unless there is a presenter, a signature file and a signee for the
     * current user.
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

        int completedCount = mySignee.getSignedCount();
        // A negative signed count is clamped to 0 so it cannot raise the pending total above the
        // element count.
        if (completedCount < 0) {
            completedCount = 0;
        }
        // Pending elements are total minus signed. For example, 5 elements with 2 signed gives 3.
        // This local shadows the pageCount field, which is not updated here.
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
            // Each pending page is worth 100 units, and animateProgress later moves toward
            // pagerCount. With nothing signed and nothing pending, the max would be 0, so the bar
            // is instead set to 100 of 100 and shows as full.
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
            // The label depends on whether the pager count equals the pending count, so it is
            // recomputed on every refresh.
            if (pagerCount == pageCount) {
                actionButton.setText(ApplicationDelegate.getStringById(StringRes.Rearrange_Pages_Submit));
            } else {
                actionButton.setText(ApplicationDelegate.getStringById(StringRes.Web_Embed_Submit));
            }
        }
    }

    private void startFloatingCamera(int cameraId) {
        Log.i("PageView", "startFloatingCamera: cameraId={}", cameraId);
        // From API 23, drawing the floating camera needs overlay permission. Without it, this
        // opens the system overlay settings for this package under request code 0x6d, and the
        // camera is not started on this path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getActivity())) {
            Intent localIntent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                    Uri.parse("package:" + getContext().getPackageName()));
            super.startActivityForResult(localIntent, 0x6d);
        } else {
            Context ctx = getContext();
            if (ctx != null) {
                Intent intent = new Intent(getContext(), FloatingWindowService.class);
                // The connection is created once and reused, so later binds share the same
                // callbacks and the same floatingService field.
                if (serviceConnection == null) {
                    serviceConnection = new ServiceConnection() {
                        @Override
                        public void onServiceConnected(ComponentName className, IBinder service) {
                            Log.i("PageView", "onServiceConnected");
                            // The service can connect after the host activity is gone. In that
                            // case nothing is wired up.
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
                // BIND_AUTO_CREATE starts the service if it is not running. The camera id and
                // status bar height reach it through the bind intent.
                ctx.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private boolean onMenuItem(MenuItem item) {
        onSignatureActionClick(item.getItemId());
        // Every item is forwarded to onSignatureActionClick. Returning false reports the click as
        // unhandled.
        return false;
    }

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
        // If the file may be copied to other binders, a binder picker opens. Otherwise a folder
        // picker opens, limited to this binder.
        if (presenter != null && presenter.canCopyToOtherBinders()) {
            UiUtils.startFragment(getActivity(), Navigator.getActivityClass(8), SelectBinderFragment.class.getName(), bundle,
                    "select_binder_fragment");
        } else {
            UserBinderVO userBinderVO = new UserBinderVO();
            userBinderVO.copyFrom(binderObject.getUserBinder());
            bundle.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
            bundle.putBoolean("arg_jump_to_select_folder_fragment", true);
            UiUtils.startFragment(getActivity(), Navigator.getActivityClass(8), SelectFolderFragment.class.getName(), bundle,
                    "SelectFolderFragment");
        }
    }

    private void performEditableBy() {
        Log.d("PageView", "performEditableBy: ");
        EntityBase entity = getCurrentEntity();
        // Only pages can have their editors set; other entities are only logged.
        if (entity instanceof BinderPage) {
            startActivity(EditableByActivity.createIntent(getContext(), (BinderPage) entity));
        } else {
            Log.w("PageView", "performEditableBy: invalid page type!");
        }
    }

    /**
     * The checks run in order: group conversations never get the camera, then the binder must be
     * ready, then the global camera setting decides.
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

    private void showRenameDialog(EntityBase entity) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setPositiveButton(ApplicationDelegate.getStringById(StringRes.Rename), this);
        builder.setNegativeButton(ApplicationDelegate.getStringById(StringRes.Cancel));
        Bundle bundle = new Bundle();
        EntityBase file = null;
        // Renaming a page renames the file that contains it. A page with no file is passed as a
        // page entity.
        if (entity instanceof BinderPage) {
            file = ((BinderPage) entity).getFile();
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
            // With no display name, the default is built from the page index plus one, so index 0
            // passes 1. If the page is not found (-1), no default text is set.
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

    private void startFullScreenCamera(int cameraId) {
        Log.i("PageView", "startFullScreenCamera");
        if (actionPanel != null) {
            try {
                actionPanel.startFullscreenCameraAt(cameraId);
                setCameraView(actionPanel.getCameraView());
                if (actionPanel.isAnnotationToolbarShown()) {
                    actionPanel.hideAnnotationToolbar();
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
        } else if (entity instanceof BinderPage) {
            file = ((BinderPage) entity).getFile();
        }
        // Nothing opens when the entity is a page with no file.
        if (file != null) {
            BinderFileVO itemVO = new BinderFileVO();
            itemVO.setSignFile(entity instanceof SignatureFile);
            itemVO.copyFrom(file);
            bundle.putParcelable("vo", Parcels.wrap(itemVO));
            UiUtils.startFragmentActivity(getContext(), MXStackActivity.class, RearrangeFileFragment.class, bundle);
        }
    }

    private void performSign(SignatureFile file) {
        // The owner key is recorded even when there is no presenter to start signing.
        signFileKey = ActorNames.getActorKey(file.getOwner());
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
        // The result event is posted before the page closes.
        EventBus.getDefault().post(new ActionResult(222));
        closePage();
    }

    private void updateMandatoryRead(int unreadCount) {
        View view = bottomBarView;
        // All three views must exist, otherwise nothing changes.
        if (view != null && mandatoryReadButton != null && mandatoryReadHint != null) {
            // The bar is shown only for signed content. The attachment is read from the arguments
            // once and then cached.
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
                // When every page must be read, the button stays disabled until the unread count
                // reaches 0, and the hint shows the remaining count.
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

    private void showSignatureMenu(View view, boolean fromActionPanel) {
        SignatureFile signatureFile = presenter.getSignatureFile();
        ChatPermissions cp = new ChatPermissions(binderObject, presenter.isEmpty2());
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        Menu menu = popupMenu.getMenu();
        // Edit Name (-10) and Rearrange (12) are always offered. View Original (0) and Edit
        // Content (11) need both the matching content and the matching permission. Every id is
        // routed through onMenuItem.
        menu.add(0, -10, 0, StringRes.Edit_Name);
        menu.add(0, 12, 0, StringRes.Rearrange_Pages);
        if (BinderFileUtil.hasSignatureSource(signatureFile) && cp.canDownloadSource()) {
            menu.add(0, 0, 0, StringRes.View_Original);
        }
        if (BinderFileUtil.hasSignatureContent(signatureFile) && cp.canEditContent()) {
            menu.add(0, 11, 0, StringRes.Edit_Content);
        }
        popupMenu.setOnMenuItemClickListener(this::onMenuItem);
        popupMenu.show();
    }

    private Folder getBinderFolder() {
        Bundle arguments = getArguments();
        Folder folder = null;
        // Returns null when there are no arguments, no folder entry, or the entry unwraps to null.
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
        // Both buttons report back to this fragment. The file travels in the extras so the
        // listener can tell which file the password is for.
        builder.setNegativeButton(StringRes.Cancel, this);
        builder.setDialogListener(this);

        Bundle bundle = new Bundle();
        BinderFileVO itemVO = new BinderFileVO();
        itemVO.copyFrom(file);
        bundle.putParcelable("entity", Parcels.wrap(itemVO));
        builder.setExtras(bundle);

        super.showDialog(builder.create(), "enter_password_dlg");
    }

    @Override
    public void onScrolled(int oldX, int oldY) {
        if (getPrimaryPage() != null) {
            getPrimaryPage().setPenStrokeWidth(oldY);
        }
    }

    @Override
    public void showPageDetails(BinderPage page, String attachInfo, String markupJson, String docMap) {
        if (presenter != null) {
            // If a chat controller for this binder has an item listener, the click is handed to it
            // and no share options are shown.
            ChatController itemController = (ChatController) SharedCache.getInstance().get(page.getBinderId(), "ChatController");
            if (itemController != null && itemController.getItemListener() != null) {
                itemController.getItemListener().onItemClick(null, new ChatMessage(attachInfo, docMap));
                return;
            }
            // The share manager is a shared singleton, so it is released before being pointed at
            // this presenter, activity and page.
            ShareManager.getInstance().release();
            // The presenter must also implement CollaborationCap, or this cast throws.
            ShareManager.getInstance().setSession((CollaborationCap) presenter);
            ShareManager.getInstance().setActivity(getActivity());
            ShareManager.getInstance().setItem(page);

            boolean hasAttachments = !((CollaborationCap) presenter).getAttachments(page).isEmpty();
            ShareManager.getInstance().showShareOptions(true, hasAttachments, attachInfo, 1);
        }
    }

    @Override
    public void onColorPicked(MeetCameraHost.CameraEvent event) {
        Log.i("PageView", "onStartCamera: cameraId={}", event);
        // Only the camera id is recorded here, with cameraStarted reset. The camera itself is not
        // started by this method; the storage permission request comes first.
        cameraId = event.getCameraId();
        cameraStarted = false;
        requestStoragePermission();
    }

    // for signature file
    protected void applyColorTheme(Signature signature, int iColorIndex) {
        // Both palettes are loaded once and then kept.
        if (palette == null) palette = ApplicationDelegate.getContext().getResources().getStringArray(ArrayRes.signature_colors_variant);
        if (altPalette == null) altPalette = ApplicationDelegate.getContext().getResources().getStringArray(ArrayRes.signature_alt_colors_variant);
        // The index wraps around each palette. For example, index 7 with 5 colors picks entry 2. A
        // negative index gives a negative remainder, so the index must be non-negative. Each entry
        // must be a color string that Color.parseColor accepts.
        int optPalette = Color.parseColor(palette[iColorIndex % palette.length]);
        int altPalette = Color.parseColor(this.altPalette[iColorIndex % this.altPalette.length]);
        User2 orgPerson = signature.getActor();
        signature.setColor(optPalette);
        signature.setAltColor(altPalette);
        signature.setInitials(ActorNames.getInitialsOnly(orgPerson));
        signature.setAnonymous(signature.isAnonymous());
        // Makes this signature the app-wide current one and its main color the annotation color.
        AppContext.getInstance().setCurrentSignature(signature);
        AppContext.getInstance().setAnnotationColor(optPalette);
    }

    @Override
    public void showToastTip() {
        UiUtils.showShortToast(ApplicationDelegate.getContext(), StringRes.Toast_Tip);
    }

    /**
     * Acts only while signing is locked and the current entity is a page. It cancels any upload of
     * the page's file, broadcasts the page to the whiteboard screen and finishes this activity.
     * The local broadcast is delivered asynchronously, after this method returns.
     */
    @Override
    public void showPanel(View view) {
        // switch to white board directly
        if (isSigningLocked) {
            EntityBase entityBase = getCurrentEntity();
            if (entityBase instanceof BinderPage) {
                BinderPage page = (BinderPage) entityBase;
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

        // Set before anything else, so a later showPanel call switches to the whiteboard even if
        // this method returns early below.
        isSigningLocked = true;

        // detect the primary item
        if (getPrimaryPage() != null) {
            // trigger pager page exited
            ((PageFragment) pagerAdapter.getPrimaryItem()).onPageExited();

            // hide the keyboard directly
            actionPanel.hideKeyboard();
            // release & hide annotation toolbar, if needs
            actionPanel.releaseAnnotationToolbar();
        } else {
            Log.i("PageView", "Primary item is null");
            // With no primary page yet, the reload is posted so it runs after the current
            // main-thread pass.
            mainHandler.post(this::reloadPageState);
        }

        // count once again after update the pages
        actionPanel.refreshPageCount();
    }

    @Override
    public void showBinderInfo(String filename, String mimeType, Document2 file) {
        // The filename is parsed as a URI. The download is logged after it is requested.
        FileActions.download2(getActivity(), Uri.parse(filename.toString()), mimeType);

        PostActivityUtil.logFileDownloaded(file);
    }

    @Override
    public void onPause2() {
        super.onPause2();
        // actionPanel is assumed to be set by now, as there is no null check.
        actionPanel.stopSlideshow();
    }

    @Override
    public void onStrokePicked(MeetCameraHost.CameraEvent event) {
        Log.i("PageView", "onSwitchCamera: cameraId={}", event);
        // The facing changes only while the floating service is bound. The full-screen camera is
        // not affected.
        FloatingWindowService service = floatingService;
        if (service != null) {
            service.setFacing(event.getCameraId());
        }
    }

}
