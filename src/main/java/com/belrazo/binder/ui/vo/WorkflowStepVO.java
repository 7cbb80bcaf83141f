/*
 * Wraps a workflow step's object id and item id in a value object that Parceler can serialize, and
 * converts in both directions with the WorkflowStep entity. The entity's id travels as itemId, so
 * copyFrom and toWorkflowStep must keep that mapping symmetric for a round trip to give back the
 * same ids.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.WorkflowStep;

import org.parceler.Parcel;

/**
 * The WorkflowStepVO class
 */
@Parcel
public class WorkflowStepVO extends EntityVO {

    public static final String NAME = "WorkflowStepVO";

    /*
     * The empty constructor required for the Parceler
     */
    public WorkflowStepVO() {
        // Required empty public constructor for Parceler.
    }

    public WorkflowStepVO(String objectId, String itemId) {
        setObjectId(objectId);
        setItemId(itemId);
    }

    public static WorkflowStepVO fromWorkflowStep(WorkflowStep step) {
        WorkflowStepVO ret = new WorkflowStepVO();
        ret.copyFrom(step);
        return ret;
    }

    public void copyFrom(WorkflowStep step) {
        this.setObjectId(step.getObjectId());
        this.setItemId(step.getId());
    }

    public WorkflowStep toWorkflowStep() {
        WorkflowStep ret = new WorkflowStep();
        ret.setObjectId(getObjectId());
        ret.setId(getItemId());
        return ret;
    }
}
