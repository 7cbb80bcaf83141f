/*
 * Lets the user build the signer list for a signature file: add people through a picker activity,
 * reorder them by dragging, remove them by swiping, then continue to signing. onCreate reads the
 * arguments into binderId, editMode, signatureFile and optional pending signees and creates the
 * presenter on a BinderEntity shared with the list adapter. onViewCreated builds the views, gives
 * the presenter the file and attaches this fragment as its view; the presenter then calls back
 * showSignatures, setCanEdit, openSignature or onUpdateSuccess. The Next action hands the
 * adapter's signers to the presenter, and the presenter is detached in onDestroyView and released
 * in onDestroy.
 */
package app.signature;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Signature;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.Workflow;
import com.belrazo.binder.model.entity.WorkflowStep;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.pageview.sign.ESignActivity;
import com.belrazo.binder.ui.pageview.sign.SignNextFragment;
import com.belrazo.binder.ui.pageview.sign.dragrecyclerview.DragableRecyclerView;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.BinderSigneeVO;
import com.belrazo.mepsdk.chooser.selectmembers.ReassignMemberActivity;
import com.belrazo.mepsdk.contact2.ContactInfo;
import com.belrazo.mepsdk.util2.BinderActionUtil;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.ApplicationDelegate;
import core.AppContext;
import dialog.AlertDialogBuilder;
import app.resources.ColorIds;
import app.resources.ColorRes;
import app.resources.DimenRes;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.theme.ThemeColors;
import app.ui.BaseFragment2;
import app.ui2.ActionTextView;
import app.util2.StringUtils;
import swipemenu.MenuConfig;
import swipemenu.SwipeMenuItem;

public class SelectSignersFragment
        extends BaseFragment2
        implements SignatureBinderView, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private final String tag = "SelectSignersFragment";

    /**
     * Built from parceled signee objects in the arguments and handed to the presenter as pending
     * entries; stays null when none are passed.
     */
    private List<Signature> realSignees;
    private boolean editMode = false;
    private String binderId;
    private SignatureFile signatureFile;
    /**
     * Carries only binderId as object id and is shared by the presenter, the adapter and the
     * skip-sequential check.
     */
    private BinderEntity signingFlow;
    private MenuItem nextMenuItem;
    private TextView hintLabel;
    private TextView subHintLabel;
    private AppCompatTextView listHeader;
    private TextView warningView;
    private SwitchCompat modeSwitch;
    private MaterialButton addButton;
    private DragableRecyclerView signerList;
    private SelectedSignerAdapter signerAdapter;
    private SignatureBinderActions presenter;
    /**
     * Last drag move reported by the list, reset to 0 when a drag ends.
     */
    int dragFromPosition;
    private int dragToPosition;

    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * fragment is created; results arrive in onReassignResult.
     */
    private final ActivityResultLauncher<Intent> reassignLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onReassignResult
    );

    @Override
    public void onUpdateSuccess() {
        requireActivity().finish();
    }

    @Override
    public void showUpdateError() {
    }


    @Override
    public void setSignatureEnabled(boolean enabled) {
    }

    /**
     * Besides the checked state, the switch controls index numbers in rows, long-press reordering
     * and the presenter's sign-now flag; setCanEdit's setChecked also lands here when it changes
     * the state.
     */
    @Override
    public void onCheckedChanged(CompoundButton v, boolean enabled) {
        if (signerAdapter != null) {
            signerAdapter.setShowIndex(enabled);
            signerAdapter.notifyDataSetChanged();
        }
        if (signerList != null) {
            signerList.setLongPressDragEnabled(enabled);
        }

        if (presenter != null) {
            presenter.setSignNowEnabled(enabled);
        }
    }

    @Override
    public void onClick(View view) {
        // The add button opens the member picker, and the chosen contact comes back through
        // reassignLauncher.
        if (view.getId() == ViewIds.Su) {
            Intent intent = createReassignIntent();
            reassignLauncher.launch(intent);
        }
    }

    /**
     * Arguments must be present, which newInstance guarantees. A workflow binder id takes priority
     * over the plain binderId key and is the only case that reads pending signees.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getArguments().containsKey("workflow_binder_id")) {
            binderId = getArguments().getString("workflow_binder_id");
            List<BinderSigneeVO> realSigers = (List<BinderSigneeVO>) org.parceler.Parcels.unwrap(getArguments().getParcelable("workflow_esign_real_signees"));
            if (realSigers != null && !realSigers.isEmpty()) {
                this.realSignees = new ArrayList<>(realSigers.size());
                for (BinderSigneeVO vo : realSigers) {
                    Signature signee = vo.toBinderSignee();
                    this.realSignees.add(signee);
                }
            }
        } else {
            binderId = getArguments().getString("binderId");
        }
        editMode = getArguments().getBoolean("e_sign_is_edit", false);
        BinderFileVO vo = (BinderFileVO) org.parceler.Parcels.unwrap(getArguments().getParcelable("BinderFileVO"));
        if (vo != null) {
            signatureFile = vo.toSignatureFile();
        }

        signingFlow = new BinderEntity();
        signingFlow.setObjectId(binderId);

        presenter = new SignatureBinderPresenter();
        presenter.initialize(signingFlow);
        if (realSignees != null) {
            presenter.setPendingBinders(realSignees);
        }
    }

    /**
     * The Next item uses a custom action view, so its taps go through onNextClicked; it starts
     * disabled until updateViewVisibility(true) enables it.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menu.clear();
        menuInflater.inflate(MenuRes.J, menu);
        nextMenuItem = menu.findItem(ViewIds.Um);
        ActionTextView view = new ActionTextView(requireContext());
        view.setText(getString(StringRes.Ii));
        view.setOnClickListener(this::onNextClicked);
        nextMenuItem.setActionView(view);
        updateNextMenuState(Boolean.FALSE);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inherited rootView is what bindHeaderViews and setupSignerList search later.
        rootView = inflater.inflate(LayoutRes.Pb, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            presenter.detachView();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Highlighted signers block Next and only reveal the warning; in edit mode with an adapter
        // the list goes to the presenter directly, skipping the busy indicator and the deletion
        // confirmation.
        if (id == ViewIds.Um) {
            if(signerAdapter != null && signerAdapter.hasHighlighted()) {
                warningView.setVisibility(View.VISIBLE);
            } else {
                if (presenter != null) {
                    if (editMode) {
                        if (signerAdapter != null) {
                            presenter.showSignatureList(signerAdapter.getSigners());
                        } else {
                            showBusyIndicator();
                            submitSigners();
                        }
                    } else {
                        showBusyIndicator();
                        submitSigners();
                    }
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * With the switch on the list is sent at once; with it off the presenter first confirms
     * deletion, and only on success is the list sent, while a failure hides the busy indicator and
     * shows the denial dialog whose variant depends on code 3000.
     */
    private void submitSigners() {
        if (modeSwitch.isChecked()) {
            presenter.showSignatureList(signerAdapter.getSigners());
        } else {
            presenter.confirmSignatureDeletion(false, new Callback<Void>() {
                @Override
                public void onError3(int code, String msg) {
                    hideBusyIndicator();
                    showPermissionDenied(code == 3000);
                }

                @Override
                public void onSuccess(Void aVoid) {
                    presenter.showSignatureList(signerAdapter.getSigners());
                }
            });
        }
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        Toolbar toolbar = rootView.findViewById(ViewIds.dz);
        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(this::onBackClicked);

        // The list and header views are built before presenter.attachView so any callback from the
        // presenter after attaching finds them set.
        setupSignerList();

        bindHeaderViews();

        listHeader = rootView.findViewById(ViewIds.Vu);

        addButton = rootView.findViewById(ViewIds.Su);
        addButton.setOnClickListener(this);

        warningView = rootView.findViewById(ViewIds.F8);

        // The user-binder flag is set before the file is passed, and edit mode reports an updated
        // file while a new flow reports a loaded one.
        presenter.setUseUserBinder(editMode);
        if(editMode) {
            presenter.onSignatureFileUpdated(signatureFile);
        } else {
            presenter.onSignatureFileLoaded(signatureFile);
        }
        presenter.attachView(this);
    }

    /**
     * The picker gets the binder, create/edit and role flags, and role support only when the
     * skip-sequential check passes.
     */
    private Intent createReassignIntent() {
        BinderEntity binder = new BinderEntity(binderId);

        Intent intent = new Intent(requireActivity(), ReassignMemberActivity.class);
        Bundle extras = new Bundle();
        extras.putInt("invite_type", 28);
        BinderObjectVO vo = BinderObjectVO.from(binder);
        extras.putParcelable("BinderObjectVO", org.parceler.Parcels.wrap(vo));
        extras.putBoolean("is_create_edit", true);
        extras.putBoolean("is_role_support", isSkipSequentialAllowed());
        extras.putBoolean("is_role_enable", true);
        intent.putExtras(extras);
        return intent;
    }

    private void bindHeaderViews() {
        hintLabel = rootView.findViewById(ViewIds.Av);
        subHintLabel = rootView.findViewById(ViewIds.Bv);

        modeSwitch = rootView.findViewById(ViewIds.Wu);
        // The checked-change listener also reacts to programmatic setChecked, while the click
        // listener runs only on taps, so only user toggles mark a refresh as pending.
        modeSwitch.setOnCheckedChangeListener(this);
        modeSwitch.setOnClickListener(SelectSignersFragment::onModeSwitchClicked);
    }

    private static void onModeSwitchClicked(View v) {
        AppContext.getInstance().setRefreshPending(true);
    }

    private void setupSignerList() {
        signerList = rootView.findViewById(ViewIds.Yu);
        signerList.setItemAnimator(null);
        // Exceptions thrown while laying out children are caught and logged, so a layout pass that
        // fails leaves the list as it was instead of crashing.
        signerList.setLayoutManager(new LinearLayoutManager(requireContext()) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (Exception e) {
                    Log.e(tag, "java.lang.IndexOutOfBoundsException: Inconsistency detected");
                }
            }
        });
        signerList.setMenuCreator(this::createSwipeMenu);
        signerList.setSwipeEnable(true);
        signerList.setLongPressDragEnabled(true);
        // In edit mode for a user-type flow, the flow's last workflow is also given to the adapter
        // when there is one.
        signerAdapter = new SelectedSignerAdapter();
        signerAdapter.setBinder(signingFlow);
        if (editMode && signingFlow.isTypeUser()) {
            Workflow workflow = signingFlow.getLastWorkflow();
            if(workflow != null) {
                signerAdapter.setGroup(workflow);
            }
        }
        signerList.setAdapter(signerAdapter);
        DragableRecyclerView.OnItemDragListener listener = new DragableRecyclerView.OnItemDragListener() {
            @Override
            public boolean canDrag() {
                return false;
            }

            @Override
            public void onItemMove(
                    RecyclerView recyclerView,
                    RecyclerView.ViewHolder viewHolder1,
                    int fromPos,
                    RecyclerView.ViewHolder viewHolder2,
                    int toPos,
                    int x,
                    int y
            ) {
                // Each intermediate step of a drag moves the adapter item, so the list order
                // follows the finger.
                dragFromPosition = fromPos;
                dragToPosition = toPos;
                signerAdapter.moveItem(dragFromPosition, dragToPosition);
            }

            @Override
            public void onItemSelected(RecyclerView.ViewHolder holder, int position) {
                if (holder != null) {
                    holder.itemView.setBackgroundResource(ResourceIdsMain.H5);
                }
            }

            // On release the drag highlight is cleared, a refresh is marked pending and every row
            // is rebound so content that depends on row order is redrawn.
            @Override
            public void onItemClear(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
                dragFromPosition = 0;
                dragToPosition = 0;
                if (holder != null) {
                    holder.itemView.setBackgroundColor(Color.TRANSPARENT);
                }
                AppContext.getInstance().setRefreshPending(true);
                signerAdapter.notifyItemRangeChanged(0, signerAdapter.getItemCount());
            }
        };

        signerList.setOnItemDragListener(listener);

        signerList.setOnSwipedMenuItemClickListener(this::onSwipedMenuItemClicked);
    }

    /**
     * True only for a user-type flow whose arguments carry a non-empty step id, and then only when
     * a step built from that id and the flow's object id reports status 0.
     */
    private boolean isSkipSequentialAllowed() {
        if (signingFlow != null && signingFlow.isTypeUser()) {
            Bundle args = getArguments();
            String firstStepId = args.getString("work_flow_step_id_for_skip_sequential_order");
            if (!StringUtils.isNullOrEmpty(firstStepId)) {
                WorkflowStep workflowStep = new WorkflowStep();
                workflowStep.setObjectId(signingFlow.getObjectId());
                workflowStep.setId(firstStepId);
                return workflowStep.getStatus() == 0;
            }
        }
        return false;
    }

    /**
     * Back navigation asks first; the positive button runs onNextConfirmed and the negative one
     * just closes the dialog.
     */
    private void showLeaveDialog() {
        int res = StringRes.Z1;
        new AlertDialogBuilder(requireActivity())
                .setTitle(StringRes.a4)
                .setMessage(res)
                .setPositiveButton(StringRes.gf, this::onNextConfirmed)
                .setNegativeButton(StringRes.gp, null)
                .show();
    }

    /**
     * createSwipeMenu adds only a delete item, so any menu click removes the row, with the
     * direction passed through.
     */
    private void onSwipedMenuItemClicked(
            int position,
            RecyclerView.Adapter<?> adp,
            MenuConfig menu,
            int direction
    ) {
        removeSignerAt(position, direction);
    }

    private void onErrorConfirmed(
            DialogInterface dialog, int which
    ) {
        presenter.dismissView();
    }

    /**
     * Cancelled picks or results without data are ignored. A user-type flow or a contact with a
     * group id is added at once; other contacts go through an asynchronous assignability check
     * that calls back through ContactSelectCallback.
     */
    private void onReassignResult(ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            return;
        }
        ContactInfo contact = (ContactInfo) result.getData().getParcelableExtra("contact");
        User2 entity = (User2) contact.getTarget();
        entity.setOrderKey(null);
        if (signingFlow.isTypeUser() || !StringUtils.isNullOrEmpty(entity.getGroupId())) {
            handleSelectedContact(result, entity);
        } else {
            BinderActionUtil.checkUserCanBeAssigned(
                    requireActivity(), entity, new ContactSelectCallback(this, result, entity)
            );
        }
    }

    /**
     * Package-private so ContactSelectCallback can call it. A user id already in the list is
     * handed to addSigner without dialogs; other real users who are not board members need the
     * retry dialog to be confirmed, team-board members see a status dialog before being added, and
     * placeholders are added directly.
     */
    final void handleSelectedContact(ActivityResult result, User2 entity) {
        AppContext.getInstance().setRefreshPending(true);
        boolean isBoardMember = result.getData().getBooleanExtra("is_board_member", false);
        boolean isTeamBoard =
                result.getData().getBooleanExtra("is_team_board_member", false);
        List<User2> signers = signerAdapter.getSigners();
        if (signers != null) {
            for (User2 item : signers) {
                if (entity.getUserId().equals(item.getUserId())) {
                    signerAdapter.addSigner(entity);
                    updateViewVisibility(true);
                    return;
                }
            }
        }
        if (!entity.isPlaceholderId()) {
            if (!isBoardMember) {
                AndroidUtils.showRetryDialog(requireActivity(),
                        (dialog, which) -> onConfirmAddSigner(entity, dialog, which));
            } else {
                if (isTeamBoard) {
                    AndroidUtils.showStatusDialog(requireContext(), entity.isBot());
                }
                signerAdapter.addSigner(entity);
                updateViewVisibility(true);
            }
        } else {
            signerAdapter.addSigner(entity);
            updateViewVisibility(true);
        }
    }

    private void createSwipeMenu(MenuConfig menu) {
        SwipeMenuItem deleteItem = new SwipeMenuItem(requireContext());
        deleteItem.setBackground(ColorRes.D);
        deleteItem.setTextColor(ThemeColors.getThemeColor(requireContext(), ColorIds.q, 0));
        deleteItem.setTitle(ApplicationDelegate.getStringById(StringRes.Il));
        deleteItem.setTextSize(18);
        deleteItem.setWidth(ApplicationDelegate.getDimensionPixelSize2(DimenRes.R));
        menu.addMenuItem(deleteItem);
    }

    /**
     * The dialog arguments are unused; confirming only adds the signer and shows the signer views.
     */
    private void onConfirmAddSigner(
            User2 entity,
            DialogInterface dialog, int which
    ) {
        signerAdapter.addSigner(entity);
        updateViewVisibility(true);
    }

    /**
     * Requires onCreateOptionsMenu to have run, because nextMenuItem is read here without a check.
     */
    private void updateNextMenuState(Boolean enabled) {
        Log.d(tag, "updateNextMenu: enabled=$enabled");
        if(nextMenuItem.getActionView() != null) {
            nextMenuItem.getActionView().setEnabled(enabled);
        }
    }

    /**
     * Positive answer of the leave dialog: edit mode starts signing, otherwise the presenter only
     * hides its progress.
     */
    private void onNextConfirmed(DialogInterface dialog, int which) {
        if (editMode) {
            presenter.startSigning();
        } else {
            presenter.hideProgress();
        }
    }
    public SelectSignersFragment() {}

    /**
     * Copies the extras into a fresh bundle so later changes to the caller's bundle do not reach
     * this fragment's arguments.
     */
    public static SelectSignersFragment newInstance(Bundle extras) {
        Bundle args = new Bundle();
        args.putAll(extras);
        SelectSignersFragment fragment = new SelectSignersFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only direction 0 removes a row. The warning hides once no highlighted signer remains, and an
     * empty list returns the screen to its empty state with Next disabled.
     */
    private void removeSignerAt(int position, int direction) {
        if (direction == 0) {
            if (signerAdapter != null) {
                AppContext.getInstance().setRefreshPending(true);
            } else {
                return;
            }
            signerAdapter.removeAt(position);
            if(!signerAdapter.hasHighlighted()) {
                warningView.setVisibility(View.GONE);
            }
            if (signerAdapter.getSigners().size() == 0) {
                updateViewVisibility(false);
            }
        }
    }

    /**
     * The list header shows only when there are no signers; hints and switch turn INVISIBLE rather
     * than GONE so they keep their space, and Next is enabled only when signers exist.
     */
    private void updateViewVisibility(boolean hasSigners) {
        if (listHeader != null) {
            listHeader.setVisibility(hasSigners ? View.GONE : View.VISIBLE);
        }
        if (hintLabel != null) {
            hintLabel.setVisibility(hasSigners ? View.VISIBLE : View.INVISIBLE);
        }
        if (subHintLabel != null) {
            subHintLabel.setVisibility(hasSigners ? View.VISIBLE : View.INVISIBLE);
        }
        if (modeSwitch != null) {
            modeSwitch.setVisibility(hasSigners ? View.VISIBLE : View.INVISIBLE);
        }
        if (nextMenuItem != null) {
            updateNextMenuState(hasSigners);
        }
    }

    private void onNextClicked(View v) {
        onOptionsItemSelected(nextMenuItem);
    }

    private void onBackClicked(View v) {
        showLeaveDialog();
    }

    @Override
    public void showSignatures(List<User2> signers) {
        if(signerAdapter != null) {
            signerAdapter.setSigners(signers);
        }
    }

    /**
     * In edit mode a SignNextFragment is stacked with the workflow ids, the new file and the
     * original binder and signature ids; note that the binderId key takes the parameter while
     * edit_org_binder_id takes the field. Otherwise the signing activity is launched with type 1.
     */
    @Override
    public void openSignature(String binderId, SignatureFile signature) {
        if (editMode) {
            Bundle extrasx = new Bundle();
            if (getArguments().containsKey("workflow_binder_id")) {
                extrasx.putString("workflow_binder_id", getArguments().getString("workflow_binder_id"));
            }
            extrasx.putString("workflow_step_id", getArguments().getString("workflow_step_id"));
            extrasx.putString("mock_signature_id", getArguments().getString("mock_signature_id"));
            extrasx.putString("work_flow_binder_id_for_skip_sequential_order", getArguments().getString("work_flow_binder_id_for_skip_sequential_order"));
            extrasx.putString("work_flow_step_id_for_skip_sequential_order", getArguments().getString("work_flow_step_id_for_skip_sequential_order"));
            extrasx.putString("binderId", binderId);
            BinderFileVO fileVO = new BinderFileVO();
            fileVO.copyFrom(signature);
            extrasx.putParcelable("BinderFileVO", org.parceler.Parcels.wrap(fileVO));
            extrasx.putString("edit_org_binder_id", this.binderId);
            extrasx.putString("edit_org_signature_id", signatureFile.getId());
            extrasx.putBoolean("e_sign_is_edit", true);
            extrasx.putBoolean("esign_action_reopen", getArguments().getBoolean("esign_action_reopen", false));

            SignNextFragment c_ = SignNextFragment.newInstance(extrasx);
            getParentFragmentManager()
                    .beginTransaction()
                    .add(app.resources.ViewIds.Gc, c_, "edit_esign")
                    .addToBackStack(null)
                    .commit();
        } else {
            Intent intent = ESignActivity.newIntentWithType(requireActivity(), binderId, signature, 1);
            startActivity(intent);
        }
    }

    /**
     * Shows the signer views, enables Next and sets the switch, which also runs onCheckedChanged
     * when the state changes.
     */
    @Override
    public void setCanEdit(boolean editing) {
        updateViewVisibility(true);
        if (modeSwitch != null) {
            modeSwitch.setChecked(editing);
        }

        if (addButton != null) {
            addButton.setEnabled(true);
        }
    }

    /**
     * The flag picks the title and message pair, and the positive button asks the presenter to
     * dismiss its view.
     */
    @Override
    public void showPermissionDenied(boolean deleted) {

        int title = deleted ? StringRes.ej : StringRes.Lo;
        int message = deleted ? StringRes.Jk : StringRes.Du;

        new AlertDialogBuilder(requireActivity())
                .setTitle(ApplicationDelegate.getStringById(title))
                .setMessage(ApplicationDelegate.getStringById(message))
                .setNegativeButton(StringRes.T6, null)
                .setPositiveButton(StringRes.xm, this::onErrorConfirmed)
                .show();
    }

    /**
     * The presenter's refresh request closes the host activity.
     */
    @Override
    public void refreshBinder() {
        requireActivity().finish();
    }
}
