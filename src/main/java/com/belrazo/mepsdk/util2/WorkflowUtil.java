/*
 * Static helpers that read a workflow's steps, roles and milestones to answer ordering, due-date,
 * turn and permission questions. Most ordering helpers sort the list returned by getSteps by order
 * number and then look up positions in it. Permission checks combine the current user's ownership
 * of the conversation behind a flow, step or content object with numeric flow and step status
 * codes and the content's type. Due-date and turn checks dispatch on step type: supported action
 * steps read a transaction, type 50 a signature file and type 60 a task.
 */
package com.belrazo.mepsdk.util2;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.ObjectRef;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Workflow;
import com.belrazo.binder.model.entity.WorkflowMilestone;
import com.belrazo.binder.model.entity.WorkflowRole;
import com.belrazo.binder.model.entity.WorkflowStep;
import com.belrazo.binder.model.entity.MilestoneUtilsKt;
import com.belrazo.binder.model.entity.Signature;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.resources.StringRes;
import app.chat.TransactionItemHelper;
import binder.steps.StepRowViews;
import signature.SignatureHelper;

public class WorkflowUtil {
    /**
     * Sorts the flow's steps by order number and returns the lowest one, or null when the flow has
     * no steps.
     */
    public static WorkflowStep getFirstStep(Workflow flow) {
        List<WorkflowStep> steps = flow.getSteps();
        Collections.sort(steps, (step1, step2) -> compareStepsByFloatOrder(step1, step2));

        if (steps.isEmpty()) {
            return null;
        }

        return steps.get(0);
    }

    /**
     * Returns the step after the given one in order-number order. The step is located with
     * indexOf, so matching uses the steps' equals. Returns null when the step is last or not in
     * the flow.
     */
    public static WorkflowStep getNextStep(Workflow flow, WorkflowStep step) {
        List<WorkflowStep> steps = flow.getSteps();

        Collections.sort(steps, WorkflowUtil::compareStepsByDueOrder);

        final int currentPos = steps.indexOf(step);
        if (currentPos != -1 && currentPos < steps.size() - 1) {
            int nextPos = currentPos + 1;
            return steps.get(nextPos);
        } else {
            return null;
        }
    }

    /**
     * Returns 0 unless the flow's status is 10. Otherwise it keeps the first step's due date and
     * replaces it with any smaller non-zero one; a 0 held so far is replaced by the next value.
     * Example: due dates 0, 500, 300 give 0, then 500, then 300.
     */
    public static long getEarliestDueDate(Workflow flow) {
        if (flow.getStatus() != 10) {
            return 0;
        }

        long dueDate = 0l;
        for (WorkflowStep step : flow.getSteps()) {
            long due = getStepDueDate(flow, step);
            if (dueDate == 0l || (dueDate > due && due != 0l)) {
                dueDate = due;
            }
        }

        return dueDate;
    }

    public static boolean isFlowClosed(Workflow flow) {
        // A status of 200 or above counts as closed.
        return flow.getStatus() >= 200;
    }

    /**
     * check whether any step of the running flow is waiting for the current user
     */
    public static boolean hasStepYourTurn(Workflow flow) {
        // Only a flow with status 10 can have a step waiting for the user; isStepYourTurn repeats
        // this test for each step.
        if (flow.getStatus() != 10) {
            return false;
        }

        for (WorkflowStep step : flow.getSteps()) {
            if (isStepYourTurn(flow, step)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 1-based position of the step holding baseObj, 0 for parallel flows, -1 if not found
     */
    public static int getStepPosition(BinderEntity conversation, ObjectRef baseObj) {
        if (conversation == null) {
            return -1;
        }

        // Only user-type conversations are checked; any other type gives -1.
        if (conversation.isTypeUser()) {
            Workflow flow = conversation.getLastWorkflow();
            if (flow != null) {
                boolean isProcessInParallel = flow.isProcessInParallel();
                // Parallel flows return 0 before any sorting takes place.
                if (isProcessInParallel) {
                    return 0;
                }

                List<WorkflowStep> steps = flow.getSteps();
                // Positions follow order number, not list order. Example: steps ordered 3, 1, 2
                // put the step ordered 2 at position 2.
                Collections.sort(steps, (step1, step2) -> compareStepsByOrder(step1, step2));
                for (int i = 0; i < steps.size(); i++) {
                    WorkflowStep step = steps.get(i);
                    // The null check keeps steps without content from matching.
                    if (step.getBaseObject() != null && step.getBaseObject().equals(baseObj)) {
                        return i + 1;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Float.compare gives a total ordering of the order numbers, which is what getFirstStep sorts
     * by.
     */
    private static int compareStepsByFloatOrder(WorkflowStep step1, WorkflowStep step2) {
        return Float.compare(step1.getOrderNumber(), step2.getOrderNumber());
    }

    @Nullable
    public static WorkflowRole findRole(Workflow flow, @NonNull String userId) {
        if (flow == null) {
            return null;
        }
        for (WorkflowRole role : flow.getRoles()) {
            if (userId.equals(role.getUserId())) {
                return role;
            }
        }
        return null;
    }

    @NonNull
    public static String getRoleDisplayName(Context context, Workflow workflow, @NonNull String userId) {
        WorkflowRole role = findRole(workflow, userId);
        if (role != null) {
            return role.getDisplayName();
        } else {
            // Falls back to a localized generic role name when the user holds no role in the flow.
            return context.getString(StringRes.role_fallback_name);
        }
    }

    private static boolean canUserEdit(BinderEntity conversation) {
        boolean isOwner = conversation.getOwner().isMyself2();
        boolean isAdmin = BinderActionUtil.hasAdminAndEnabled();

        // The current user may edit when they own the conversation, hold an enabled admin role, or
        // the conversation is supported and their profile settings mark them as a bot.
        return isOwner || isAdmin || (conversation.isSupported() && MyProfileInteractorImpl.getInstance().getSettings().isBot());
    }

    /**
     * is the transaction closed by user or has been deleted?
     *
     * @return boolean
     */
    public static boolean isTransactionFinished(BinderTransaction trans) {
        return trans.getType() == 78 || trans.getType() == 75
                || trans.getType() == 77;
    };

    /**
     * allow user to edit if the conversation of the flow belongs to user or the user may manage it.
     *
     * @param flow workflow
     * @return true if user can edit the flow
     */
    public static boolean canUserEditFlow(Workflow flow) {
        if (flow == null) {
            Log.w(WorkflowUtil.class.getSimpleName(), "allowUserToEdit: invalid flow!!");
            return false;
        }

        // The conversation is built from the flow's object id, so the edit check runs against the
        // conversation that holds the flow.
        BinderEntity conversation = new BinderEntity(flow.getObjectId());
        return canUserEdit(conversation);
    }

    public static boolean isStepActionable(Workflow flow, WorkflowStep step) {
        // A step is actionable only while the flow status is at most 10 and a step is given.
        if (flow == null || flow.getStatus() > 10 || step == null) {
            return false;
        }

        // isAbMainBranch must hold and isParentAbStepCompleted must not; either failing makes the
        // step non-actionable.
        if (!step.isAbMainBranch() || step.isParentAbStepCompleted()) {
            return false;
        }
        return true;
    }

    public static boolean canEditContent(ObjectRef baseObj) {
        if (baseObj == null) {
            return false;
        }

        // Transactions, tasks and signature files each supply their step and completion flag;
        // other object types keep step null and completion false.
        WorkflowStep step = null;
        boolean isCompletedTrans = false;
        boolean actionBtnClicked = false;

        if (baseObj instanceof BinderTransaction) {
            BinderTransaction trans = (BinderTransaction) baseObj;
            step = trans.getWorkflowStep();
            // Transactions of type 77 are never editable, whatever their step.
            if (trans.getType() == 77) {
                return false;
            }
            // A transaction that needs verification blocks editing on both paths below.
            actionBtnClicked = TransactionItemHelper.needsVerification(trans);
            // For transactions, having started counts as completed here.
            isCompletedTrans = trans.isStarted();
        } else if (baseObj instanceof Task) {
            Task task = (Task) baseObj;
            step = task.getWorkflowStep();
            isCompletedTrans = task.isCompleted();
        } else if (baseObj instanceof SignatureFile) {
            SignatureFile file = (SignatureFile) baseObj;
            step = file.getWorkflowStep();
            isCompletedTrans = file.isFinished();
        }
        Log.d(WorkflowUtil.class.getSimpleName(), "canEditContent: actionBtnClicked={}", actionBtnClicked);

        BinderEntity conv = new BinderEntity(baseObj.getObjectId());
        // Ownership is read from the conversation that holds the content, not from the step.
        boolean isOwner = conv.getOwner().isMyself2();

        if (step != null) {
            // A Workflow is built from the step's object id and workflow reference so the flow
            // status can be read.
            Workflow flow = new Workflow(step.getObjectId(), step.getWorkflow());
            int flowStatus = flow.getStatus();
            int stepStatus = step.getStatus();
            Log.d(WorkflowUtil.class.getSimpleName(), "canEditContent: flowStatus={}, stepStatus={}", flowStatus, stepStatus);
            // With a step, the user must be able to edit the step, the flow status must be 10, and
            // the step status must be 10 or 0.
            return canUserEditStep(step) && (flowStatus == 10) && !actionBtnClicked
                    && (stepStatus == 10 || stepStatus == 0);

        } else {
            // Without a step, the result rests on the internal-action restriction check for the
            // owner flag and on the content not being completed. baseObj must be an EntityBase for
            // the cast to succeed.
            return BinderActionUtil.isInternalActionRestricted(isOwner, (EntityBase) baseObj) && !isCompletedTrans && !actionBtnClicked;
        }
    }

    /**
     * allow user to edit if the conversation of the step belongs to user or the user may manage it.
     *
     * @param workflowStep workflow step
     * @return true if user can edit the step
     */
    public static boolean canUserEditStep(WorkflowStep workflowStep) {
        if (workflowStep == null) {
            Log.w(WorkflowUtil.class.getSimpleName(), "allowUserToEdit: invalid step!!");
            return false;
        }

        // The step's object id locates its conversation, and the same owner, admin and bot rule
        // used for flows then applies.
        BinderEntity conversation = new BinderEntity(workflowStep.getObjectId());
        return canUserEdit(conversation);
    }

    public static boolean isPlaceholder(String displayName) {
        // True for strings of the form "${...}", including "${}". displayName must be non-null,
        // since startsWith is called on it.
        return displayName.startsWith("${") && displayName.endsWith("}");
    }

    private static int compareStepsByOrder(WorkflowStep step1, WorkflowStep step2) {
        // Equal order numbers compare as 0; otherwise the larger order number sorts later.
        if (step1.getOrderNumber() == step2.getOrderNumber()) {
            return 0;
        } else if (step1.getOrderNumber() > step2.getOrderNumber()) {
            return 1;
        } else {
            return -1;
        }
    }

    public static long getStepDueDate(Workflow workflow, WorkflowStep step) {
        // Returns 0 when the workflow is null, when either the flow or the step status differs
        // from 10, or when the step has no content.
        long dueDate = 0l;

        if (workflow == null) {
            Log.w(WorkflowUtil.class.getSimpleName(), "getStepDueDate: invalid workflow!");
            return 0;
        }

        if (!(workflow.getStatus() == 10 && step.getStatus() == 10)) {
            return 0;
        }

        // The supported-action check runs before the type checks, so a supported step is always
        // read as a transaction.
        if (BinderActionUtil.isWorkflowStepSupported(step)) {
            if (step.getBaseObject() != null) {
                dueDate = ((BinderTransaction) step.getBaseObject()).getExpirationDate();
            }
        } else if (step.getType() == 50) {
            if (step.getBaseObject() != null && step.getBaseObject() != null) {
                dueDate = ((SignatureFile) step.getBaseObject()).getDueDate();
            }
        } else if (step.getType() == 60) {
            if (step.getBaseObject() != null && step.getBaseObject() != null) {
                dueDate = ((Task) step.getBaseObject()).getDueDate();
            }
        }

        return dueDate;
    }

    public static Map<WorkflowRole, Integer> getRoleUsageCounts(Workflow workflow) {
        // Counts, for each role with an empty string value, how many status-0 steps assign it.
        // Roles are keyed by the placeholder "${roleName}", and an assignee counts only when its
        // user id equals that placeholder text. Example: a role named X gets the key "${X}", so
        // two status-0 tasks assigned to "${X}" give X a count of 2.
        Map<String, WorkflowRole> roleplaceholderToRole = new ArrayMap<>();
        Map<String, Integer> roleplaceholderToCountMap = new ArrayMap<>();

        for (WorkflowRole role : workflow.getRoles()) {
            // Roles with a non-empty string value are left out of the result entirely.
            if (role.isStringValueEmpty()) {
                String roleplaceholder = "${" + role.getRoleName() + "}";
                roleplaceholderToRole.put(roleplaceholder, role);
                roleplaceholderToCountMap.put(roleplaceholder, 0);
            }
        }

        for (WorkflowStep step : workflow.getSteps()) {
            // Only steps with status 0 are counted; all others are skipped.
            if (step.getStatus() != 0) {
                continue;
            }
            // Ids are gathered into a set first, so each step adds at most 1 to any role.
            Set<String> placeHolderToProcess = new ArraySet<>();
            int stepType = step.getType();
            ObjectRef baseObj = step.getBaseObject();
            if (baseObj == null) {
                continue;
            }
            if (BinderActionUtil.isSupportedActionType(stepType)) {
                BinderTransaction trans = (BinderTransaction) baseObj;
                final List<BinderTransaction.Step> transSteps = trans.getSteps();
                // Every assignee of each transaction step is collected.
                for (BinderTransaction.Step transStep : transSteps) {
                    String assigneeId = transStep.getAssignee().getUserId();
                    placeHolderToProcess.add(assigneeId);
                }
            } else if (stepType == 50) {
                SignatureFile file = (SignatureFile) baseObj;
                final List<Signature> signees = file.getSignees();
                for (Signature signee : signees) {
                    String assigneeId = signee.getActor().getUserId();
                    placeHolderToProcess.add(assigneeId);
                }
            } else if (stepType == 60) {
                Task task = (Task) baseObj;
                final User2 assignee = task.getAssignee();
                if (assignee != null) {
                    placeHolderToProcess.add(assignee.getUserId());
                }
            }

            for (String id : placeHolderToProcess) {
                Integer count = roleplaceholderToCountMap.get(id);
                // Ids that match no placeholder key are ignored.
                if (count != null) {
                    roleplaceholderToCountMap.put(id, count + 1);
                }
            }
        }

        // Translates placeholder keys back to role objects; a role assigned in no step keeps its
        // count of 0.
        Map<WorkflowRole, Integer> roleToCountMap = new ArrayMap<>(roleplaceholderToCountMap.size());
        for (String roleplaceholder : roleplaceholderToCountMap.keySet()) {
            WorkflowRole role = roleplaceholderToRole.get(roleplaceholder);
            Integer count = roleplaceholderToCountMap.get(roleplaceholder);
            roleToCountMap.put(role, count);
        }

        return roleToCountMap;
    }

    public static boolean canReopenContent(ObjectRef baseObj) {
        if (baseObj == null) {
            return false;
        }

        // Decides whether finished content may be reopened. Tasks and signature files use their
        // own completion flags.
        WorkflowStep step = null;
        boolean isCompletedTrans = false;
        boolean reopenable = true;

        if (baseObj instanceof BinderTransaction) {
            BinderTransaction trans = (BinderTransaction) baseObj;
            step = trans.getWorkflowStep();
            // For transactions, completion means status 30.
            isCompletedTrans = (trans.getStatus() == 30);
            // Transaction types 78, 77, 75 and 0 are never reopenable.
            reopenable = !((trans.getType() == 78) || trans.getType() == 77
                    || trans.getType() == 75 || trans.getType() == 0);
        } else if (baseObj instanceof Task) {
            Task task = (Task) baseObj;
            step = task.getWorkflowStep();
            isCompletedTrans = task.isCompleted();
        } else if (baseObj instanceof SignatureFile) {
            SignatureFile file = (SignatureFile) baseObj;
            step = file.getWorkflowStep();
            // For signature files a finished file (pending or completed) counts as completed here.
            isCompletedTrans = file.isFinished();
        }

        BinderEntity conv = new BinderEntity(baseObj.getObjectId());
        boolean isOwner = conv.getOwner().isMyself2();
        if (step != null) {
            Workflow flow = new Workflow(step.getObjectId(), step.getWorkflow());
            int flowStatus = flow.getStatus();
            int stepStatus = step.getStatus();
            Log.d(WorkflowUtil.class.getSimpleName(), "canReopenContent: flowStatus={}, stepStatus={}", flowStatus, stepStatus);
            // With a step, the step status must be 20; the content's own completion flag is not
            // consulted.
            return BinderActionUtil.isInternalActionRestricted(isOwner, (EntityBase) baseObj) && (stepStatus == 20) && reopenable;
        } else {
            // Without a step, the content must be completed, pass the restriction check and be
            // reopenable, and isAcd must be false for its conversation.
            return isCompletedTrans && BinderActionUtil.isInternalActionRestricted(isOwner, (EntityBase) baseObj) && reopenable && !conv.isAcd();
        }
    }

    public static boolean canRemoveStep(WorkflowStep step) {
        if (step == null) {
            Log.w(WorkflowUtil.class.getSimpleName(), "canRemoveStep: invalid step!");
            return false;
        }
        if (canUserEditStep(step)) {
            Workflow flow = new Workflow(step.getObjectId(), step.getWorkflow());
            int flowStatus = flow.getStatus();
            int stepStatus = step.getStatus();
            Log.d(WorkflowUtil.class.getSimpleName(), "canRemoveStep: flowStatus={}, stepStatus={}", flowStatus, stepStatus);
            // Removal needs edit rights on the step and a flow status below 30; the step status is
            // only logged.
            return flowStatus < 30;
        }

        return false;
    }

    public static int getStepIndexWithPending(Workflow workflow, WorkflowStep step) {
        // Steps are copied into a new list, so sorting here leaves the flow's own list in its
        // order.
        final List<WorkflowStep> allTimelineItems = new ArrayList<>(workflow.getSteps());
        for (WorkflowMilestone milestone : workflow.getMilestones()) {
            // Each milestone is converted to a step so that steps and milestones sort together on
            // one timeline.
            allTimelineItems.add(MilestoneUtilsKt.asStep(milestone));
        }
        // Collections.sort is stable, so on equal order numbers the steps stay ahead of the
        // milestones added after them.
        Collections.sort(allTimelineItems, (item1, item2) -> Float.compare(item1.getOrderNumber(), item2.getOrderNumber()));
        // Returns -1 when the step is not on the timeline.
        return allTimelineItems.indexOf(step);
    }

    public static boolean canAddStepAfter(Workflow flow) {
        if (flow == null) {
            Log.w(WorkflowUtil.class.getSimpleName(), "canAddStepAfter: invalid flow!");
            return false;
        }

        int state = flow.getStatus();
        Log.d(WorkflowUtil.class.getSimpleName(), "canAddStepAfter: flowStatus={}", state);
        // Adding a step after needs edit rights on the flow and a flow status of 20 or lower.
        return canUserEditFlow(flow) && state <= 20;
    }

    private static int compareStepsByDueOrder(WorkflowStep step1, WorkflowStep step2) {
        // Equal order numbers compare as 0; otherwise the larger order number sorts later.
        // getNextStep sorts by this comparison.
        if (step1.getOrderNumber() == step2.getOrderNumber()) {
            return 0;
        } else if (step1.getOrderNumber() > step2.getOrderNumber()) {
            return 1;
        } else {
            return -1;
        }
    }

    public static Set<String> getParticipantIds(Workflow flow) {
        // The set removes duplicate ids when one user is an active assignee on several active
        // steps.
        final Set<String> participantIds = new ArraySet<>();
        final List<WorkflowStep> activeSteps = flow.getActiveSteps();
        for (WorkflowStep activeStep : activeSteps) {
            final List<BoardUser> assignees = activeStep.getActiveAssignees();
            for (BoardUser user : assignees) {
                participantIds.add(user.getUserId());
            }
        }
        return participantIds;
    }

    public static boolean isStepYourTurn(Workflow workflow, WorkflowStep step) {
        // Returns true only when both the flow and the step have status 10 and the step's content
        // says the current user must act. Steps without content, or of other types, give false.
        boolean yourTurn = false;

        if (workflow == null) {
            Log.w(WorkflowUtil.class.getSimpleName(), "isStepYourTurn: invalid workflow!");
            return false;
        }
        if (workflow.getStatus() != 10) {
            return false;
        }

        if (step.getStatus() == 10) {
            if (BinderActionUtil.isWorkflowStepSupported(step)) {
                if (step.getBaseObject() != null) {
                    // For transactions the turn comes from isCompletedSequence on the step's
                    // transaction.
                    yourTurn = TransactionItemHelper.isCompletedSequence((BinderTransaction) step.getBaseObject());
                }
            } else if (step.getType() == 50) {
                if (step.getBaseObject() != null) {
                    // A signature file with no current signee leaves the result false.
                    Signature signee = ((SignatureFile) step.getBaseObject()).getCurrentSignee();
                    if (signee != null) {
                        yourTurn = SignatureHelper.isMyTurn(signee);
                    }
                }
            } else if (step.getType() == 60) {
                if (step.getBaseObject() != null && ((Task) step.getBaseObject()).getAssignee() != null) {
                    // For tasks, the turn depends on whether StepRowViews reports the task's
                    // assignee as assignable.
                    yourTurn = StepRowViews.Companion.isAssignable(((Task) step.getBaseObject()).getAssignee());
                }
            }
        }

        return yourTurn;
    }

}
