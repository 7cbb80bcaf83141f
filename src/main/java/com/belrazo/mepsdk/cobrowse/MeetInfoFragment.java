/*
 * Shows details of the current meeting. It sets a toolbar whose close icon finishes the activity,
 * and fills in the owner's display name, the formatted meeting ID, the meeting URL and a status
 * row chosen by MeetUtils permissions. When the user taps the invite button, it asks
 * LiveMeetManager for dial-in sign info. It then builds an invite text from the URL, password, ID
 * and dial-in details and passes it to TextShare.
 */
package com.belrazo.mepsdk.cobrowse;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.ApplicationDelegate;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.SignInfo;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepsdk.helpers.MeetUtils;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.BinderUtil;

import app.feed.CoreManager;

import java.util.List;

import app.resources.DrawableRes;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.share.TextShare;
import app.ui.BaseFragment2;
import app.util2.StringUtils;

public class MeetInfoFragment extends BaseFragment2 implements View.OnClickListener {
    private BinderEntity meeting;
    private Toolbar toolbar;
    private ImageView inviteButton;
    private TextView titleView;
    private TextView dateView;
    private TextView statusView;
    private TextView detailView;
    private TextView ownerView;
    private LinearLayout statusContainer;
    private ConstraintLayout bannerLayout;

    /**
     * Requires meeting to be non-null. onViewCreated calls this only after its null check. The
     * delete check comes first, so a binder that passes both checks shows the Meeting_id label
     * with the fixed no-password text, not its password.
     */
    private void updateStatus() {
        BinderEntity binder = meeting;
        if (MeetUtils.canDeleteMeetEntity(binder)) {
            statusContainer.setVisibility(View.VISIBLE);
            statusView.setText(getResources().getString(StringRes.Meeting_id));
            detailView.setText(getResources().getString(StringRes.Meet_ID_no_password));
        } else if (MeetUtils.canEditMeetEntity(binder)) {
            statusContainer.setVisibility(View.VISIBLE);
            statusView.setText(getResources().getString(StringRes.Meet_ID));
            detailView.setText(binder.getPassword());
        } else {
            statusContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the first selected SignInfo, or none when the list is null or nothing is selected. Four
     * cases follow. With a selected entry and a password, it uses dial_in_pwd_content with the
     * URL, password, ID, "name email" and dial-in URL. With a password and no entry, it uses
     * pwd_content with the password and URL. With an entry and no password, it uses
     * dial_in_content. With neither, it uses the bare meeting URL.
     */
    private void shareInviteMessage(List<SignInfo> infos) {
        String message = LiveMeetManager.getInstance().getMeetUrl();
        SignInfo si = null;
        if (infos != null) {
            for (SignInfo s : infos) {
                if (s.isSelected()) {
                    si = s;
                    break;
                }
            }
        }
        // A meeting counts as protected only if it is non-null, flagged protected and has a
        // non-empty password. A protected flag with an empty password falls through to the
        // unprotected cases.
        boolean protectedMeeting = meeting != null && meeting.isProtected()
                && !StringUtils.isNullOrEmpty(meeting.getPassword());
        if (si != null && protectedMeeting) {
            message = String.format(ApplicationDelegate.getStringById(StringRes.dial_in_pwd_content),
                    LiveMeetManager.getInstance().getMeetUrl(), meeting.getPassword(),
                    LiveMeetManager.getInstance().getMeetId(),
                    si.getName() + " " + si.getEmail(),
                    ApplicationDelegate.getInstance().getDialInUrl());
        } else if (si == null && protectedMeeting) {
            message = String.format(ApplicationDelegate.getStringById(StringRes.pwd_content),
                    meeting.getPassword(),
                    LiveMeetManager.getInstance().getMeetUrl());
        } else if (si != null && !protectedMeeting) {
            message = String.format(ApplicationDelegate.getStringById(StringRes.dial_in_content),
                    LiveMeetManager.getInstance().getMeetUrl(),
                    LiveMeetManager.getInstance().getMeetId(), si.getName() + " " + si.getEmail(),
                    ApplicationDelegate.getInstance().getDialInUrl());
        }
        // Only the bare-URL case can be empty or null here. TextUtils.isEmpty covers both, so
        // nothing is shared then.
        if (!TextUtils.isEmpty(message)) {
            TextShare.shareText(message);
        }
    }

    @Override
    public void onClick(View v) {
        // An error or an empty success both fall back to getTelephoneNumbers. That list may be
        // null, and shareInviteMessage treats null as having no selected entry.
        LiveMeetManager.getInstance().getMeetTelConf(LiveMeetManager.getInstance().getMeetId(),
                new Callback<List<SignInfo>>() {

                    @Override
                    public void onError(int errCode, String errMsg) {
                        shareInviteMessage(LiveMeetManager.getInstance().getTelephoneNumbers());
                    }

                    @Override
                    public void onSuccess(List<SignInfo> infos) {
                        if (infos != null && infos.size() > 0) {
                            shareInviteMessage(infos);
                        } else {
                            shareInviteMessage(LiveMeetManager.getInstance().getTelephoneNumbers());
                        }
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.fragment_meet_info, container, false);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation closes the whole activity, and the item is still passed to super.
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = view.findViewById(ViewIds.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // setHasOptionsMenu is called only when both the activity and its action bar exist, so the
        // close item works only in that case.
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeAsUpIndicator(DrawableRes.btn_close_selector);
                setHasOptionsMenu(true);
                actionBar.setTitle(LiveMeetManager.getInstance().getMeetName());
            }
        }
        titleView = view.findViewById(ViewIds.tv_name);
        dateView = view.findViewById(ViewIds.tv_meet_id);
        statusView = view.findViewById(ViewIds.tv_status);
        detailView = view.findViewById(ViewIds.tv_status_detail);
        bannerLayout = view.findViewById(ViewIds.banner_layout);
        // Assumes the user manager always has a current user, because the call chain has no null
        // checks.
        bannerLayout.setVisibility(CoreManager.getInstance().getUserManager().getCurrentUser().isBannerEnabled()
                ? View.VISIBLE : View.GONE);
        ownerView = view.findViewById(ViewIds.tv_owner);
        statusContainer = view.findViewById(ViewIds.status_layout);
        inviteButton = view.findViewById(ViewIds.iv_invite);
        inviteButton.setOnClickListener(this);
        // The formatted ID is set before the meeting check, so it is already filled in even when
        // the activity is then finished.
        dateView.setText(BinderUtil.formatPhone(LiveMeetManager.getInstance().getMeetId()));
        meeting = LiveMeetManager.getInstance().getBinderObject();
        if (meeting == null) {
            // Finishing and returning keeps updateStatus from running with a null meeting.
            getActivity().finish();
            return;
        }
        // titleView shows the owner's display name, and ownerView below receives the meeting URL.
        titleView.setText(ActorNames.getDisplayName(meeting.getOwner()));
        updateStatus();
        ownerView.setText(LiveMeetManager.getInstance().getMeetUrl());
    }
}
