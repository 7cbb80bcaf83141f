/*
 * Binds one e-sign feed card for a SignatureFile: the header, the name and rich-text description,
 * the due time, the attachments, an optional completed-folder note, the action button and one row
 * per signee. The constructor looks up the views and reads preview settings from the arguments
 * Bundle: the view type, a sequence-to-signer mapping, role labels and real signees. bind calls
 * refresh, which runs the bind helpers in turn. getActiveFile prefers a file set through
 * setPreviewFile over the bound model, and resolveSignee swaps a mock file's signee for the real
 * one with the same sequence. bindSignee picks a display name and entity for each viewType and
 * passes every row to bindSigneeRow, which chooses the layout, status tag, deletion notice and
 * per-row menus.
 */
package app.esign;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import app.ApplicationDelegate;
import app.chat.TransactionItemHelper;
import app.feed.CoreManager;
import app.feed2.BaseFeedViewHolder;
import app.resources.R;
import signature.SignatureHelper;
import app.theme.ThemeColors;
import app.util.CollectionUtils;
import richtext.ItemEntry;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Signature;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.entity.WorkflowRole;
import com.belrazo.binder.model.entity.WorkflowStep;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.files.WorkFlowFilesActivity;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderSigneeVO;
import com.belrazo.mepsdk.action.ActionAttachmentUtils;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.contact.TeamMemberListActivity;
import com.belrazo.mepsdk.contact2.ContactInfo;
import com.belrazo.mepsdk.helpers.MepUiUtil;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.BinderActionUtil;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.DateFormatter;
import com.belrazo.mepsdk.util2.WorkflowUtil;
import com.belrazo.mepsdk.widget.CoverViews;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.parceler.Parcels;

/**
 * Holder for SignatureFile items. The state fields below are set by the constructor or by setters,
 * and are read again each time refresh rebuilds the views.
 */
public class SigneePreviewHolder extends BaseFeedViewHolder<SignatureFile> {
    private static final String TAG = "d";
    /**
     * Optional file shown in place of model; while it is null, getActiveFile falls back to the
     * bound model.
     */
    private SignatureFile previewFile = null;
    /**
     * When false, bind hides the container instead of calling refresh.
     */
    private boolean autoRefresh = true;
    /**
     * draftMode forces early rows to status 2 and disables the action button. locked and disabled
     * block the signing row layout and the status label switch, and give the due time the muted
     * color.
     */
    public boolean draftMode = false;
    public boolean locked = false;
    public boolean disabled = false;
    private ViewGroup container;
    private TextView statusText;
    private TextView titleText;
    private ImageView iconView;
    private TextView nameText;
    private FlexibleRichTextView descriptionView;
    private TextView timeText;
    private ViewGroup contentContainer;
    private LinearLayout footerContainer;
    private LinearLayout signeeList;
    private TextView countText;
    private Button actionButton;
    private View buttonBar;
    private TextView headerText;
    private Bundle arguments;
    /**
     * Filled from the arguments or from setRealSignees; resolveSignee matches mock signees against
     * this list by sequence.
     */
    private List<Signature> realSignees;
    /**
     * Filled lazily, either from the first non-empty real-signee object id or, in canSign, from
     * the model's object id; an empty value means it is not known yet.
     */
    private String binderId = "";
    /**
     * Keys are signee sequences and values are signer names; viewType 100 and 101 use it to find
     * the signer name for each row.
     */
    private SparseArray<String> signeeMapping;
    /**
     * Maps substrings of signer names to role display names; only viewType 100 reads it.
     */
    private Map<String, String> roleLabels;

    /**
     * item must be a BoardUser because of the cast; the only caller registers this listener after
     * checking that the entity is a member-type BoardUser.
     */
    private void openMemberList(EntityBase item, View view) {
        context.startActivity(TeamMemberListActivity.newIntent(context, ((BoardUser) item).getUserGroup()));
    }

    private void openRoleMemberList(UserTeam userTeam, View view) {
        context.startActivity(TeamMemberListActivity.newIntent(context, userTeam));
    }

    /**
     * Forwards a long press on the description to the card's itemView, so the card's own
     * long-click handling runs; returns true to consume the event.
     */
    private static boolean performLongClick(View itemView, View view) {
        if (itemView != null) {
            itemView.performLongClick();
        }
        return true;
    }

    /**
     * Decides whether a row shows the change-assignee menu. It requires a viewType other than 100
     * and 101 and no draft mode. The binder's isAcd() must be false, and reassignment must be
     * enabled or the binder must be a user type. The signee status must be 1 or 2, and mock files
     * are forced to 1.
     */
    private boolean canSign(Signature signee) {
        if (viewType != 100 && viewType != 101 && !draftMode) {
            // Once set, binderId is reused by later calls even if the holder is rebound to a
            // different model.
            if (TextUtils.isEmpty(binderId)) {
                binderId = model.getObjectId();
            }
            BinderEntity binder = new BinderEntity(binderId);
            if (binder.isAcd()) {
                return false;
            }
            if (!(CoreManager.getInstance().getBinderManager().isReassignEnabled() || binder.isTypeUser())) {
                return false;
            }
            int sign_status = signee.getSignatureStatus();
            // Mock files count as status 1 whatever their stored status, so they always pass the
            // status check below.
            if (model.isMock()) {
                sign_status = 1;
            }
            if (sign_status == 1 || sign_status == 2) {
                BoardUser owner = binder.getOwner();
                // For mock files this uses the real signee's actor, so the reassign check sees the
                // actual assignee and not the mock actor.
                User2 assignedTo = resolveSignee(signee).getActor();
                // Reassign rights are checked against the binder owner and the creator of the
                // active file, which may be the preview file rather than model.
                if (!BinderActionUtil.canReassignAction(owner, getActiveFile().getCreator(), assignedTo, true)) {
                    return false;
                }
                return BinderUtil.canInitiateChat(binder);
            }
            return false;
        }
        return false;
    }

    /**
     * Only item 2022, the Change assignee entry added by showItemMenu, notifies the listener;
     * every click is reported as handled.
     */
    private boolean onMenuAction(Signature signee, MenuItem menuItem) {
        if (menuItem.getItemId() != 2022) {
            return true;
        }
        if (listener != null) {
            listener.onMemberSelected(signee);
        }
        return true;
    }

    /**
     * For mock files this returns the real signee with the same sequence; for example, mock
     * sequence 2 maps to the real signee whose sequence is 2. It returns the input unchanged when
     * the file is not mock, when realSignees is null or empty, or when no sequence matches.
     */
    private Signature resolveSignee(Signature signee) {
        if (!model.isMock()) {
            return signee;
        }
        if (CollectionUtils.isEmpty(realSignees)) {
            return signee;
        }
        for (Signature realSignee : realSignees) {
            if (realSignee.getSequence() == signee.getSequence()) {
                return realSignee;
            }
        }
        return signee;
    }

    /**
     * Appends a tappable note that names the custom folder to the footer; it is skipped for
     * binders whose isAcd() is true.
     */
    private void addNoteView() {
        BinderEntity binder = model.getObjectRef();
        if (binder.isAcd()) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, so its layout params come from footerContainer.addView. If
        // footerContainer is missing, the view is still set up but never shown.
        View view = inflater.inflate(R.layout.binder_signature_feed_note, null);
        if (footerContainer != null) {
            footerContainer.addView(view);
        }

        TextView noteView = view.findViewById(R.id.tv_note);
        // A null custom folder name becomes empty, so the highlight span below has zero length and
        // a tap looks for a folder with an empty name.
        String folderName = "";
        if (model.getCustomFolderName() != null) {
            folderName = model.getCustomFolderName();
        }
        String s = context.getString(R.string.Email_completed_workflow_here, folderName);
        // Copied to an effectively final local so the click lambda can capture it.
        String finalFolderName = folderName;
        noteView.setOnClickListener(v -> openWorkflowFiles(binder, finalFolderName, v));
        SpannableString spannable = new SpannableString(s);
        int color = ThemeColors.resolveColor(noteView, R.attr.colorHighlight);
        // Highlights the last folderName.length() characters, which relies on the formatted string
        // ending with the folder name. For example, a 30-character message with a 6-character name
        // colors indices 24 to 30.
        spannable.setSpan(new ForegroundColorSpan(color), s.length() - folderName.length(), s.length(), 0);
        noteView.setText(spannable);
    }

    /**
     * Every bind helper reads file data through this method. A preview file therefore replaces
     * model for the name, description, due date, attachments and signees, while checks such as
     * isMock, hasCustomFolder and getWorkflowStep in bindSigneeRow still read model.
     */
    private SignatureFile getActiveFile() {
        if (previewFile != null) {
            return previewFile;
        } else {
            return model;
        }
    }

    /**
     * Delegates with appendable set to false.
     */
    public SigneePreviewHolder(Context context, View itemView, FeedItemListener listener, Bundle arguments) {
        this(context, itemView, listener, false, arguments);
    }

    /**
     * Finds the card's views and reads the preview configuration from arguments. actionButton is
     * used without a null check, so the layout must contain btn_action.
     */
    public SigneePreviewHolder(Context context, View itemView, FeedItemListener listener, boolean appendable, Bundle arguments) {
        super(context, itemView, listener, appendable);
        container = itemView.findViewById(R.id.feed_signature_preview_container);
        statusText = itemView.findViewById(R.id.tv_status);
        titleText = itemView.findViewById(R.id.tv_title);
        iconView = itemView.findViewById(R.id.iv_icon);
        nameText = itemView.findViewById(R.id.tv_name);
        descriptionView = itemView.findViewById(R.id.tv_description);
        // The description view is optional in the layout. When present, it gets a content width of
        // the screen width minus 32dp, and its long presses are routed to the card.
        if (descriptionView != null) {
            descriptionView.setImgClickable(true);
            descriptionView.setTextColor(ThemeColors.resolveColor(descriptionView, R.attr.colorPrimaryText));
            descriptionView.setContentWidth((int) UiUtils.getScreenSize(context).width - UiUtils.dpToPx(context, 32.0F));
            // Only long clicks are handled here; image, span, button and plain clicks are ignored.
            descriptionView.setOnViewClickListener(new FlexibleRichTextView.OnRichTextClickListener() {
                @Override
                public void onImageClick(ImageView imageView) {

                }

                @Override
                public void onSpanClick(ItemEntry smallVideoSpan) {

                }

                @Override
                public void onButtonClick(View view) {

                }

                @Override
                public boolean onViewLongClick(View view) {
                    if (itemView != null) {
                        itemView.performLongClick();
                    }
                    return true;
                }

                @Override
                public void onViewClick(View view) {
                }

            });
            // A plain long-click listener is registered as well as the rich-text callback above,
            // so both paths reach the card's long-click handling.
            descriptionView.setOnLongClickListener(view -> performLongClick(itemView, view));
        }
        timeText = itemView.findViewById(R.id.tv_time);
        contentContainer = itemView.findViewById(R.id.feed_signature_preview_content_container);
        footerContainer = itemView.findViewById(R.id.feed_signature_preview_footer_container);
        signeeList = itemView.findViewById(R.id.ll_signee_list);
        countText = itemView.findViewById(R.id.tv_signee_count);
        actionButton = itemView.findViewById(R.id.btn_action);
        actionButton.setOnClickListener(this);
        buttonBar = itemView.findViewById(R.id.ll_button_bar);
        headerText = itemView.findViewById(R.id.tv_workflow_item_header);
        this.arguments = arguments;
        // Without arguments, viewType keeps the base class value, and the mapping, labels and
        // realSignees stay null; later arguments reads in bindSignee would then fail for viewType
        // 101 and 102.
        if (arguments != null) {
            signeeMapping = Parcels.unwrap(arguments.getParcelable("workflow_esign_signees"));
            // Defaults to 102 when the key is absent.
            viewType = arguments.getInt("workflow_preview_type", 102);
            roleLabels = Parcels.unwrap(arguments.getParcelable("workflow_role_labels"));

            // Each VO becomes a signee entity in realSignees; the first non-empty object id also
            // seeds binderId, which canSign then uses.
            List<BinderSigneeVO> signeeVOList = Parcels.unwrap(arguments.getParcelable("workflow_esign_real_signees"));
            if (signeeVOList != null && !signeeVOList.isEmpty()) {
                Log.d(TAG, "onCreate: init with real signees");
                realSignees = new ArrayList<>(signeeVOList.size());
                for (BinderSigneeVO vo : signeeVOList) {
                    EntityBase signee = vo.toBinderSignee();
                    ((List) realSignees).add(signee);
                    if (TextUtils.isEmpty(binderId)) {
                        binderId = signee.getObjectId();
                    }
                }
            }

        }
        Log.d(TAG, "TodoFlowViewHolder: mPreviewType={}", viewType);
    }

    /**
     * For mock files in sign-by-order mode, only the current signee is tested. For other mock
     * files, the result is true if any unsubmitted signee can be signed by the current user. For
     * real files, the current signee must be signable by the current user and the file must not be
     * finished.
     */
    private boolean isSignable() {
        Signature currentSignee = model.getCurrentSignee();
        if (model.isMock()) {
            if (model.isSignByOrder()) {
                if (currentSignee == null) {
                    return false;
                }
                return SignatureHelper.canCurrentUserSign(currentSignee);
            } else {
                List<Signature> signees = ((SignatureFile) model).fetchSignees();
                for (Signature s : signees) {
                    if (!s.isSubmitted() && SignatureHelper.canCurrentUserSign(s)) {
                        return true;
                    }
                }
                return false;
            }
        } else {
            return SignatureHelper.canCurrentUserSign(currentSignee) && !model.isFinished();
        }
    }

    /**
     * Builds a one-item popup anchored at the row's more icon; choosing the item passes that row's
     * signee to onMenuAction.
     */
    private void showItemMenu(ImageView view, Signature signee, View v) {
        PopupMenu menu = new PopupMenu(context, view);
        menu.getMenu().add(0, 2022, 0, R.string.Change_assignee);
        menu.setOnMenuItemClickListener(item -> onMenuAction(signee, item));
        menu.show();
    }

    /**
     * Loads the folders returned for a null parent and opens the first one whose type is 20 and
     * whose name equals folderName; it does nothing if none matches.
     */
    private void openWorkflowFiles(BinderEntity binder, String folderName, View view) {
        BinderFileFolderInteractor binderFileFolderInteractor = new BinderFileFolderInteractor();
        binderFileFolderInteractor.initializeWithDefaults(binder, null, null);
        List<Folder> folders = binderFileFolderInteractor.retrieveSubFolders(null);
        for (Folder folder : folders) {
            // folder type 20 holds the workflow files
            if (20 == folder.getFolderType() && folderName.equals(folder.getName())) {
                Intent intent = WorkFlowFilesActivity.createIntent(context, binder.getUserBoard(), folder);
                context.startActivity(intent);
                break;
            }
        }
    }

    /**
     * Inflates one signee row, fills it and adds it to signeeList. num is the 1-based position
     * shown in the order badge, and isRole shows a role cover built from displayName instead of
     * the entity's avatar. No row is added when signee or signeeEntity is null.
     */
    protected void bindSigneeRow(Signature signee, EntityBase signeeEntity, String displayName, int num, boolean isRole) {
        if (signee == null || signeeEntity == null) {
            return;
        }

        WorkflowStep workflowStep = model.getWorkflowStep();
        SignatureFile activeFile = getActiveFile();
        // step status 50 marks a skipped workflow step
        boolean stepSkipped = workflowStep != null && workflowStep.getStatus() == 50;
        // In draft mode the first signee, or every signee when the file is not signed by order, is
        // shown as status 2; later signees of a by-order file keep their stored status. For
        // example, a draft by-order file gives 2 for num 1 and the stored status for num 3.
        int status = draftMode ? activeFile.isSignByOrder() && num != 1 ?
                signee.getSignatureStatus() :
                2 : signee.getSignatureStatus();
        // Mock rows always use status 1, which also overrides the draft value, so they never get
        // the custom signing layout.
        if (model.isMock()) {
            status = 1;
        }
        boolean enableSign = false;
        View row;

        // The custom row layout, and the full-opacity avatar later, are used only when the member
        // role is not 30, the step is not skipped, the card is neither disabled nor locked, the
        // status is 2 and the active file is not finished.
        if (getMemberRole() != 30 && !stepSkipped && !disabled && !locked && status == 2 && !activeFile.isFinished()) {
            row = LayoutInflater.from(context).inflate(R.layout.binder_esign_preview_assignee_row_custom, null, false);
            enableSign = true;
        } else {
            row = LayoutInflater.from(context).inflate(R.layout.binder_esign_preview_assignee_row, null, false);
        }
        signeeList.addView(row);

        View statusLayout = row.findViewById(R.id.layout_status);
        if (statusLayout != null) {
            // The order status area is hidden when signing is not ordered or when there is only
            // one signee.
            if (!activeFile.isSignByOrder() || activeFile.fetchSignees().size() == 1) {
                statusLayout.setVisibility(View.GONE);
            }
        }

        MXCoverView memberImageView = row.findViewById(R.id.iv_member_photo);
        memberImageView.setAlpha(enableSign ? 1.0f : 0.6f);
        TextView memberNameView = row.findViewById(R.id.tv_member_name);
        TextView mineView = row.findViewById(R.id.tv_mine);
        TextView signStatusView = row.findViewById(R.id.tv_signature_status);
        TextView memberDeletedView = row.findViewById(R.id.tv_member_deleted_status);
        ImageView imageViewExt = row.findViewById(R.id.iv_listitem_more);
        ImageView externalView = row.findViewById(R.id.iv_external);
        ImageView moreView = row.findViewById(R.id.iv_more);
        externalView.setVisibility(View.GONE);
        mineView.setVisibility(View.GONE);
        moreView.setVisibility(View.GONE);
        memberNameView.setText(displayName);

        memberImageView.setVisibility(View.VISIBLE);
        // Set only by the group branches, and read only when the group has no members, to choose
        // the group-specific member-count text.
        boolean isAcd = false;
        // Role rows get a cover built from a role with an empty id and the display name.
        if (isRole) {
            CoverViews.showMemberCover(memberImageView, new WorkflowRole("", displayName, null));
        } else if (signeeEntity instanceof UserTeam) {
            final UserTeam userGroup = (UserTeam) signeeEntity;
            isAcd = userGroup.isAcdGroupType();
            CoverViews.showEntityCover(memberImageView, userGroup);
            externalView.setVisibility(MepUiUtil.isRestrictedItem(userGroup) ? View.VISIBLE : View.GONE);
            moreView.setVisibility(View.VISIBLE);
            moreView.setOnClickListener(view1 -> openRoleMemberList(userGroup, view1));
        } else if (signeeEntity instanceof User2) {
            // A member-type BoardUser stands for a group here. The group drives the cover and the
            // restriction icon, and the more button opens the group's member list.
            if (signeeEntity instanceof BoardUser && ((BoardUser) signeeEntity).isBoardMemberType()) {
                BoardUser member = (BoardUser) signeeEntity;
                isAcd = member.getUserGroup().isAcdGroupType();
                CoverViews.showItemCover(memberImageView, member);
                externalView.setVisibility(MepUiUtil.isRestrictedItem(member.getUserGroup()) ? View.VISIBLE : View.GONE);
                moreView.setVisibility(View.VISIBLE);
                moreView.setOnClickListener(view1 -> openMemberList(signeeEntity, view1));
            } else {
                // Plain users show their avatar, a mine badge when the user is the current user,
                // and the external-restriction icon.
                User2 member = (User2) signeeEntity;
                CoverViews.showMemberAvatarOrSelf(memberImageView, member, false);
                mineView.setVisibility(member.isMyself2() ? View.VISIBLE : View.GONE);
                externalView.setVisibility(MepUiUtil.isExternalRestricted(member) ? View.VISIBLE : View.GONE);
            }
        }

        TextView orderView = row.findViewById(R.id.tv_roles);
        orderView.setText(String.valueOf(num));
        if (enableSign) {
            orderView.setTextColor(ThemeColors.resolveColor(orderView, R.attr.colorHighlight));
        }

        // The more icon appears only when canSign allows reassigning this signee.
        if (canSign(signee)) {
            imageViewExt.setVisibility(View.VISIBLE);
            imageViewExt.setImageResource(R.drawable.ic_more);
            // LightingColorFilter multiplies by black and then adds the tint, so the icon's RGB
            // always becomes the tint color while its alpha shape is kept.
            imageViewExt.setColorFilter(new LightingColorFilter(Color.BLACK, context.getResources().getColor(R.color.more_icon_tint)));
            imageViewExt.setOnClickListener(view1 -> showItemMenu(imageViewExt, signee, view1));
        } else {
            imageViewExt.setVisibility(View.GONE);
        }

        // Default tag colors are the status text color on the tag background; branches that clear
        // bgColor switch to the light tag style below.
        int signeeStatus = status;
        int textColor = ThemeColors.resolveColorAttr(context, R.attr.colorStatusText, 0);
        int bgColor = context.getResources().getColor(R.color.tag_background);
        String statusLabel;
        // Groups and member-type board users with zero or fewer members skip the status logic and
        // show a zero member count instead.
        if (!(signeeEntity instanceof BoardUser && ((BoardUser) signeeEntity).isBoardMemberType() && ((BoardUser) signeeEntity).getUserGroup().getMembersCount() <= 0) &&
                !(signeeEntity instanceof UserTeam && ((UserTeam) signeeEntity).getMembersCount() <= 0)) {
            // With member role 30, any status up to 2 reads as completed, whatever the other flags
            // are.
            if (status <= 2 && getMemberRole() == 30) {
                statusLabel = context.getString(R.string.completed);
            } else if (!disabled && !locked) {
                if (stepSkipped) {
                    statusLabel = context.getString(R.string.step_is_skipped);
                } else if (signeeStatus == 1) {
                    statusLabel = context.getString(R.string.notified);
                    textColor = ThemeColors.resolveColorAttr(context, R.attr.colorStatusText, 0);
                } else if (signeeStatus == 2) {
                    statusLabel = context.getString(R.string.Accepted);
                    textColor = ThemeColors.resolveColor(signStatusView, R.attr.colorHighlight);
                    bgColor = 0;
                } else if (signeeStatus == 3) {
                    statusLabel = context.getString(R.string.Declined);
                    textColor = context.getResources().getColor(R.color.status_completed);
                    bgColor = 0;
                } else if (signeeStatus == 4) {
                    statusLabel = context.getString(R.string.Signed);
                    textColor = context.getResources().getColor(R.color.status_in_progress);
                    bgColor = 0;
                } else if (signeeStatus == 0) {
                    statusLabel = context.getString(R.string.Assigned);
                } else if (signeeStatus == 5) {
                    statusLabel = context.getString(R.string.completed);
                } else {
                    bgColor = 0;
                    textColor = 0;
                    statusLabel = "";
                }
            } else {
                // Disabled or locked cards show Notified for every status.
                statusLabel = context.getString(R.string.notified);
            }
        } else {
            if (isAcd) {
                // Quantity 0 both selects the plural form and fills in the count.
                statusLabel = context.getResources().getQuantityString(R.plurals.acd_group_member_count, 0, 0);
            } else {
                statusLabel = context.getResources().getQuantityString(R.plurals.member_count, 0, 0);
            }
        }

        // A bgColor of 0 selects the light tag, which takes no background color.
        if (bgColor != 0) {
            TransactionItemHelper.applyTag(signStatusView, statusLabel, textColor, bgColor);
        } else {
            TransactionItemHelper.applyLightTag(signStatusView, statusLabel, textColor);
        }

        // A row counts as deleted when a user is disabled or deleted, or when a member-type board
        // user's isBoardUserDeleted() is true. The deletion notice then replaces the status tag,
        // and the name is dimmed.
        boolean deleted = false;
        if ((signeeEntity instanceof User2 && (((User2) signeeEntity).isDisabled() || ((User2) signeeEntity).isDeleted())) ||
                (signeeEntity instanceof BoardUser && ((BoardUser) signeeEntity).isBoardMemberType() && ((BoardUser) signeeEntity).isBoardUserDeleted())) {
            deleted = true;
            signStatusView.setVisibility(View.GONE);
            memberDeletedView.setVisibility(View.VISIBLE);
            String userDeletedStr = ApplicationDelegate.getStringById(R.string.User_not_found);
            // Every entity reaching here is read as a User2, including the BoardUser case, which
            // the instanceof nesting above also treats as a User2. A deleted contact takes
            // priority over the group or role message, and "not found" is the fallback.
            if (((User2) signeeEntity).isDeleted()) {
                userDeletedStr = ApplicationDelegate.getStringById(R.string.User_has_been_deleted_from_your_team);
            } else {
                if (signeeEntity instanceof BoardUser) {
                    BoardUser member = (BoardUser) signeeEntity;
                    if (member.isBoardMemberType() && member.isBoardUserDeleted()) {
                        userDeletedStr = ApplicationDelegate.getStringById(member.getUserGroup().isAcdGroupType() ? R.string.Group_has_been_deleted : R.string.Role_has_been_deleted);
                    }
                }
            }

            memberDeletedView.setText(userDeletedStr);
            memberDeletedView.setTextColor(ThemeColors.resolveColor(memberDeletedView, R.attr.colorStatusText));
            memberNameView.setTextColor(ThemeColors.resolveColor(memberDeletedView, R.attr.colorStatusText));
        } else {
            signStatusView.setVisibility(View.VISIBLE);
            memberDeletedView.setVisibility(View.GONE);
        }

        // Opacity is set again after the deletion check: it is full only for signable rows that
        // are not deleted. The group more button is disabled for deleted rows.
        memberImageView.setAlpha(enableSign && !deleted ? 1.0f : 0.6f);
        moreView.setEnabled(!deleted);
        externalView.setAlpha(!deleted ? 1.0f : 0.6f);
    }

    /**
     * Takes effect on the next refresh or bind; passing null goes back to the bound model.
     */
    public void setPreviewFile(SignatureFile file) {
        previewFile = file;
    }

    /**
     * Replaces the list read from the arguments; resolveSignee uses it on the next bind.
     */
    public void setRealSignees(List<Signature> realSignees) {
        this.realSignees = realSignees;
    }

    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    /**
     * Rebuilds the whole card from model, and does nothing before a model is bound. The button bar
     * is hidden for member role 30 and shown but disabled in draft mode. For mock files it is
     * hidden only when viewType is 102 and nothing is signable, and otherwise shown disabled. For
     * real files it is enabled only when signable and either signing is enabled or the file has a
     * workflow step.
     */
    public void refresh() {
        if (model == null) {
            return;
        }
        bindStatusText();

        bindNameAndDescription();
        // The title and icon are the same for every file.
        titleText.setText(context.getString(R.string.Approval));
        iconView.setImageResource(R.drawable.ic_approval);
        if (getMemberRole() == 30) {
            buttonBar.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
        } else if (draftMode) {
            buttonBar.setVisibility(View.VISIBLE);
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setEnabled(false);
        } else if (model.isMock()) {
            if (viewType == 102 && !isSignable()) {
                buttonBar.setVisibility(View.GONE);
                actionButton.setVisibility(View.GONE);
            } else {
                buttonBar.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setEnabled(false);
            }
        } else if (isSignable() && (CoreManager.getInstance().getBinderManager().isSignEnabled() || model.getWorkflowStep() != null)) {
            buttonBar.setVisibility(View.VISIBLE);
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setEnabled(true);
        } else {
            buttonBar.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
        }
        bindNameAndDescription();
        bindDueTime();
        bindContent();
        bindSigneeRows();
    }

    public void bindDueTime() {
        // A due date of 0 or less hides the time view.
        long dueDate = getActiveFile().getDueDate();
        if (timeText != null) {
            timeText.setVisibility(dueDate > 0 ? View.VISIBLE : View.GONE);
            if (dueDate > 0) {
                // Mock, disabled or locked cards show a neutral due duration in the secondary
                // color; viewType 102 uses a different string.
                if (model.isMock() || disabled || locked) {
                    timeText.setTextColor(ThemeColors.resolveColor(timeText, R.attr.colorSecondaryText));
                    if (viewType == 102) {
                        timeText.setText(context.getResources().getString(R.string.Esign_flow_due_duration1, DateFormatter.formatDuration(context, dueDate)));
                    } else {
                        timeText.setText(context.getResources().getString(R.string.Esign_flow_due_duration, DateFormatter.formatDuration(context, dueDate)));
                    }
                } else {
                    boolean v = false;
                    // Pending or completed files pass true to the relative label formatter, and
                    // they never get the alert color.
                    if (model.isPending() || model.isCompleted()) {
                        v = true;
                    }
                    timeText.setText(DateFormatter.formatRelativeLabel(context, dueDate, v));
                    if (!model.isPending() && !model.isCompleted()) {
                        // A due date that is today or already past turns the text to the alert
                        // color. For example, a date one hour ago uses due_date_alert, and a date
                        // tomorrow uses the secondary color.
                        if (DateFormatter.isToday(dueDate)) {
                            timeText.setTextColor(ContextCompat.getColor(context, R.color.due_date_alert));
                        } else if (dueDate < System.currentTimeMillis()) {
                            timeText.setTextColor(ContextCompat.getColor(context, R.color.due_date_alert));
                        } else {
                            timeText.setTextColor(ThemeColors.resolveColor(timeText, R.attr.colorSecondaryText));
                        }
                    } else {
                        timeText.setTextColor(ThemeColors.resolveColor(timeText, R.attr.colorSecondaryText));
                    }
                }
            }
        }
    }

    public void bindContent() {
        // The footer is cleared first because holders are reused and the attachments and note are
        // added again on every bind.
        contentContainer.setVisibility(View.VISIBLE);
        if (footerContainer != null) {
            footerContainer.removeAllViews();
        }

        ActionAttachmentUtils.addAttachmentView(getActiveFile(), context, footerContainer, listener);
        // The folder note appears only for pending files that have a custom folder and a non-empty
        // converted file.
        if (model.hasCustomFolder() && model.isPending() && !TextUtils.isEmpty(model.getConvertedFile())) {
            addNoteView();
        }
    }

    /**
     * Clears and rebuilds all rows, numbering them from 1, and counts the submitted signees for
     * the summary.
     */
    public void bindSigneeRows() {
        signeeList.removeAllViews();
        SignatureFile activeFile = getActiveFile();
        List<Signature> signees = activeFile.fetchSignees();
        int completed = 0;
        for (int i = 0; i < signees.size(); i++) {
            bindSignee(signees.get(i), i + 1);
            if (signees.get(i).isSubmitted()) {
                completed++;
            }
        }

        // The summary is chosen in this order: pending, completed, member role 30, skipped step,
        // and otherwise a submitted-over-total count such as 2/3.
        if (activeFile.isPending()) {
            countText.setText(context.getString(R.string.in_progress));
            countText.setTextColor(context.getResources().getColor(R.color.status_in_progress));
        } else if (activeFile.isCompleted()) {
            countText.setText(context.getString(R.string.completed));
            countText.setTextColor(context.getResources().getColor(R.color.status_completed));
        } else if (getMemberRole() == 30) {
            countText.setText(context.getString(R.string.completed));
            countText.setTextColor(context.getResources().getColor(R.color.status_completed));
        } else if (activeFile.getWorkflowStep() != null && activeFile.getWorkflowStep().getStatus() == 50) {
            countText.setText(context.getString(R.string.step_is_skipped));
            countText.setTextColor(ThemeColors.resolveColor(countText, R.attr.colorSecondaryText));
        } else {
            countText.setTextColor(ThemeColors.resolveColor(timeText, R.attr.colorSecondaryText));
            countText.setText(completed + "/" + signees.size());
        }
    }

    /**
     * Hides the description when it is empty or null.
     */
    public void bindNameAndDescription() {
        String name = getActiveFile().getName();
        nameText.setText(name);
        String description = getActiveFile().getDescription();
        if (!TextUtils.isEmpty(description)) {
            descriptionView.setText(description);
            descriptionView.setVisibility(View.VISIBLE);
        } else {
            descriptionView.setVisibility(View.GONE);
        }
    }

    /**
     * The status hint appears only for mock files in viewType 102 when the member role is 10. Its
     * text depends on whether any signee resolves to a placeholder actor.
     */
    public void bindStatusText() {
        if (!model.isMock() || viewType != 102 || getMemberRole() != 10) {
            statusText.setVisibility(View.GONE);

        } else {
            statusText.setVisibility(View.VISIBLE);
            for (Signature signee : getActiveFile().fetchSignees()) {
                if (resolveSignee(signee).getActor().isPlaceholderId()) {
                    statusText.setText(context.getString(R.string.To_be_assigned_to_the_member_created_for_your_approval));
                    return;
                }
            }

            statusText.setText(context.getString(R.string.Only_I_can_assign_the_file));
        }
    }

    /**
     * Same as the end of refresh, without the status text, title, icon and button bar.
     */
    public void refreshContent() {
        bindNameAndDescription();
        bindDueTime();
        bindContent();
        bindSigneeRows();
    }

    @Override
    public void bind(int pos) {
        super.bind(pos);
        // With autoRefresh off, the container is hidden instead of bound, so any views from an
        // earlier bind stay as they were.
        if (autoRefresh) {
            refresh();
        } else {
            if (container != null) {
                container.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPostBind(View view, int position) {
    }

    @Override
    public void onClick(View v) {
        // The action button opens signing for model unless it is deleted, and other clicks go to
        // the base handler. The binder id comes from entity, not from the binderId field.
        if (v.getId() == R.id.btn_action) {
            SignatureFile signatureFile = model;
            if (signatureFile.isDeleted()) {
                return;
            }
            BinderEntity binderEntity = new BinderEntity();
            binderEntity.setObjectId(entity.getBinderId());
            Navigator.navigateToSignFile(context, binderEntity, signatureFile, false);
        } else {
            super.onClick(v);
        }
    }

    /**
     * Picks the row's entity and name by viewType. 100 uses a role label from roleLabels, 101 the
     * assigned contact from workflow_assigned_roles, and 102 the real or mock signee with role
     * names for placeholder actors. Any other value uses the actor's own name.
     */
    protected void bindSignee(Signature signee, int num) {
        if (signee == null) {
            return;
        }
        switch (viewType) {
            case 100: {
                // Look up the signer name mapped to this sequence
                Log.d(TAG, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, mSigneeMapping={}", signeeMapping);
                // For 100, a row is added only when a role label matches, so a signee with no
                // mapped name or no matching key gets no row.
                String signerName = "";
                if (signeeMapping != null) {
                    for (int i = 0; i < signeeMapping.size(); i++) {
                        if (signee.getSequence() == signeeMapping.keyAt(i)) {
                            signerName = signeeMapping.valueAt(i);
                            break;
                        }
                    }
                }
                // Show role name
                Log.d(TAG, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, labels={}", roleLabels);
                if (roleLabels != null) {
                    for (String name : roleLabels.keySet()) {
                        // Matching uses contains, so the first key in the map's iteration order
                        // that appears inside the signer name wins; the loop stops after binding
                        // one row.
                        if (!TextUtils.isEmpty(signerName) && signerName.contains(name)) {
                            String assigneeRoleName = roleLabels.get(name);
                            Log.d(TAG, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, show role name");
                            bindSigneeRow(signee, signee.getActor(), assigneeRoleName, num, true);
                            break;
                        }
                    }
                }
                break;
            }
            case 101: {
                // Look up the signer name mapped to this sequence
                Log.d(TAG, "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, mSigneeMapping={}", signeeMapping);
                // As in case 100, no row is added when no key matches or the matched contact is
                // null.
                String signerName = "";
                if (signeeMapping != null) {
                    for (int i = 0; i < signeeMapping.size(); i++) {
                        if (signee.getSequence() == signeeMapping.keyAt(i)) {
                            signerName = signeeMapping.valueAt(i);
                            break;
                        }
                    }
                }
                // Show assigned user/group name
                Map<String, ContactInfo> assignedRoles = (Map<String, ContactInfo>) Parcels.unwrap(arguments.getParcelable("workflow_assigned_roles"));
                Log.d(TAG, "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, assignedRoles={}", assignedRoles);
                if (assignedRoles != null) {
                    for (String name : assignedRoles.keySet()) {
                        if (!TextUtils.isEmpty(signerName) && signerName.contains(name)) {
                            ContactInfo assignee = assignedRoles.get(name);
                            if (assignee != null) {
                                // The contact target is cast to EntityBase; only User2 and
                                // UserTeam targets get a name, and other targets show an empty
                                // one.
                                EntityBase assigneeUser = (EntityBase) assignee.getTarget();
                                Log.d(TAG, "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, show assigned role name");
                                String assigneeName = "";
                                if (assigneeUser instanceof User2) {
                                    assigneeName = ActorNames.getNameOrEmpty((User2) assigneeUser);
                                } else if (assigneeUser instanceof UserTeam) {
                                    assigneeName = ((UserTeam) assigneeUser).getGroupName();
                                }
                                bindSigneeRow(signee, assigneeUser, assigneeName, num, false);
                                break;
                            }
                        }
                    }
                }
                break;
            }
            case 102: {
                // Show role name if placeholder is there
                if (model.isMock()) {
                    String assigneeName = "";
                    SignatureFile activeFile = model;
                    Signature signee2 = resolveSignee(signee);
                    // The actor of the real signee, when one exists, is resolved against the
                    // file's object id.
                    User2 user = SignatureHelper.resolveActor(activeFile.getObjectId(), signee2.getActor());
                    List<Signature> signees = activeFile.fetchSignees();
                    if (signees != null) {
                        // Takes the user id of the last signee with the same sequence as the role
                        // key.
                        for (Signature s : signees) {
                            if (signee.getSequence() == s.getSequence()) {
                                assigneeName = s.getActor().getUserId();
                            }
                        }
                    }
                    BinderEntity binder = new BinderEntity();
                    binder.setObjectId(activeFile.getObjectId());
                    // When the binder has a last workflow and the actor is a placeholder, the row
                    // shows the workflow's role display name for that key and uses the signee at
                    // position num from the active file.
                    if (binder.getLastWorkflow() != null && user.isPlaceholderId()) {
                        String roleName = assigneeName;
                        Log.d(TAG, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, show role name");
                        Signature prevSignee = activeFile.fetchSignees().get(num - 1);
                        bindSigneeRow(prevSignee, prevSignee.getActor(), WorkflowUtil.getRoleDisplayName(context, binder.getLastWorkflow(), roleName), num, true);
                        break;
                    }
                    bindSigneeRow(signee, user, ActorNames.getNameOrEmpty(user), num, false);
                } else {
                    User2 actor = signee.getActor();
                    // Placeholder actors in real files are labelled with the matching role from
                    // the last workflow of the binder given by workflow_binder_id. Without a
                    // match, the actor's own name is used, still as a role row.
                    if (actor.isPlaceholderId()) {
                        String binderId = arguments.getString("workflow_binder_id", "");
                        if (!TextUtils.isEmpty(binderId)) {
                            BinderEntity binder = new BinderEntity();
                            binder.setObjectId(binderId);

                            if (binder.getLastWorkflow() != null) {
                                List<WorkflowRole> roles = binder.getLastWorkflow().getRoles();
                                Log.d(TAG, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, labels={}", roleLabels);
                                if (roles != null) {
                                    for (WorkflowRole role : roles) {
                                        if (actor.getUserId().equals(role.getUserId())) {
                                            Log.d(TAG, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, show role name");
                                            bindSigneeRow(signee, actor, WorkflowUtil.getRoleDisplayName(context, binder.getLastWorkflow(), role.getUserId()), num, true);
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                        bindSigneeRow(signee, actor, ActorNames.getNameOrEmpty(signee.getActor()), num, true);
                    } else {
                        // Non-placeholder actors are resolved against workflow_binder_id, then
                        // edit_org_binder_id; when neither is set, the actor is shown unresolved.
                        String binderId = arguments.getString("workflow_binder_id", "");
                        if (TextUtils.isEmpty(binderId)) {
                            // Edit flow in an edit-org binder.
                            binderId = arguments.getString("edit_org_binder_id", "");
                        }
                        if (TextUtils.isEmpty(binderId)) {
                            bindSigneeRow(signee, actor, ActorNames.getNameOrEmpty(actor), num, false);
                            break;
                        }
                        User2 user1 = SignatureHelper.resolveActor(binderId, signee.getActor());
                        bindSigneeRow(signee, user1, ActorNames.getNameOrEmpty(user1), num, false);
                    }
                }

                break;
            }

            default:
                // Any other viewType shows the actor with its own name as a user row.
                bindSigneeRow(signee, signee.getActor(), ActorNames.getNameOrEmpty(signee.getActor()), num, false);
        }
    }

}
