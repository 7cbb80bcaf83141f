/*
 * Shows the signees of a signature file, one row each with a status and, where allowed, a menu for
 * changing the signer. onCreate reads the document, role mappings, preview type and binder id from
 * the arguments into fields and the shared SignState. onViewCreated builds the adapter and
 * attaches the presenter, and refresh refills the list from the file. Choosing change signer runs
 * startSign, which stores the signee and the resolved signer in SignState and launches the
 * reassign activity. Its result goes through SignCallback and SignResultCallback, which read and
 * then clear that same state.
 */
package signature;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import app.feed.CoreManager;
import signature.SignatureHelper;
import app.feed.model.ActionResult;
import app.ui.MvpFragment;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.util.CollectionUtils;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.ObjectRef;
import com.belrazo.binder.model.entity.Signature;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.entity.Workflow;
import com.belrazo.binder.model.entity.WorkflowRole;
import com.belrazo.binder.model.entity.WorkflowStep;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderSigneeVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.alerts.ObjectListAdapter;
import com.belrazo.mepsdk.contact2.ContactInfo;
import com.belrazo.mepsdk.helpers.MepUiUtil;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.BinderActionUtil;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.WorkflowUtil;
import com.belrazo.mepsdk.widget.CoverViews;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.parceler.Parcels;

/**
 * Acts as the SignatureView passed to presenter.attachView in onViewCreated.
 */
public class SignStatusFragment extends MvpFragment<SignStatusPresenter> implements SignatureView {
    private static final String TAG = "SignStatusFragment";
    /**
     * Root view inflated in onCreateView; setAdapter searches it and SignResultCallback anchors
     * its snackbar on it, so it is null until onCreateView runs.
     */
    View view;
    /**
     * Set from the workflow_step_object_mock argument; when true, the step item id comes from a
     * separate argument and rows are matched by sequence against the real signees.
     */
    public boolean mockStepObject = false;
    /**
     * Shared with SignCallback and SignResultCallback, which read binderId, stepItemId, signer and
     * signee from it and clear signer and signee after a successful sign.
     */
    SignState state = new SignState();
    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * fragment is created; results go to onSignResult.
     */
    private final ActivityResultLauncher<Intent> signLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), this::onSignResult);
    private SigneeAdapter adapter;
    private SignatureFile signatureFile;
    /**
     * Maps a signee sequence number to a role string; read only by preview types 100 and 101.
     */
    private SparseArray<String> signeeMapping;
    /**
     * Keys are matched as substrings of the mapped role string, and the values are the names shown
     * for preview type 100.
     */
    private Map<String, String> roleLabels;
    private String documentName;
    /**
     * Chooses the naming branch in showAssigneeName: 100, 101 or 102, where 102 is the default
     * when the argument is absent.
     */
    private int previewType;
    private Map<String, ContactInfo<ObjectRef>> assignedRoles;
    /**
     * Real signees read from workflow_esign_real_signees; it stays null when that list is absent
     * or empty, and then resolveSignee returns its input unchanged.
     */
    private List<Signature> signees;

    /**
     * Builds a BinderEntity from state.binderId on each call and returns its workflow, or null
     * when the binder is not a workflow.
     */
    private Workflow getSignStep() {
        BinderEntity be = new BinderEntity(state.binderId);
        if (be.isWorkflow()) {
            return be.getWorkflow();
        }
        return null;
    }

    /**
     * OK in the owner alert dialog ends the host activity through showNotice.
     */
    private void onSignDialogOk(DialogInterface dialog, int which) {
        showNotice();
    }

    /**
     * Results that arrive with no pending signee are dropped. Otherwise the invite helper gets a
     * SignCallback, which goes on to call signDocument.
     */
    private void onSignResult(ActivityResult result) {
        if (state.signee == null) {
            return;
        }
        BinderActionUtil.handleInviteResult(result, state.binderId, new SignCallback(this));
    }

    /**
     * Decides whether a row offers change signer. Every check must pass: arguments exist and a
     * binder id is known, reassign is enabled or the binder is a workflow, the signature status is
     * 1 or 2, the reassign rule allows the current member, the file creator and the signee's
     * contact, and chat can be started in the binder. The first failed check returns false.
     */
    private boolean canSign(Signature signee) {
        if (getArguments() == null) {
            return false;
        }
        if (TextUtils.isEmpty(state.binderId)) {
            return false;
        }
        BinderEntity be = new BinderEntity(state.binderId);
        // Non-workflow binders need the reassign switch, while workflow binders skip it.
        if (!CoreManager.getInstance().getBinderManager().isReassignEnabled() && !be.isWorkflow()) {
            return false;
        }
        int status = signee.getSignatureStatus();
        boolean statusOk = status == 2 || status == 1;
        if (!statusOk) {
            return false;
        }
        BoardUser me = be.getCurrentMember();
        // Goes through resolveSignee so that in mock mode the contact comes from the real signee
        // with the same sequence.
        User2 signerContact = resolveSignee(signee).getContact();
        BoardUser sender = signatureFile.getCreator();
        boolean signeeValid = BinderActionUtil.canReassignAction(me, sender, signerContact, true);
        if (!signeeValid) {
            return false;
        }

        return BinderUtil.canInitiateChat(be);
    }

    /**
     * In mock mode, returns the first real signee whose sequence equals the row's. With mock off,
     * no real list, or no match, the input itself is returned. For example, row sequence 2 with
     * real signees at sequences 1 and 2 returns the second real one.
     */
    private Signature resolveSignee(Signature signee) {
        if (!mockStepObject) {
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

    /**
     * Called from the row menu and from SignCallback's retry dialog. state.signee must be set
     * before resolveSigner runs, because resolveSigner reads it.
     */
    final void startSign(Signature signee) {
        state.signee = resolveSignee(signee);
        resolveSigner();

        BinderEntity be = new BinderEntity(state.binderId);
        // A new SignatureFile keyed by the binder and step item ids is used to look up the
        // workflow step, not the field of the same name.
        SignatureFile signatureFile = new SignatureFile();
        signatureFile.setObjectId(state.binderId);
        signatureFile.setId(state.stepItemId);
        WorkflowStep step = signatureFile.getWorkflowStep();
        // newStep is true only for a workflow binder whose step exists and has status 0.
        boolean newStep = be.isWorkflow() && step != null && step.getStatus() == 0;
        Intent intent = BinderActionUtil.createReassignMemberIntent(requireActivity(), state.binderId, state.signer, !be.isWorkflow(), newStep, true, true, null);
        signLauncher.launch(intent);
    }

    /**
     * Stores the signer as one of these: null when there is no contact; the contact itself for a
     * placeholder id or when it is already a BoardUser; otherwise the binder member with the same
     * user id, then a removed user with that id, else null.
     */
    private void resolveSigner() {
        User2 signerContact = state.signee.getContact();
        if (signerContact == null) {
            state.signer = null;
            return;
        }
        if (signerContact.isPlaceholderId()) {
            // signee is a workflow role, so use it as signer
            state.signer = signerContact;
            return;
        }

        if (!(signerContact instanceof BoardUser)) {
            // signee is not a board user, choose the matching board member as signer
            BinderEntity be = new BinderEntity(state.binderId);
            state.signer = null;
            // Current members are searched before removed users, so an active membership is
            // preferred when both match.
            List<BoardUser> users = be.getMembers();
            for (BoardUser member : users) {
                if (member.getUserId().equals(signerContact.getUserId())) {
                    state.signer = member;
                    break;
                }
            }
            if (state.signer == null) {
                // check inactive users
                users = be.getDistinctRemovedUsers();
                for (BoardUser member : users) {
                    if (member.getUserId().equals(signerContact.getUserId())) {
                        state.signer = member;
                        break;
                    }
                }
            }
        } else {
            state.signer = (BoardUser) signerContact;
        }
    }

    /**
     * Works only after onCreateView, since it looks up the list in the inflated view.
     */
    private void setAdapter(ListAdapter listAdapter) {
        ListView listView = view.findViewById(ViewIds.signee_list);
        listView.setAdapter(listAdapter);
    }

    private void showNotice() {
        UiUtils.finishActivity(getActivity());
    }

    /**
     * Refills from the signature file's own signees, not from the signees field, and then
     * reattaches the adapter to the list.
     */
    @Override
    public void refresh() {
        adapter.clear();
        adapter.addAll(signatureFile.getSignees());
        setAdapter(adapter);
    }

    /**
     * Returns 0 when there is no presenter, binder or workflow. Rows treat the value 30 as
     * canceled.
     */
    protected int getWorkflowStatus() {
        if (presenter != null && presenter.getBinder() != null) {
            Workflow step = presenter.getBinder().getWorkflow();
            if (step != null) {
                return step.getStatus();
            }
        }
        return 0;
    }

    @Override
    public void updateUi() {
        refresh();
    }

    /**
     * The message is formatted with documentName, which onCreate sets to the creator's name.
     */
    public void showSignConfirm() {
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(requireActivity())
                .setMessage(getString(StringRes.owner_alert_message, documentName))
                .setPositiveButton(StringRes.ok, this::onSignDialogOk)
                .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The presenter is created here, so it is null before onCreate; getWorkflowStatus checks
        // for that.
        presenter = new SignatureFilePresenter();
        org.greenrobot.eventbus.EventBus.getDefault().register(this);

        BinderFileVO binderFileVO = null;
        if (getArguments() != null) {
            binderFileVO = Parcels.unwrap(getArguments().getParcelable("BinderFileVO"));
            signatureFile = binderFileVO.toSignatureFile();
            documentName = ActorNames.getName(signatureFile.getCreator());
            signeeMapping = Parcels.unwrap(getArguments().getParcelable("workflow_esign_signees"));
            // Falls back to 102 when the argument is missing.
            previewType = getArguments().getInt("workflow_preview_type", 102);
            assignedRoles = Parcels.unwrap(getArguments().getParcelable("workflow_assigned_roles"));
            roleLabels = Parcels.unwrap(getArguments().getParcelable("workflow_role_labels"));
            mockStepObject = getArguments().getBoolean("workflow_step_object_mock", false);
            // In mock mode the step item id comes from its own argument instead of the file id.
            if (mockStepObject) {
                state.stepItemId = getArguments().getString("workflow_not_started_step_item_id");
            } else {
                state.stepItemId = signatureFile.getId();
            }
            List<BinderSigneeVO> signeeList = Parcels.unwrap(getArguments().getParcelable("workflow_esign_real_signees"));
            if (signeeList != null && !signeeList.isEmpty()) {
                Log.d(TAG, "onCreate: init with real signees");
                signees = new ArrayList<>(signeeList.size());
                for (BinderSigneeVO vo : signeeList) {
                    Signature signee = vo.toBinderSignee();
                    signees.add(signee);
                    // The first non-empty object id among the real signees becomes the binder id.
                    if (TextUtils.isEmpty(state.binderId)) {
                        state.binderId = signee.getObjectId();
                    }
                }
            }
        }

        UserBinderVO userBinderVO = Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
        if (userBinderVO != null) {
            UserBinder userBinder = userBinderVO.toUserBinder();
            BinderEntity binder = new BinderEntity();
            binder.setObjectId(userBinder.getBinderId());
            presenter.setBinder(binder);
            // The binder id in state is filled at most once, in this order: real signees,
            // UserBinderVO, key_binder_id. setBinder is called by both of the last two sources, so
            // key_binder_id wins for the presenter when both are given.
            if (TextUtils.isEmpty(state.binderId)) {
                state.binderId = binder.getObjectId();
            }
        }
        String binderId = getArguments().getString("key_binder_id", "");
        if (!TextUtils.isEmpty(binderId)) {
            BinderEntity binder = new BinderEntity();
            binder.setObjectId(binderId);
            presenter.setBinder(binder);
            if (TextUtils.isEmpty(state.binderId)) {
                state.binderId = binderId;
            }
        }
        // presenter.initialize runs after the setBinder calls and only when a BinderFileVO was
        // read.
        if (binderFileVO != null) {
            presenter.initialize(binderFileVO);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        view = inflater.inflate(LayoutRes.fragment_sign_status, container, false);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate.
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The home button enabled in onViewCreated closes the activity.
            case android.R.id.home:
                getActivity().finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Acts only on result code 221 and only when real signees were loaded. It replaces signees
     * with those of a SignatureFile rebuilt from the step item and binder ids, so later
     * resolveSignee lookups use the new list, and then redraws the rows.
     */
    @org.greenrobot.eventbus.Subscribe
    public void onSubscribeEvent(ActionResult result) {
        if (result.getCode() == 221) {
            if (signees != null && signees.size() > 0) {
                SignatureFile file = new SignatureFile();
                file.setId(state.stepItemId);
                file.setObjectId(state.binderId);
                this.signees = file.getSignees();
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(ViewIds.toolbar);

        if (getActivity() instanceof AppCompatActivity) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (bar != null) {
                bar.setDisplayHomeAsUpEnabled(true);
                // A blank title is set first so the toolbar's first child, if it is a TextView,
                // can be set to ellipsize in the middle before the file name goes in.
                bar.setTitle(" ");
                View titleView = toolbar.getChildAt(0);
                if (titleView instanceof TextView) {
                    ((TextView) titleView).setEllipsize(TextUtils.TruncateAt.MIDDLE);
                }
                bar.setTitle(signatureFile.getName());
            }
        }

        // The adapter is created before attachView so presenter callbacks such as refresh
        // find it.
        adapter = new SigneeAdapter(getContext());
        presenter.attachView(this);
    }

    /**
     * Holds the ids and the signee and signer of the sign flow in progress; signer and signee are
     * null when no flow is pending.
     */
    public static final class SignState {
        public String binderId;
        public String stepItemId;
        public User2 signer;
        public Signature signee;
    }

    /**
     * newView stores a SigneeViewHolder as the row's tag, and bindView reads it back to fill the
     * row.
     */
    private class SigneeAdapter extends ObjectListAdapter<Signature> {
        public SigneeAdapter(Context context) {
            super(context);
        }

        @Override
        protected View newView(Context context, int position, ViewGroup parent, int viewType) {
            SigneeViewHolder holder = new SigneeViewHolder();
            View view = LayoutInflater.from(context).inflate(LayoutRes.item_sign_status, null);
            holder.avatar = view.findViewById(ViewIds.signee_avatar);
            holder.verifiedIcon = view.findViewById(ViewIds.signee_verified_icon);
            holder.nameView = view.findViewById(ViewIds.signee_name);
            holder.subtitleView = view.findViewById(ViewIds.signee_subtitle);
            holder.commentView = view.findViewById(ViewIds.signee_comment);
            holder.menuButton = view.findViewById(ViewIds.signee_menu);
            holder.statusView = view.findViewById(ViewIds.signee_status);
            holder.headerDivider = view.findViewById(ViewIds.header_divider);
            holder.footerDivider = view.findViewById(ViewIds.footer_divider);
            view.setTag(holder);
            return view;
        }

        @Override
        protected void bindView(View view, Context context, int position) {
            Signature signee = (Signature) getItem(position);
            SigneeViewHolder holder = (SigneeViewHolder) view.getTag();
            bindSigneeRow(holder, signee);
            // The header divider is hidden on the first row only.
            holder.headerDivider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        }

        /**
         * Subtitle, comment and footer are reset on every bind because row views are reused. A
         * workflow status of 30 with an unfinished file marks the row canceled and hides the menu.
         * Otherwise the signature status sets the text: 0 not started, 1 waiting (or canceled
         * under status 30), 2 in progress or awaiting, 3 declined with time and comment, 4 signed
         * with time, 5 canceled.
         */
        private void bindSigneeRow(SigneeViewHolder holder, Signature signee) {
            showAssigneeName(signee, holder);
            holder.subtitleView.setVisibility(View.GONE);
            holder.commentView.setVisibility(View.GONE);
            holder.footerDivider.setVisibility(View.INVISIBLE);

            if (getWorkflowStatus() == 30 && !signatureFile.isCompleted()) {
                holder.statusView.setText(StringRes.status_canceled);
                holder.menuButton.setVisibility(View.INVISIBLE);
                holder.menuButton.setOnClickListener(null);
            } else {
                switch (signee.getSignatureStatus()) {
                    case 0:
                        holder.statusView.setText(StringRes.status_not_started);
                        break;
                    case 1:
                        if (getWorkflowStatus() == 30) {
                            holder.statusView.setText(StringRes.status_canceled);
                        } else {
                            holder.statusView.setText(StringRes.status_waiting);
                        }
                        break;
                    case 2:
                        if (SignatureHelper.isInProgress(signee)) {
                            holder.statusView.setText(StringRes.status_in_progress);
                        } else {
                            holder.statusView.setText(StringRes.status_awaiting_signature);
                        }
                        break;
                    case 3:
                        holder.statusView.setText(StringRes.status_declined);
                        holder.subtitleView.setVisibility(View.VISIBLE);
                        holder.commentView.setVisibility(View.VISIBLE);
                        String viewingText = holder.statusView.getContext().getString(StringRes.declined_at);
                        String time = AndroidUtils.formatDateTime(holder.subtitleView.getContext(), signee.getUpdatedTime());
                        // Label and formatted time are joined with two spaces.
                        String text = viewingText + "  " + time;
                        holder.subtitleView.setText(text);
                        if (!TextUtils.isEmpty(signee.getMsg())) {
                            // The decline message is wrapped in double quotes; with no message the
                            // comment view stays hidden.
                            holder.commentView.setText(String.format("\"%s\"", signee.getMsg()));
                        } else {
                            holder.commentView.setVisibility(View.GONE);
                        }
                        break;
                    case 4:
                        holder.statusView.setText(StringRes.status_signed);
                        holder.subtitleView.setVisibility(View.VISIBLE);
                        String viewedText = holder.statusView.getContext().getString(StringRes.status_signed);
                        String viewedTime = AndroidUtils.formatDateTime(holder.subtitleView.getContext(), signee.getUpdatedTime());
                        String viewedStr = viewedText + " " + viewedTime;
                        holder.subtitleView.setText(viewedStr);
                        break;
                    case 5:
                        holder.statusView.setText(StringRes.status_canceled);
                        break;
                }

                // The listener is cleared when canSign fails, so a reused row keeps no click
                // handler from an earlier signee.
                if (canSign(signee)) {
                    holder.menuButton.setVisibility(View.VISIBLE);
                    holder.menuButton.setOnClickListener(v -> showSignMenu(holder, signee, v));
                } else {
                    holder.menuButton.setVisibility(View.INVISIBLE);
                    holder.menuButton.setOnClickListener(null);
                }
            }
        }

        /**
         * Adds one item with id 2022, which onSignMenuItemClick checks before starting the change
         * of signer.
         */
        private void showSignMenu(SigneeViewHolder holder, Signature signee, View v) {
            PopupMenu popup = new PopupMenu(requireActivity(), holder.menuButton);
            Menu menu = popup.getMenu();
            menu.add(Menu.NONE, 2022, Menu.NONE, StringRes.change_signer);
            popup.setOnMenuItemClickListener(item -> onSignMenuItemClick(signee, item));
            popup.show();
        }

        /**
         * Sets the row avatar and name according to previewType. 100 shows the role label whose
         * key is contained in the role mapped to the signee's sequence. 101 shows the contact or
         * team assigned to such a role. 102 shows the resolved signee's role, team or user.
         * Unmatched cases, other types and a missing contact fall through to the signee's own
         * contact.
         */
        private void showAssigneeName(Signature signee, SigneeViewHolder holder) {
            if (previewType == 100) {
                Log.d(TAG, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, mSigneeMapping={}", signeeMapping);
                String signeeRole = "";
                if (signeeMapping != null) {
                    // The first mapping key equal to the signee's sequence wins. For example,
                    // sequence 2 takes the role stored under key 2.
                    for (int i = 0; i < signeeMapping.size(); i++) {
                        if (signee.getSequence() == signeeMapping.keyAt(i)) {
                            signeeRole = signeeMapping.valueAt(i);
                            break;
                        }
                    }
                }
                Log.d(TAG, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, labels={}", roleLabels);
                if (roleLabels != null) {
                    for (String label : roleLabels.keySet()) {
                        // Matching is by substring, and the first label key in the map's iteration
                        // order that is contained in the role wins.
                        if (!TextUtils.isEmpty(signeeRole) && signeeRole.contains(label)) {
                            Log.d(TAG, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, show role name");
                            // A placeholder role gets a role cover built from the label; otherwise
                            // a blank User2 avatar is shown.
                            if (WorkflowUtil.isPlaceholder(signeeRole)) {
                                CoverViews.showMemberCover(holder.avatar, new WorkflowRole("", roleLabels.get(label), null));
                            } else {
                                CoverViews.showMemberAvatarOrSelf(holder.avatar, new User2(), false);
                            }
                            holder.nameView.setText(roleLabels.get(label));
                            return;
                        }
                    }
                }
            } else if (previewType == 101) {
                Log.d(TAG, "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, mSigneeMapping={}", signeeMapping);
                String signeeRole = "";
                if (signeeMapping != null) {
                    for (int i = 0; i < signeeMapping.size(); i++) {
                        if (signee.getSequence() == signeeMapping.keyAt(i)) {
                            signeeRole = signeeMapping.valueAt(i);
                            break;
                        }
                    }
                }
                Log.d(TAG, "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, assignedRoles={}", assignedRoles);
                if (assignedRoles != null) {
                    for (String role : assignedRoles.keySet()) {
                        if (!TextUtils.isEmpty(signeeRole) && signeeRole.contains(role)) {
                            ContactInfo<ObjectRef> assigneeInfo = assignedRoles.get(role);
                            // A matched role with no assignee info is skipped and the search
                            // continues.
                            if (assigneeInfo != null) {
                                ObjectRef assignee = assigneeInfo.getEntity();
                                Log.d(TAG, "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, show assigned role name");
                                if (assignee instanceof User2) {
                                    CoverViews.showMemberAvatarOrSelf(holder.avatar, (User2) assignee, false);
                                    holder.verifiedIcon.setVisibility(MepUiUtil.isExternalRestricted((User2) assignee) ? View.VISIBLE : View.GONE);
                                    holder.nameView.setText(ActorNames.getDisplayNameOfEntity((User2) assignee));
                                } else if (assignee instanceof UserTeam) {
                                    holder.nameView.setText(((UserTeam) assignee).getGroupName());
                                    CoverViews.showEntityCover(holder.avatar, (UserTeam) assignee);
                                    holder.verifiedIcon.setVisibility(MepUiUtil.isRestrictedItem((UserTeam) assignee) ? View.VISIBLE : View.GONE);
                                }
                                return;
                            }
                        }
                    }
                }
            } else if (previewType == 102) {
                Signature fixedSignee = resolveSignee(signee);
                User2 signeeContact = fixedSignee.getContact();
                if (signeeContact != null) {
                    // A placeholder id stands for a workflow role, so the name and cover come from
                    // the binder's workflow.
                    if (signeeContact.isPlaceholderId()) {
                        holder.nameView.setText(WorkflowUtil.getRoleDisplayName(requireContext(), getSignStep(), signeeContact.getUserId()));
                        WorkflowRole role = WorkflowUtil.findRole(getSignStep(), signeeContact.getUserId());
                        CoverViews.showMemberCover(holder.avatar, role);
                        holder.verifiedIcon.setVisibility(View.GONE);
                    } else {
                        if (signeeContact instanceof BoardUser && ((BoardUser) signeeContact).isTeam()) {
                            CoverViews.showItemCover(holder.avatar, (BoardUser) signeeContact);
                            holder.verifiedIcon.setVisibility(MepUiUtil.isRestrictedItem(((BoardUser) signeeContact).getTeam()) ? View.VISIBLE : View.GONE);
                        } else {
                            CoverViews.showMemberAvatarOrSelf(holder.avatar, signeeContact, false);
                            holder.verifiedIcon.setVisibility(MepUiUtil.isExternalRestricted(signeeContact) ? View.VISIBLE : View.GONE);
                        }
                        // In mock mode with an extra_sr_flow_binder_id argument, a role label from
                        // that binder's workflow whose key is contained in the contact's user id
                        // replaces the full name.
                        if (signatureFile != null && mockStepObject && getArguments() != null && getArguments().containsKey("extra_sr_flow_binder_id")) {
                            BinderEntity entity = new BinderEntity();
                            entity.setObjectId(getArguments().getString("extra_sr_flow_binder_id"));
                            Map<String, String> assignedWorkflowRoleNames = entity.getWorkflow().getRoleLabels();
                            if (assignedWorkflowRoleNames != null) {
                                for (String role : assignedWorkflowRoleNames.keySet()) {
                                    if (!TextUtils.isEmpty(signeeContact.getUserId()) && signeeContact.getUserId().contains(role)) {
                                        Log.d(TAG, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, show role name");
                                        holder.nameView.setText(assignedWorkflowRoleNames.get(role));
                                        return;
                                    }
                                }
                            }
                        }
                        holder.nameView.setText(ActorNames.getFullName(signeeContact));
                    }
                    return;
                }
            }

            // This fallback uses the row's own signee, not the resolved one.
            User2 signeeContact = signee.getContact();
            CoverViews.showMemberAvatarOrSelf(holder.avatar, signeeContact, false);
            holder.nameView.setText(ActorNames.getDisplayNameOfEntity(signeeContact));
        }

        /**
         * Always returns true, so every menu click counts as handled.
         */
        private boolean onSignMenuItemClick(Signature signee, MenuItem item) {
            int id = item.getItemId();
            if (id == 2022) {
                startSign(signee);
            }
            return true;
        }

        /**
         * Keeps the row views found once in newView, so bindView does no lookups.
         */
        private class SigneeViewHolder {
            MXCoverView avatar;
            AppCompatImageView verifiedIcon;
            TextView nameView;
            TextView commentView;
            TextView subtitleView;
            TextView statusView;
            ImageView menuButton;
            View headerDivider;
            View footerDivider;
        }
    }
}
