/*
 * Serves as the MembersView for a MeetMembersPresenter that the constructor builds and attaches to
 * itself, after which start() hands it the invite binder, options and contacts. The presenter
 * reports back through the view methods, which show toasts, progress and a limit dialog, open an
 * audio call for an added user, or open live meet once a meet starts.
 */
package com.belrazo.mepsdk.schedule;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import app.ApplicationDelegate;
import app.resources.StringRes;
import binder.members.MemberInviter;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.alerts.ProgressHelper;
import com.belrazo.mepsdk.contact2.ContactInfo;
import com.belrazo.mepsdk.user.UserContactAdapter;
import dialog.AlertDialogBuilder;

import java.util.List;

/**
* MembersView的实现：显示提示和进度，并跳转到通话或会议。
 *
*/
public class BinderActionController implements MembersView {

    private Activity activity;
    private String title;
    private MemberInviter.InviteOptions callback;
    private List<ContactInfo> contacts;
    private EntityListView sheet;

    /**
     * A null activity makes launch a silent no-op.
     */
    public static void launch(Activity context, MemberInviter.InviteOptions callback, List<ContactInfo> contacts) {
        if (context == null) {
            return;
        }
        new BinderActionController(context, null, callback, contacts).start();
    }

    public BinderActionController(Activity context, String title, MemberInviter.InviteOptions callback, List<ContactInfo> contacts) {
        this.activity = context;
        // A null title is replaced by the default_title_format string filled with the current
        // profile's display name.
        this.title = title != null ? title : ApplicationDelegate.getStringWithArgs(StringRes.default_title_format, MyProfileInteractorImpl.getInstance().getSettings().getDisplayName());
        this.callback = callback;
        this.contacts = contacts;

        this.sheet = new MeetMembersPresenter();
        // The presenter is initialized and attached here, before start() calls addEntities, so it
        // can report back through this controller's MembersView methods.
        this.sheet.initialize(null);
        this.sheet.attachView(this);
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showProgress() {
        ProgressHelper.showSimple(activity);
    }

    @Override
    public void hideProgress() {
        ProgressHelper.dismiss2();
    }

    @Override
    public void showLimitError() {
        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        builder.setMessageRes(StringRes.limit_error_message)
               .setPositiveButton(StringRes.button_ok, null);
        builder.showDialog();
    }

    @Override
    public void showLoadingDialog() {
        ProgressHelper.show(activity, ApplicationDelegate.getStringById(StringRes.progress_message));
    }

    @Override
    public void dismiss() {
        // dismiss and hideLoadingDialog both close the progress shown for this activity, while
        // hideProgress uses ProgressHelper.dismiss2 instead.
        ProgressHelper.dismissFor(activity);
    }

    @Override
    public void hideLoadingDialog() {
        ProgressHelper.dismissFor(activity);
    }

    public void start() {
        // callback must be non-null, since its binder field is read directly.
        this.sheet.addEntities(title, this.callback.binder, this.callback, contacts);
    }

    @Override
    public void showMembers(List<ContactInfo> users) {
    }

    @Override
    public void onUserAdded(User2 user) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("call_peer_user", new UserContactAdapter(user));
        // The added user is wrapped in a UserContactAdapter under the call_peer_user key, and the
        // audio call is opened from the application context.
        Navigator.navigateToAudioCall(activity.getApplicationContext(), null, bundle);
    }

    @Override
    public void refreshPresence(List<ContactInfo> users) {
    }

    @Override
    public void onMeetStarted() {
        // The SMS and email flags from the invite options are applied to LiveMeetManager before
        // the live meet screen is opened.
        LiveMeetManager.getInstance().applyMeetFlags(callback.smsEnabled, callback.emailEnabled);
        Navigator.openLiveMeetMode2Default(ApplicationDelegate.getContext(), null);
    }
}
