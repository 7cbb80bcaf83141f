/*
 * Hosts the member-picking screen and routes the chosen contacts back to whoever opened it. The
 * static builders sort a list of ContactInfo into four parcelled lists by target type (users,
 * Google contacts, local contacts, teams), plus two flags and an invite type. onCreate hands all
 * of the intent's extras to an AddMembersFragment and registers itself as that fragment's
 * selection callback. When the fragment reports a selection, onSelected reads the invite type back
 * from the intent and may stop at a board-size cap. It then either returns the contacts as an
 * activity result or passes them to handleResult, which posts an EventBus ActionResult or sets a
 * result before finishing.
 */
package com.belrazo.mepsdk.invitation;

import app.feed.model.ActionResult;
import app.mvp.Presenter;
import app.mvp.PresenterImpl;
import app.mvp.PresenterView;
import app.resources.LayoutRes;
import app.resources.ViewIds;
import app.ui.BaseActivity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.GoogleContact;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.contact2.ContactInfo;
import com.belrazo.mepsdk.util2.FragmentDialogHelper;
import com.belrazo.mepsdk.util2.UserCapUtil;
import com.belrazo.mepsdk.workflow.AddMembersFragment;
import com.belrazo.mepsdk.workflow.MemberSelectionListener;

import org.greenrobot.eventbus.EventBus;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

public class InviteActivity extends BaseActivity implements View.OnClickListener, PresenterView, MemberSelectionListener.SelectionCallback {

    /**
     * The same object as addMembersFragment, seen through the selection interface; assigned in
     * onCreate.
     */
    private MemberSelectionListener membersView;
    private Presenter presenter;
    private AddMembersFragment addMembersFragment = null;
    /**
     * Read from the intent extra session_users_limitation_enabled, defaulting to true; it only
     * gates the session-size check for types 7, 22 and 23.
     */
    private boolean limitationEnabled = true;

    /**
     * Builds the intent with email support and private meetings off and invite type 0.
     */
    public static Intent createIntent(Context mContext, List<ContactInfo> mContactEntityList) {
        return createIntentWithFlags(mContext, mContactEntityList, false, false);
    }


    /**
     * Same as createIntent, but the caller chooses the invite type.
     */
    public static Intent createIntentWithType(Context mContext, List<ContactInfo> mContactEntityList, int type) {
        return buildIntent(mContext, mContactEntityList, false, false, type);
    }

    public static Intent createIntentWithFlags(Context mContext, List<ContactInfo> mContactEntityList, boolean support_email, boolean enablePrivate) {
        return buildIntent(mContext, mContactEntityList, support_email, enablePrivate, 0);
    }

    /**
     * A null or empty list leaves out all four list extras, while the two flags and invite_type
     * are always written.
     */
    public static Intent buildIntent(Context mContext, List<ContactInfo> mContactEntityList, boolean support_email, boolean enablePrivate,
                                     int FeedActionType) {
        Intent intent = new Intent(mContext, InviteActivity.class);
        // Starting an activity from an application context needs a new task; an activity context
        // keeps the current task.
        if (mContext instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        Bundle b = new Bundle();
        if (mContactEntityList != null && !mContactEntityList.isEmpty()) {
            ArrayList<EntityVO> userList = new ArrayList<EntityVO>();
            ArrayList<GoogleContact> emailList = new ArrayList<GoogleContact>();
            ArrayList<LocalContact> phoneNumList = new ArrayList<LocalContact>();
            ArrayList<UserTeamVO> teamList = new ArrayList<UserTeamVO>();
            // Each contact lands in at most one list, chosen by the runtime type of its target;
            // targets of any other type are not carried over.
            for (ContactInfo tmp : mContactEntityList) {
                if (tmp.getTarget() instanceof User2) {
                    // Users are not parcelled whole: only their id and object id are copied into a
                    // UserObjectVO.
                    EntityBase user = (User2) tmp.getTarget();
                    EntityVO userObjectVO = new UserObjectVO();
                    userObjectVO.setItemId(user.getId());
                    userObjectVO.setObjectId(user.getObjectId());
                    userList.add(userObjectVO);
                } else if (tmp.getTarget() instanceof GoogleContact) {
                    emailList.add((GoogleContact) tmp.getTarget());
                } else if (tmp.getTarget() instanceof LocalContact) {
                    phoneNumList.add((LocalContact) tmp.getTarget());
                } else if (tmp.getTarget() instanceof UserTeam) {
                    UserTeamVO userTeamVO = new UserTeamVO();
                    userTeamVO.copyFrom((UserTeam) tmp.getTarget());
                    teamList.add(userTeamVO);
                }
            }
            // All four lists are written even when some are empty, e.g. a list of only User2
            // targets still yields three empty lists.
            b.putParcelable("extra_invited_members", Parcels.wrap(userList));
            b.putParcelable("extra_invited_emails", Parcels.wrap(emailList));
            b.putParcelable("extra_invited_phone_nums", Parcels.wrap(phoneNumList));
            b.putParcelable("extra_invited_teams", Parcels.wrap(teamList));
        }
        b.putBoolean("invite_support_email", support_email);
        b.putBoolean("invite_enable_private_meeting", enablePrivate);
        intent.putExtras(b);
        intent.putExtra("invite_type", FeedActionType);
        return intent;
    }

    private void showLimitDialog(long selectedCount, long sizeLimit) {
        // The count is narrowed to int for the dialog helper.
        UserCapUtil.showUserLimitDialog(this, (int) selectedCount, sizeLimit, 0);
    }

    /**
     * Falls back to 0 when the intent has no extras, which happens only when it was not made by
     * buildIntent.
     */
    private int getInviteType() {
        if (getIntent().getExtras() == null)
            return 0;
        else
            return getIntent().getExtras().getInt("invite_type", 0);

    }


    /**
     * Sends the selection on the default EventBus with code 207 instead of as an activity result.
     */
    private void postSelectedMembers(List<ContactInfo> contactList) {
        ActionResult event = new ActionResult(contactList, 207);
        EventBus.getDefault().post(event);
    }

    /**
     * Same as postSelectedMembers but with code 137.
     */
    private void postInvitedMembers(List<ContactInfo> contactList) {
        ActionResult event = new ActionResult(contactList, 137);
        EventBus.getDefault().post(event);
    }

    /**
     * Produces an intent with no contact lists, type 0 and both flags false.
     */
    public static Intent createDefaultIntent(Context mContext) {
        return createIntent(mContext, null);
    }

    /**
     * Handles the invite types that onSelected does not answer directly. The cap check receives
     * mMembersCount - 1, e.g. 5 members are checked as 4; when the check returns true, the method
     * returns and the activity stays open.
     */
    public void handleResult(int requestType, List<ContactInfo> contactList, int mMembersCount) {
        switch (requestType) {
            case 5: {
                // the session user limit is always enforced here
                if (UserCapUtil.checkSessionUsersLimit(true, mMembersCount - 1))
                    return;
                postInvitedMembers(contactList);
                finish();
            }
            break;
            case 7:
            case 22:
            case 23: {
                // Unlike type 5, these types skip the check when the intent turned limitation off.
                if (limitationEnabled && UserCapUtil.checkSessionUsersLimit(true, mMembersCount - 1))
                    return;
                Intent data = new Intent();
                data.putParcelableArrayListExtra("contacts", (ArrayList) contactList);
                setResult(RESULT_OK, data);
                finish();
            }
            break;
            case 21: {
                // Type 21 goes out without any cap check.
                postSelectedMembers(contactList);
                finish();
            }
            break;
            // Any other type finishes without calling setResult, so the caller gets the default
            // canceled result.
            default:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(LayoutRes.ACTIVITY_INVITE);

        Intent intent = getIntent();
        // Read before the fragment is wired so handleResult sees the intent's value for the whole
        // session.
        limitationEnabled = intent.getBooleanExtra("session_users_limitation_enabled", true);
        FragmentManager fm = getSupportFragmentManager();
        int id = ViewIds.ADD_MEMBERS_CONTAINER;
        // A fragment already in the container is reused, so recreating the activity does not add a
        // second one.
        addMembersFragment = (AddMembersFragment) FragmentDialogHelper.findFragment(fm, id);
        if (addMembersFragment == null) {
            addMembersFragment = new AddMembersFragment();
            Bundle bundle = new Bundle();
            if (intent.getExtras() != null)
                bundle.putAll(intent.getExtras());
            FragmentDialogHelper.addFragment(getSupportFragmentManager(), addMembersFragment, bundle, "AddMembersFragment", id);
        }

        membersView = addMembersFragment;
        // Set on every creation, whether the fragment was found or newly added.
        membersView.setCallback(this);
        presenter = new PresenterImpl();
        presenter.onSuccess(null);
        presenter.attach(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onSelected(List<ContactInfo> entityList, List<Object> userVoList, int members, Bundle bundle) {
        int inviteType = getInviteType();

        // check the board user cap before accepting the selection
        if (inviteType == 1 ||
            inviteType == 26 ||
            inviteType == 27) {
            long sizeLimit = UserCapUtil.getBoardUsersMax();
            long selectedCount = (long) members;
            // A limit of 0 means no cap; e.g. with a limit of 50, 51 members show the dialog and
            // keep the activity open, while 50 pass.
            if (selectedCount > sizeLimit && sizeLimit != 0) {
                showLimitDialog(selectedCount, sizeLimit);
                return;
            }
        }

        // These types return the selection directly; types 1, 26 and 27 only get here after the
        // board cap has passed.
        if (inviteType == 0 ||
                inviteType == 1 ||
                inviteType == 26 ||
                inviteType == 27 ||
                inviteType == 28 ||
                inviteType == 29 ||
                inviteType == 24) {
            Intent data = new Intent();
            data.putParcelableArrayListExtra("contacts", (ArrayList) entityList);
            if (bundle != null)
                data.putExtras(bundle);
            setResult(RESULT_OK, data);
            finish();
        } else {
            // Remaining types, e.g. 5, 7, 21, 22 or 23, go through handleResult.
            handleResult(inviteType, entityList, members);
        }
    }

}
