/*
 * Summarises one stage of a transaction's steps for display. The public constructor stores the
 * step list by reference and computes the stage code, approvedCount and hasActiveUser once through
 * updateStage, so later changes to the list are not reflected in them. The other methods derive
 * the title, users, first item and required count on demand, returning null or 0 when there are no
 * items.
 */
package app.chat;

import android.content.Context;
import android.content.res.Resources;

import app.ApplicationDelegate;
import app.resources.PluralRes;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.User2;

import java.util.ArrayList;
import java.util.List;

public class TransactionSummary {
    private BinderTransaction.StepGroupProgress step;
    private List<BinderTransaction.Step> items;
    private boolean hasActiveUser = false;
    private int approvedCount = 0;
    private int orderNumber = 0;
    /**
     * The stage code starts at 10 and keeps that value for a null or empty list.
     */
    private int stage = 10;

    TransactionSummary() {
    }

    public TransactionSummary(int orderNumber, BinderTransaction.StepGroupProgress step, List<BinderTransaction.Step> items) {
        this.orderNumber = orderNumber;
        this.step = step;
        this.items = items;
        updateStage();
    }

    private void updateStage() {
        if (items != null && !items.isEmpty()) {
            int rejectCount = 0;
            int skipCount = 0;
            approvedCount = 0;

            for (BinderTransaction.Step item : items) {
                int status = item.getStatus();
                switch (status) {
                    case 20:
                        approvedCount++;
                        break;
                    case 30:
                        rejectCount++;
                        break;
                    case 40:
                        skipCount++;
                        break;
                    default:
                        break;

                }
                // hasActiveUser is set when any assignee reports isMyself2 and is never cleared.
                BoardUser user = item.getAssignee();
                if (user.isMyself2()) {
                    hasActiveUser = true;
                }
            }
            int count = items.size();

            if (step != null) {
                int requiredCount = getTotalCount();
                // With group progress: 30 when the steps outside statuses 30 and 40 are fewer than
                // required and every step has one of the three counted statuses; 20 when approvals
                // reach the required count and all steps are counted; else 10. With 3 steps and 2
                // required, statuses 20, 30, 30 give 30, and 20, 20, 30 give 20.
                if (rejectCount + requiredCount + skipCount > count && approvedCount + rejectCount + skipCount >= count) {
                    stage = 30;
                } else if (approvedCount >= requiredCount && approvedCount + rejectCount + skipCount >= count) {
                    stage = 20;
                } else {
                    stage = 10;
                }
            } else {
                // Without group progress the stage takes 20, 30 or 40 only when every step has
                // that status; any mix stays 10.
                if (approvedCount >= count) {
                    stage = 20;
                } else if (rejectCount >= count) {
                    stage = 30;
                } else if (skipCount >= count) {
                    stage = 40;
                } else {
                    stage = 10;
                }
            }

        }

    }

    public BoardUser getFirstUser() {
        if (items != null && !items.isEmpty()) {
            return items.get(0).getAssignee();
        }
        return null;
    }

    public List<User2> getUsers() {
        // Returns null rather than an empty list when there are no items.
        if (items != null && !items.isEmpty()) {
            List<User2> users = new ArrayList<>();
            for (BinderTransaction.Step item : items) {
                users.add(item.getAssignee());
            }
            return users;
        }
        return null;
    }

    public int getApprovedCount() {
        return approvedCount;
    }

    public String getTitle() {
        if (step != null) {
            return step.getGroupName();
        }
        Context context = ApplicationDelegate.getContext();
        Resources res = context.getResources();
        // Without group progress the title is a plural string on the step count, so items must be
        // non-null here.
        return res.getQuantityString(PluralRes.l, items.size(),
                items.size());
    }

    public BinderTransaction.Step findActiveItem() {

        if (items != null && !items.isEmpty()) {
            for (BinderTransaction.Step item : items) {
                if (item.getAssignee().isMyself2()) {
                    return item;
                }
            }
        }

        return null;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public int getTotalCount() {
        int count = 0;
        if (step != null) {
            count = step.getRequiredAssignees();
        }
        // A required count of 0, or no group progress, falls back to the number of items; other
        // values, including ones above the item count, are returned unchanged.
        if (count == 0 && items != null) {
            count = items.size();
        }
        return count;
    }

    public int getStage() {
        return stage;
    }

    public List<BinderTransaction.Step> getItems() {
        return items;
    }

    public int getFirstItemType() {
        if (items != null && !items.isEmpty()) {
            return items.get(0).getType();
        }
        return 0;
    }

    public boolean isFinalStage() {
        return stage == 30;
    }

    public boolean isSecondStage() {
        return stage == 20;
    }

    public boolean hasActiveUser() {
        return hasActiveUser;
    }

    public boolean hasMultipleItems() {
        return items != null && items.size() > 1;
    }
}
