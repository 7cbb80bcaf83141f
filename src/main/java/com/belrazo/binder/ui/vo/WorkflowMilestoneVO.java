/*
 * Holds a WorkflowMilestone's objectId and id, with the id kept as itemId, so it can be parceled.
 * from copies them in through the private copyFrom, and toMilestone builds a new milestone with
 * only those two values set.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.WorkflowMilestone;

import org.parceler.Parcel;

@Parcel
public class WorkflowMilestoneVO extends EntityVO {

    public static final String NAME = "WorkflowMilestoneVO";

    public WorkflowMilestoneVO() {

    }

    /**
     * objectId comes first here, while the parcel stores itemId first.
     */
    public WorkflowMilestoneVO(String objectId, String itemId) {
        setObjectId(objectId);
        setItemId(itemId);
    }

    private void copyFrom(WorkflowMilestone milestone) {
        setObjectId(milestone.getObjectId());
        setItemId(milestone.getId());
    }

    public static WorkflowMilestoneVO from(WorkflowMilestone milestone) {
            WorkflowMilestoneVO vo = new WorkflowMilestoneVO();
            vo.copyFrom(milestone);

            return vo;
    }

    public WorkflowMilestone toMilestone() {
        WorkflowMilestone milestone = new WorkflowMilestone();
        milestone.setObjectId(getObjectId());
        milestone.setId(getItemId());

        return milestone;
    }
}
