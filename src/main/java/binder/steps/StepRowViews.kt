/*
 * Builds one row view per transaction step and appends it to a parent layout, filling in the step
 * number, the assignee's avatar and name, and a coloured status tag. bindStepView renders a
 * BinderTransaction.Step and takes its cover and its enabled, selected and expanded state from a
 * CoverRenderer. bindStepSummary renders an ActionStep and draws the assignee itself. In both
 * methods the row layout is chosen first: J4 for the step judged current, I4 for the rest. A
 * status label is then picked from transaction type, step status and transaction status through
 * the private get*StatusText helpers, and the tag is styled. isSingleUploaderOnly,
 * getReferencesForStep and isAssignable answer standalone questions about a transaction, and no
 * state is kept between calls.
 */
package binder.steps

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import app.ApplicationDelegate
import app.chat.TransactionItemHelper
import app.feed.TeamAccess
import app.feed2.BaseFeedViewHolder
import app.resources.ColorIds
import app.resources.ColorRes
import app.resources.LayoutRes
import app.resources.PluralRes
import app.res.ResourceIdsMain
import app.resources.StringRes
import app.resources.ViewIds
import com.belrazo.binder.model.AssigneeType
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.entity.User2
import com.belrazo.binder.model.entity.UserTeam
import com.belrazo.binder.model.entity.WorkflowRole
import com.belrazo.mepsdk.action.CoverRenderer
import com.belrazo.mepsdk.action.findStepGroupForAssignee
import com.belrazo.mepsdk.action.getUploaderSteps
import com.belrazo.mepsdk.action.hasUploadAction
import com.belrazo.mepsdk.contact.TeamMemberListActivity
import com.belrazo.mepsdk.helpers.MepUiUtil
import com.belrazo.mepsdk.util2.ActorNames
import com.belrazo.mepsdk.util2.BinderActionUtil
import com.belrazo.mepsdk.util2.BinderUtil
import com.belrazo.mepsdk.widget.CoverViews
import com.belrazo.mepsdk.widget.MXCoverView
import workflow.ActionStep
import theme.ThemeColors

/**
 * Holds only companion functions, so every call works from its arguments and builds fresh views.
 */
internal class StepRowViews {
    companion object {
        /**
         * Shows a popup anchored at the row's menu icon with one item, id 2022. Choosing that item
         * hands the step to listener.onTransactionChanged. Nothing happens if listener is null.
         */
        private fun showStepMenu(
            context: Context,
            anchor: ImageView,
            listener: BaseFeedViewHolder.FeedItemListener?,
            step: BinderTransaction.Step,
            clickedView: View
        ) {
            val popupMenu = PopupMenu(context, anchor)
            // The item id 2022 must match the check in the click listener below; changing only one
            // of them leaves the item doing nothing.
            popupMenu.menu.add(0, 2022, 0, StringRes.ml)
            popupMenu.setOnMenuItemClickListener { item ->
                if (item.itemId == 2022) {
                    listener?.onTransactionChanged(step)
                }
                // Returns true for any item, so the click counts as handled even when the id does
                // not match.
                true
            }
            popupMenu.show()
        }

        /**
         * Requires contact to be a BoardUser: the cast throws for null or any other type.
         * bindStepSummary calls it only after confirming the assignee is a board-member BoardUser.
         */
        private fun openTeamMembers(
            context: Context,
            contact: User2?,
            clickedView: View
        ) {
            val userGroup = (contact as BoardUser).userGroup
            val intent = TeamMemberListActivity.newIntent(context, userGroup)
            context.startActivity(intent)
        }

        /**
         * Chooses the label only from transaction.type: types 10, 75 and 78 get h6, and every
         * other type gets b4.
         */
        private fun getApprovalStatusText(
            transaction: BinderTransaction,
            step: BinderTransaction.Step
        ): String {
            return when (transaction.type) {
                10, 75, 78 -> ApplicationDelegate.getStringById(StringRes.h6)
                else -> ApplicationDelegate.getStringById(StringRes.b4)
            }
        }

        /**
         * Label for a finished step. Transaction types 20, 10 and 40 each have their own string.
         * Type 75 splits on step.type, for example step.type 100 gives ql and anything else gives
         * yo. All other types get W4.
         */
        private fun getCompletedStatusText(
            transaction: BinderTransaction,
            step: BinderTransaction.Step
        ): String = when (transaction.type) {
            20 -> ApplicationDelegate.getStringById(StringRes.l)
            10 -> ApplicationDelegate.getStringById(StringRes.P1)
            40 -> ApplicationDelegate.getStringById(StringRes.q3)
            75 -> if (step.type == 100) {
                ApplicationDelegate.getStringById(StringRes.ql)
            } else {
                ApplicationDelegate.getStringById(StringRes.yo)
            }

            else -> ApplicationDelegate.getStringById(StringRes.W4)
        }

        /**
         * Label for a step that is not yet current. For type 75 it splits on step.type == 100. For
         * type 30 it depends on whether hasUploadAction finds an upload action on the step. Other
         * types fall back to mu.
         */
        private fun getWaitingStatusText(
            transaction: BinderTransaction,
            step: BinderTransaction.Step
        ): String {
            return when (transaction.type) {
                75 -> if (step.type == 100) {
                    ApplicationDelegate.getStringById(StringRes.rl)
                } else {
                    ApplicationDelegate.getStringById(StringRes.pu)
                }
                30 -> if (hasUploadAction(step)) {
                    ApplicationDelegate.getStringById(StringRes.qu)
                } else {
                    ApplicationDelegate.getStringById(StringRes.nG)
                }
                else -> ApplicationDelegate.getStringById(StringRes.mu)
            }
        }

        /**
         * Label for the step that is currently in progress. Only transaction type 75 distinguishes
         * step.type 100 (rl) from other steps (Do); every other type gets ld.
         */
        private fun getSignStatusText(
            transaction: BinderTransaction,
            step: BinderTransaction.Step
        ): String = if (transaction.type == 75) {
            if (step.type == 100) {
                ApplicationDelegate.getStringById(StringRes.rl)
            } else {
                ApplicationDelegate.getStringById(StringRes.Do)
            }
        } else {
            ApplicationDelegate.getStringById(StringRes.ld)
        }

        /**
         * bindStepSummary uses this so that, for transaction type 75, a step whose status is 20,
         * 30 or 40 is not treated as current even when its type equals warpStep.
         */
        private fun isInactiveStatus(status: Int): Boolean =
            status == 20 || status == 30 || status == 40

        /**
         * Returns a label only for transaction types 10 and 20 and the step types listed under
         * them; any other pair returns null, so callers must handle null. assigneeType matters
         * only for type 10 with step type 30. Example: type 20 with step type 30 falls to else and
         * returns null.
         */
        fun getAssigneeLabel(
            context: Context,
            stepType: Int,
            transactionType: Int,
            assigneeType: AssigneeType
        ): String? {
            if (transactionType == 10) {
                return when (stepType) {
                    10 -> context.getString(StringRes.E1)
                    20 -> context.getString(StringRes.k)
                    30 -> if (assigneeType === AssigneeType.UPLOADER) {
                        context.getString(StringRes.Ya)
                    } else {
                        context.getString(StringRes.Xa)
                    }
                    50 -> context.getString(StringRes.Pb)
                    79 -> context.getString(StringRes.lD)
                    else -> null
                }
            } else if (transactionType == 20) {
                return when (stepType) {
                    10 -> context.getString(StringRes.D1)
                    20 -> context.getString(StringRes.j)
                    79 -> context.getString(StringRes.kD)
                    else -> null
                }
            }
            return null
        }

        /**
         * Groups uploader steps by orderNumber and returns true only when exactly one order group
         * exists and the uploader step group has completionType 10. Example: orders 1, 1 form one
         * group, while orders 1, 2 form two groups and give false. With no uploader steps there
         * are zero groups and the result is false.
         */
        @JvmStatic
        fun isSingleUploaderOnly(transaction: BinderTransaction): Boolean {
            val steps = getUploaderSteps(transaction)
            // LinkedHashMap keeps groups in first-seen order. Only the number of groups is read
            // here.
            val groups: MutableMap<Int, MutableList<BinderTransaction.Step>> =
                LinkedHashMap<Int, MutableList<BinderTransaction.Step>>()
            for (step in steps) {
                groups.getOrPut(step.orderNumber) { mutableListOf<BinderTransaction.Step>() }.add(step)
            }
            if (groups.size != 1) return false
            // findStepGroupForAssignee may return null, which counts as not single-uploader.
            val group = findStepGroupForAssignee(transaction, AssigneeType.UPLOADER)
            return group != null && group.completionType == 10
        }

        /**
         * Keeps a reference when its customStep, converted with toLong, equals step.rawSequence. A
         * reference without a customStep is kept only when its creator is the current user. The
         * result is a new list, empty when nothing matches. Example: customStep 3 matches a step
         * whose rawSequence is 3 and is skipped for any other step.
         */
        fun getReferencesForStep(
            transaction: BinderTransaction,
            step: BinderTransaction.Step
        ): MutableList<BinderEntity> {
            val references: MutableList<BinderEntity> = ArrayList<BinderEntity>()
            val list = transaction.getTransactionReferences(null)
            for (binder2 in list) {
                if (binder2.customStep != null) {
                    if (step.rawSequence != binder2.customStep?.toLong()) continue
                } else if (!binder2.creator.isMyself2) {
                    continue
                }
                references.add(binder2)
            }
            return references
        }

        @JvmStatic
        fun isAssignable(assignee: BoardUser?): Boolean {
            assignee ?: return false

            if (assignee.isBoardMemberType &&
                TeamAccess.isTeamMember(assignee.teamId)
            ) {
                return true
            }

            return assignee.isMyself2
        }

        /**
         * Inflates a row for one transaction step, binds the number badge and cover, and picks the
         * status label and colours. It then greys the row for inactive, disabled or deleted
         * assignees, may show a reassign menu, and finally appends the row to parent.
         * firstActiveStepOrder is compared with step.orderNumber. displayNumber is only the text
         * shown in the badge.
         */
        fun bindStepView(
            context: Context,
            parent: ViewGroup,
            transaction: BinderTransaction,
            firstActiveStepOrder: Int,
            displayNumber: Int,
            hideDot: Boolean,
            step: BinderTransaction.Step,
            stepInterface: CoverRenderer,
            listener: BaseFeedViewHolder.FeedItemListener?
        ) {
            val status = transaction.status
            // All six conditions must hold. Example: a step with orderNumber 2 and
            // firstActiveStepOrder 2, unfinished, in an unstarted transaction, with the renderer
            // neither enabled, selected nor expanded, is current. Any true renderer flag makes no
            // row current. getFirstPendingStepOrder returns -1 when every step is finished, so
            // then only a step with orderNumber -1 could match.
            val isCurrentStep = firstActiveStepOrder == step.orderNumber &&
                    !step.isFinished &&
                    !transaction.isStarted &&
                    !stepInterface.isEnabled() &&
                    !stepInterface.isSelected() &&
                    !stepInterface.isExpanded()

            val view = if (isCurrentStep) {
                // Inflating with a null root and attachToRoot false leaves the root's XML layout
                // params unresolved. The row is attached later with parent.addView.
                LayoutInflater.from(context).inflate(LayoutRes.J4, null as ViewGroup?, false)
            } else {
                LayoutInflater.from(context).inflate(LayoutRes.I4, null as ViewGroup?, false)
            }

            val numberWrapper = view.findViewById<View>(ViewIds.Aj)
            val numberText = view.findViewById<TextView>(ViewIds.WD)
            val avatar = view.findViewById<MXCoverView>(ViewIds.jf)
            val nameText = view.findViewById<TextView>(ViewIds.sA)
            val meText = view.findViewById<TextView>(ViewIds.gi)
            val externalIcon = view.findViewById<ImageView>(ViewIds.Nb)
            val teamIcon = view.findViewById<ImageView>(ViewIds.lx)
            val statusText = view.findViewById<TextView>(ViewIds.Hz)
            val selfText = view.findViewById<TextView>(ViewIds.Iz)
            val menuIcon = view.findViewById<ImageView>(ViewIds.lh)

            // hideDot hides the whole number wrapper, but the number text is still set below.
            numberWrapper.visibility = if (hideDot) View.GONE else View.VISIBLE
            if (isCurrentStep) {
                numberText.setTextColor(
                    ThemeColors.themeColor(numberText, ColorIds.n)
                )
            }
            numberText.text = displayNumber.toString()

            var assignee = step.assignee
            // bindCover fills the avatar, name, me label and both icons. The object it returns,
            // not step.assignee, is what the empty-group check below tests.
            val coverOwner = stepInterface.bindCover(
                assignee,
                avatar,
                nameText,
                meText,
                externalIcon,
                teamIcon
            )

            var statusLabel = ""
            // These defaults give the filled tag. Branches that only set statusLabel keep them,
            // and branches that set backgroundColorId to 0 switch to the light tag.
            var textColorId = ThemeColors.themeColor(
                context,
                ColorIds.d,
                0
            )
            var backgroundColorId = context.resources.getColor(ColorRes.m)
            // Only the step that is currently in progress keeps a fully opaque avatar
            var isDimmed = true

            // True for a board-member BoardUser with userGroupCount 0, or a UserTeam with
            // membersCount 0. That case gets a plural label instead of a status.
            var isTeamOrMember = (coverOwner is BoardUser &&
                    coverOwner.isBoardMemberType &&
                    coverOwner.userGroupCount == 0) ||
                    (coverOwner is UserTeam && coverOwner.membersCount == 0)

            if (isTeamOrMember) {
                val isAcdGroup = if (coverOwner is BoardUser) {
                    coverOwner.userGroup.isAcdGroupType
                } else if (coverOwner is UserTeam) {
                    coverOwner.isAcdGroupType
                } else {
                    false
                }
                // The plural resource is chosen by coverOwner's ACD flag, but the quantity comes
                // from assignee.userGroupCount.
                statusLabel =
                    context.resources.getQuantityString(
                        if (isAcdGroup) PluralRes.g
                        else PluralRes.o,
                        assignee.userGroupCount,
                        assignee.userGroupCount
                    )
            } else {
                // With the renderer enabled, the type-75 label is computed first and then replaced
                // by lj for every other transaction type.
                if (stepInterface.isEnabled()) {
                    statusLabel = if (step.type == 100) {
                        context.getString(StringRes.rl)
                    } else {
                        context.getString(StringRes.pu)
                    }
                    if (transaction.type != 75) {
                        statusLabel = ApplicationDelegate.getStringById(StringRes.lj)
                    }
                } else {
                    // The step's own status is checked first. Only step statuses other than 20, 30
                    // and 40 fall through to the transaction status. Example: step status 10 with
                    // transaction status 30 still shows the completed label.
                    when (step.status) {
                        20 -> {
                            // Completed steps use colour i0 and the light tag (background 0).
                            statusLabel = getCompletedStatusText(transaction, step)
                            textColorId = ApplicationDelegate.getColor2(ColorRes.i0)
                            backgroundColorId = 0
                        }
                        30 -> statusLabel = getApprovalStatusText(transaction, step)
                        40 -> statusLabel = context.getString(StringRes.Go)
                        else -> when (status) {
                            30 -> {
                                statusLabel = getCompletedStatusText(transaction, step)
                                textColorId = ApplicationDelegate.getColor2(ColorRes.i0)
                                backgroundColorId = 0
                            }
                            50 -> statusLabel = context.getString(StringRes.B9)
                            40 -> statusLabel = context.getString(StringRes.b4)
                            else -> if (stepInterface.isSelected()) {
                                statusLabel = context.getString(StringRes.b4)
                            } else if (stepInterface.isExpanded()) {
                                statusLabel = context.getString(StringRes.Go)
                            } else if (isCurrentStep) {
                                // The current step gets the sign label in theme colour n, the
                                // light tag and a fully opaque avatar.
                                statusLabel = getSignStatusText(transaction, step)
                                textColorId = ThemeColors.themeColor(
                                    statusText,
                                    ColorIds.n,
                                    0
                                )
                                backgroundColorId = 0
                                isDimmed = false
                            } else {
                                statusLabel = getWaitingStatusText(transaction, step)
                            }
                        }
                    }
                }
            }

            // A background of 0 is the marker the branches above set for the light tag; any other
            // value draws a filled tag behind the label.
            if (backgroundColorId != 0) {
                TransactionItemHelper.applyTag(
                    statusText,
                    statusLabel,
                    textColorId,
                    backgroundColorId
                )
            } else {
                TransactionItemHelper.applyLightTag(
                    statusText,
                    statusLabel,
                    textColorId
                )
            }

            var isGrayed = false
            // An active board-member assignee replaces the status tag with selfText, reading D4
            // for an ACD group and Up otherwise. The name is recoloured to theme colour d and the
            // row is marked grey.
            if (assignee.isBoardMemberType && assignee.isActiveBoardMember) {
                statusText.visibility = View.GONE
                selfText.visibility = View.VISIBLE
                selfText.text = ApplicationDelegate.getStringById(
                    if (assignee.userGroup.isAcdGroupType) {
                        StringRes.D4
                    } else {
                        StringRes.Up
                    }
                )
                selfText.setTextColor(
                    ThemeColors.themeColor(
                        selfText,
                        ColorIds.d
                    )
                )
                nameText.setTextColor(
                    ThemeColors.themeColor(
                        selfText,
                        ColorIds.d
                    )
                )
                isGrayed = true
            } else if (assignee.isDisabled || assignee.isDeleted) {
                statusText.visibility = View.GONE
                selfText.visibility = View.VISIBLE
                selfText.text = if (assignee.isDeleted) {
                    ApplicationDelegate.getStringById(StringRes.Ot)
                } else {
                    ApplicationDelegate.getStringById(StringRes.Nt)
                }
                selfText.setTextColor(
                    ThemeColors.themeColor(
                        selfText,
                        ColorIds.d
                    )
                )
                nameText.setTextColor(
                    ThemeColors.themeColor(
                        selfText,
                        ColorIds.d
                    )
                )
                isGrayed = true
            } else {
                statusText.visibility = View.VISIBLE
                selfText.visibility = View.GONE
            }

            avatar.visibility = View.VISIBLE
            // The avatar is opaque only for the current step with a non-grey assignee. Example: a
            // current step whose assignee is deleted still gets 0.6.
            avatar.alpha = if (isDimmed || isGrayed) 0.6f else 1.0f
            teamIcon.isEnabled = !isGrayed
            externalIcon.alpha = if (isGrayed) 0.6f else 1.0f

            // A fresh BinderEntity carrying only the transaction's objectId is used to ask
            // canInitiateChat and to supply owner as the actor for the reassign check.
            val binderEntity = BinderEntity()
            binderEntity.objectId = transaction.objectId
            val actor = binderEntity.owner
            val type = transaction.type
            // The menu needs every condition to hold: chat can be started, the renderer layout id
            // is 102, the transaction is not started, the type is not 75 or 77, type 78 only with
            // subType "Jumio", the step is unfinished, and no verification is needed. Nothing here
            // hides menuIcon, so when a condition fails it keeps the visibility from the inflated
            // layout.
            if (BinderUtil.canInitiateChat(binderEntity) &&
                stepInterface.getLayoutId() == 102 &&
                !transaction.isStarted &&
                (type != 78 || TextUtils.equals(transaction.subType, "Jumio")) &&
                type != 75 &&
                type != 77 &&
                !step.isFinished &&
                !TransactionItemHelper.needsVerification(transaction)
            ) {
                // The final gate is canReassignAction for the actor, the creator and this
                // assignee; only then is the icon shown and wired to showStepMenu.
                if (BinderActionUtil.canReassignAction(
                        actor,
                        transaction.creator,
                        assignee,
                        true
                    )
                ) {
                    menuIcon.visibility = View.VISIBLE
                    menuIcon.setImageResource(ResourceIdsMain.G2)
                    menuIcon.setOnClickListener { view ->
                        showStepMenu(
                            context,
                            menuIcon,
                            listener,
                            step,
                            view
                        )
                    }
                }
            }
            // The row is attached only after all binding, so it appears after any rows already in
            // parent.
            parent.addView(view)
        }

        /**
         * Renders a workflow ActionStep row. It uses the same two layouts as bindStepView, but
         * draws the assignee directly with CoverViews and never shows a menu. warpStep is compared
         * with step.type to find the current step. isFullCompleted makes every row non-current and
         * selects the finished label. A null group builds the row without attaching it.
         */
        fun bindStepSummary(
            context: Context,
            group: ViewGroup?,
            step: ActionStep,
            transactionType: Int,
            warpStep: Int,
            displayIndex: Int,
            hideDot: Boolean,
            isFullCompleted: Boolean
        ) {
            val isCurrentStep: Boolean
            isCurrentStep = if (isFullCompleted) {
                false
            } else if (transactionType == 75) {
                // Example: type 75 with warpStep 3 and step.type 3 is current when the status is
                // 10, but not when it is 20, 30 or 40.
                warpStep == step.type &&
                        !isInactiveStatus(step.status)
            } else {
                warpStep == step.type
            }

            val view = if (isCurrentStep) {
                LayoutInflater.from(context).inflate(LayoutRes.J4, null as ViewGroup?, false)
            } else {
                LayoutInflater.from(context).inflate(LayoutRes.I4, null as ViewGroup?, false)
            }

            val numberWrapper = view.findViewById<View>(ViewIds.Aj)
            val numberText = view.findViewById<TextView>(ViewIds.WD)
            val avatar = view.findViewById<MXCoverView>(ViewIds.jf)
            val nameText = view.findViewById<TextView>(ViewIds.sA)
            val meText = view.findViewById<TextView>(ViewIds.gi)
            val externalIcon = view.findViewById<ImageView>(ViewIds.Nb)
            val teamIcon = view.findViewById<ImageView>(ViewIds.lx)
            val statusText = view.findViewById<TextView>(ViewIds.Hz)

            // All three badges start hidden, and the assignee branches below re-show only the ones
            // that apply.
            meText.visibility = View.GONE
            externalIcon.visibility = View.GONE
            teamIcon.visibility = View.GONE
            numberWrapper.visibility = if (hideDot) View.GONE else View.VISIBLE

            numberText?.text = displayIndex.toString()
            if (isCurrentStep) {
                numberText.setTextColor(
                    ThemeColors.themeColor(numberText, ColorIds.n)
                )
            }

            val assignee = step.assignee
            // A null assignee shows the mt string as its name and reaches the final else branch,
            // where meText stays hidden.
            var assigneeName = if (assignee != null) {
                ActorNames.getFallbackName(assignee)
            } else {
                context.getString(StringRes.mt)
            }
            nameText.text = assigneeName

            avatar.visibility = View.VISIBLE
            val board = assignee as? BoardUser
            // A board-member group gets an item cover and a team icon that opens its member list;
            // openTeamMembers's BoardUser cast holds because assignee is this same board. The
            // external icon shows when the group is restricted.
            if (board != null && board.isBoardMemberType) {
                CoverViews.showItemCover(avatar, board)
                teamIcon.visibility = View.VISIBLE
                teamIcon.setOnClickListener { view -> openTeamMembers(context, assignee, view) }
                externalIcon.visibility =
                    if (MepUiUtil.isRestrictedItem(board.userGroup)) View.VISIBLE else View.GONE
            } else if (assignee is WorkflowRole) {
                CoverViews.showMemberCover(avatar, step.assignee)
            } else {
                meText.visibility =
                    if (assignee != null && assignee.isMyself2) View.VISIBLE else View.GONE
                externalIcon.visibility =
                    if (MepUiUtil.isExternalRestricted(assignee)) View.VISIBLE else View.GONE
                CoverViews.showMemberAvatarOrSelf(avatar, assignee, false)
            }

            var statusLabel: String?
            var textColorId = ThemeColors.themeColor(
                context,
                ColorIds.d,
                0
            )
            var backgroundColorId = context.resources.getColor(ColorRes.m)
            // The label is chosen in this order: empty group, fully completed, current, type 75
            // with step status 20, any type except 30, and lastly type 30. For type 75 the
            // branches split on step.sequence == 100.
            if (board != null && board.isBoardMemberType && board.userGroupCount == 0) {
                val isAcdGroup = board.userGroup.isAcdGroupType
                statusLabel = context.resources.getQuantityString(
                    if (isAcdGroup) PluralRes.g else PluralRes.o,
                    board.userGroupCount,
                    board.userGroupCount
                )
            } else if (isFullCompleted) {
                statusLabel = if (transactionType == 75) {
                    if (step.sequence == 100) {
                        context.getString(StringRes.rl)
                    } else {
                        context.getString(StringRes.pu)
                    }
                } else {
                    context.getString(StringRes.lj)
                }
            } else if (isCurrentStep) {
                textColorId = ThemeColors.themeColor(statusText, ColorIds.n)

                statusLabel = if (transactionType == 75) {
                    if (step.sequence == 100) {
                        context.getString(StringRes.rl)
                    } else {
                        context.getString(StringRes.Do)
                    }
                } else {
                    context.getString(StringRes.ld)
                }
                backgroundColorId = 0
            } else if (transactionType == 75 && step.status == 20) {
                statusLabel = if (step.sequence == 100) {
                    context.getString(StringRes.ql)
                } else {
                    context.getString(StringRes.yo)
                }
                textColorId =
                    context.resources.getColor(ColorRes.i0)
                backgroundColorId = 0
            } else if (transactionType != 30) {
                statusLabel = if (transactionType == 75) {
                    if (step.sequence == 100) {
                        context.getString(StringRes.rl)
                    } else {
                        context.getString(StringRes.pu)
                    }
                } else {
                    context.getString(StringRes.mu)
                }
            } else {
                // The upload check looks for an action whose type string is "ACTION_TYPE_UPLOAD"
                // in step.actions.
                val hasUploadAction = step.actions.any {
                    it.type == "ACTION_TYPE_UPLOAD"
                }
                statusLabel = if (hasUploadAction) {
                    ApplicationDelegate.getStringById(StringRes.qu)
                } else {
                    ApplicationDelegate.getStringById(StringRes.nG)
                }
            }

            // As in bindStepView, a background of 0 selects the light tag.
            if (backgroundColorId != 0) {
                TransactionItemHelper.applyTag(
                    statusText,
                    statusLabel,
                    textColorId,
                    backgroundColorId
                )
            } else {
                TransactionItemHelper.applyLightTag(
                    statusText,
                    statusLabel,
                    textColorId
                )
            }
            group?.addView(view)
        }
    }
}
