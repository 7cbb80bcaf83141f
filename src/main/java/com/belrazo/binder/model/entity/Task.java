package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;

/**
 * A task entity.
 */
public class Task extends BaseTask {

    /**
     * Set only after a lookup has produced a step. A null result is not cached, so the next call
     * asks again.
     */
    private volatile WorkflowStep cachedStep;

    /**
     * Adds a step only for a successful response with a non-empty step_id. In every other case the
     * list is left unchanged.
     */
    private void collectStep(List<WorkflowStep> steps, ApiResponse response, String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData responseData = response.getData();
            if (responseData != null) {
                String id = responseData.getString("step_id");
                if (!TextUtils.isEmpty(id)) {
                    WorkflowStep step = new WorkflowStep(objectId, id);
                    steps.add(step);
                }
            }
        }
    }

    @Override
    public String getBinderId() {
        return super.getString("binder_id");
    }

    @Override
    public long getDueDate() {
        return super.getLong2("due_date");
    }

    @Override
    public long getCreatedTime() {
        return super.getLong2("created_time");
    }

    @Override
    public boolean equals(Object o) {
        // Base equality is enough. Otherwise any Task with the same sequence is also equal, even
        // if its ID differs.
        if (super.equals(o)) {
            return true;
        }

        if (!(o instanceof Task)) {
            return false;
        }

        return this.getSequence() == ((Task) o).getSequence();
    }

    public int getCommentCount() {
        // The long property is cast to int.
        return (int) super.getLong2("comment_count");
    }

    public int getCompletableEditorType() {
        return getInt("completable_editor_type");
    }

    public int getEditableEditorType() {
        return getInt("editable_editor_type");
    }

    /**
     * Gets the feed that represents the base object of this task.
     *
     * @return The feed representing the base object of this task. Null if no base object.
     */
    public BinderFeed getBaseObjectFeed() {
        // The same BinderFeed is returned while the ID is unchanged. A new one is created when the
        // ID changes, and the cache is cleared when the ID is empty.
        String id = super.getString("base_object_feed");
        if (!TextUtils.isEmpty(id)) {
            if (feedCache == null || !Objects.equals(id, feedCache.getId())) {
                feedCache = new BinderFeed();
                feedCache.setId(id);
                feedCache.setObjectId(this.objectId);
            }
        } else {
            feedCache = null;
        }

        return feedCache;
    }

    /**
     * Gets the pin of this task.
     *
     * @return The "pin" property.
     */
    public String getPin() {
        return getString("pin");
    }

    /**
     * Gets the referenced Binders of this task.
     *
     * @return the referenced Binders that are not deleted and have reference files.
     */
    public List<BinderEntity> getTodoReferences() {
        List<BinderEntity> refBinders = new ArrayList<>();
        // A missing list gives an empty result, never null.
        ArrayList<String> refIds = super.getStringList("todo_references");
        if (refIds != null) {
            for (String id : refIds) {
                BinderEntity binder = new BinderEntity();
                binder.setId(id);
                binder.setObjectId(objectId);

                List<EntityBase> files = binder.getReferenceFiles();
                if (!binder.isOriginalFileDeleted() && files != null && !files.isEmpty()) {
                    //The Binder is not deleted and has at least one reference file.
                    refBinders.add(binder);
                }
            }
        }
        return refBinders;
    }

    /**
     * Gets the description of this task's template.
     *
     * @return A string containing the template description.
     */
    public final String getTemplateDescription() {
        return getString("template_description");
    }

    /**
     * Gets the display name of this task's template.
     *
     * @return A string containing the template name.
     */
    public final String getTemplateName() {
        return getString("template_name");
    }

    /**
     * Gets the last updated time of this task.
     *
     * @return time as a long representing milliseconds.
     */
    public long getUpdatedTime() {
        return super.getLong2("updated_time");
    }

    /**
     * Checks whether the task is deleted.
     *
     * @return boolean <code>true</code> if it is deleted; <code>false</code> otherwise.
     */
    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    public WorkflowStep getWorkflowStep() {
        // The callback keeps the first collected step, also when the answer comes after this
        // returns; until then null is returned and the next call asks again.
        if (cachedStep == null) {
            List<WorkflowStep> steps = new ArrayList<>();
            String reqId = UUID.randomUUID().toString();
            ApiRequest request = new ApiRequest("GET_WORKFLOW_STEP_BY_BASE_OBJECT");
            request.setRequestId(reqId);
            request.setObjectId(objectId);
            request.putParam("base_object_id", id);
            client.startRequestAsync(request, (response, requestId) -> {
                collectStep(steps, response, requestId);
                if (cachedStep == null && !steps.isEmpty()) {
                    cachedStep = steps.get(0);
                }
            });
        }
        return cachedStep;
    }

    public long getStartTime() {
        return super.getLong2("start_time");
    }
}
