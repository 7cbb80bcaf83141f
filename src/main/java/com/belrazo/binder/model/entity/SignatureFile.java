/*
 * Exposes a server-side signature file as typed reads over a key/value store inherited from
 * Document2. Plain getters read fields by key, and id fields are turned into lightweight Resource,
 * Signature, BoardUser or Page objects that carry only an id plus this file's objectId. Signees,
 * pages and the workflow step are loaded by sending an ApiRequest through the inherited client,
 * with a callback that parses the response into a list. Each call sends its own request. Only the
 * workflow step and the creator are kept in fields between calls. Parceling carries just the id
 * and objectId, so a rebuilt instance must read everything else again through the same keyed
 * getters.
 */
package com.belrazo.binder.model.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import app.feed.TeamAccess;

import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;

/**
 * Most getters read a key on each call, so a value reflects whatever the inherited store holds at
 * that moment.
 */
public class SignatureFile extends Document2 implements Parcelable {

    /**
     * Holds the last creator built by getCreator, so repeated calls with an unchanged creator id
     * return the same object.
     */
    private BoardUser creator2;
    /**
     * Volatile so that a value set by the request callback in getWorkflowStep is seen by later
     * callers on other threads.
     */
    private volatile WorkflowStep workflowStep;

    public long getFileSize() {
        return super.getLong2("file_size");
    }

    public Resource getConvertedPdfWithCocResource() {
        String CID = getString("converted_pdf_with_coc_resource");
        // Returns null when no id is stored. The Resource carries only the id and this file's
        // objectId.
        if (!TextUtils.isEmpty(CID) && !CID.equals("")) {
            Resource fileItem = new Resource();
            fileItem.setId(CID);
            fileItem.setObjectId(objectId);
            return fileItem;
        } else {
            return null;
        }
    }

    public String getConvertedFile() {
        return super.getString("converted_file");
    }

    public Resource getConvertedPdfResource() {
        String CID = getString("converted_pdf_resource");
        if (!TextUtils.isEmpty(CID) && !CID.equals("")) {
            Resource fileItem = new Resource();
            fileItem.setId(CID);
            fileItem.setObjectId(objectId);
            return fileItem;
        } else {
            return null;
        }
    }

    /**
     * Picks who should sign next. For example, with signees A (submitted), B (unsubmitted, not a
     * team member) and C (unsubmitted team member), and a submitted or absent own signee: without
     * sign-by-order this returns C, and with sign-by-order it returns B.
     */
    public Signature getCurrentSignee() {
        List<Signature> signees = fetchSignees();
        if (!isSignByOrder()) {
            // This Signature is built from the stored id only; it is not taken from the fetched list.
            Signature mySignee = getMySignee();
            if ((mySignee != null) && !mySignee.isSubmitted()) {
                return mySignee;
            } else { // Try to find TMs who have not signed
                for (Signature signee : signees) {
                    User2 user = signee.getActor();
                    if (user != null) {
                        String tmId = user.getGroupId();
                        if (TeamAccess.isTeamMember(tmId)) {
                            if (!signee.isSubmitted()) {
                                return signee;
                            }
                        }
                    }
                }
            }
        }

        // Fallback and sign-by-order path: the first unsubmitted signee in the order the server
        // listed them, or null when everyone has submitted or the list is empty.
        for (Signature signee : signees) {
            if (!signee.isSubmitted()) {
                return signee;
            }
        }

        return null;
    }

    public String getCustomFolderName() {
        return super.getString("custom_folder_name");
    }

    public String getDescription() {
        return super.getString("description");
    }

    public long getDueDate() {
        return super.getLong2("due_date");
    }

    public String getOrderNumber() {
        return super.getString("order_number");
    }

    /**
     * The returned list is the same one the callback fills, so its contents depend on when the
     * callback runs relative to this return. A failed response leaves it empty.
     */
    public List<Signature> fetchSignees() {
        final List<Signature> signees = new ArrayList<>();

        ApiRequest apiRequest = new ApiRequest("RETRIEVE_LIST");
        apiRequest.setRequestId(UUID.randomUUID().toString());
        apiRequest.setItemId(id);
        apiRequest.setObjectId(objectId);
        apiRequest.addParam("property", "signee");
        client.sendRequest(apiRequest, (apiResponse, reqId) -> {
            parseSignees(signees, apiResponse, reqId);
        });
        return signees;
    }

    /**
     * Keeps only signees with at least one element, so a signee with a count of zero is dropped
     * even if unsubmitted.
     */
    public List<Signature> getActiveSignees() {
        final List<Signature> signees = new ArrayList<>();

        List<Signature> fetchedSignees = fetchSignees();
        for (Signature signee : fetchedSignees) {
            if (signee.getElementsCount() > 0) {
                signees.add(signee);
            }
        }

        return signees;
    }

    /**
     * Falls back to the name key when original_file_name is null or empty.
     */
    public String getDisplayName() {
        String name = super.getString("original_file_name");
        if (TextUtils.isEmpty(name)) {
            name = getName();
        }
        return name;
    }

    public int getStatus2() {
        return super.getInt("status");
    }

    public String getTemplateDescription() {
        return super.getString("template_description");
    }

    public String getTemplateName() {
        return super.getString("template_name");
    }

    public WorkflowStep getWorkflowStep() {
        // While no step is stored, each call sends a new request. Once one is stored, no further
        // requests are made.
        if (workflowStep == null) {
            final List<WorkflowStep> workflowSteps = new ArrayList<>();
            final String reqId = UUID.randomUUID().toString();

            ApiRequest apiRequest = new ApiRequest("GET_WORKFLOW_STEP_BY_BASE_OBJECT");
            apiRequest.setRequestId(reqId);
            apiRequest.setObjectId(objectId);
            apiRequest.addParam("base_object_id", id);
            // The callback keeps the first step, also when the answer comes after this returns;
            // until then null is returned, and an empty result makes the next call ask again.
            client.sendRequest(apiRequest, (apiResponse, tag) -> {
                parseWorkflowStep(workflowSteps, apiResponse, tag);
                // The null check keeps the first step stored if several pending requests answer,
                // so a later answer does not replace it.
                if (workflowStep == null && !workflowSteps.isEmpty()) {
                    workflowStep = workflowSteps.get(0);
                }
            });
        }
        return workflowStep;
    }

    public boolean hasCustomFolder() {
        return super.getBoolean("has_custom_folder");
    }

    @Override
    public BoardUser getCreator() {
        // Rebuilds the cached creator only when the stored id differs from it, and clears the
        // cache when the id is empty.
        String creatorId = super.getString("creator");
        if (!TextUtils.isEmpty(creatorId)) {
            if (creator2 == null || !Objects.equals(creator2.getId(), creatorId)) {
                creator2 = new BoardUser();
                creator2.setId(creatorId);
                creator2.setObjectId(objectId);
            }
        } else {
            creator2 = null;
        }
        return creator2;
    }

    public boolean isCompleted() {
        // isInProgress is the plain negation of this, so a pending file (status 30) counts both as
        // in progress and as finished.
        return getStatus2() == 40;
    }

    public boolean isInProgress() {
        return !isCompleted();
    }

    public boolean isFinished() {
        return isPending() || isCompleted();
    }

    @Override
    public Page getFirstPage() {
        // Sends a full pages request only to read one entry, and returns null when the list came
        // back empty.
        List<Page> pages = getPages();
        if (pages.size() > 0) {
            return pages.get(0);
        }
        return null;
    }

    public boolean isPending() {
        return getStatus2() == 30;
    }

    @Override
    public long getCreatedTime() {
        return super.getLong2("created_time");
    }

    public boolean isSignByOrder() {
        return super.getBoolean("sign_by_order");
    }

    @Override
    public String getName() {
        return super.getString("name");
    }

    public boolean isTemplate() {
        return super.getBoolean("is_template");
    }

    public Signature getMySignee() {
        Signature mySignee = null;

        String mySigneeId = super.getString("my_signee");
        if (!TextUtils.isEmpty(mySigneeId)) {
            mySignee = new Signature();
            mySignee.setId(mySigneeId);
            mySignee.setObjectId(objectId);
        }

        return mySignee;
    }

    @Override
    public Resource getOriginalResource() {
        // Uses the originalResource field from the parent class as its cache, rebuilt only when
        // the stored id changes. The cast relies on this method being the one that assigns it.
        String fileItemId = super.getString("original_resource");
        if (!TextUtils.isEmpty(fileItemId)) {
            if (originalResource == null || !Objects.equals(originalResource.getId(), fileItemId)) {
                originalResource = new Resource();
                originalResource.setId(fileItemId);
                originalResource.setObjectId(objectId);
            }
        } else {
            originalResource = null;
        }
        return (Resource) originalResource;
    }

    @Override
    public int getPageCount() {
        // Counts by fetching the page list, so each call costs a request and returns 0 whenever
        // the list is still empty at return.
        return getPages().size();
    }

    @Override
    public List<Page> getPages() {
        final List<Page> pages = new ArrayList<>();
        final String reqId = UUID.randomUUID().toString();

        ApiRequest apiRequest = new ApiRequest("RETRIEVE_LIST");
        apiRequest.setRequestId(reqId);
        apiRequest.setItemId(id);
        apiRequest.setObjectId(objectId);
        apiRequest.addParam("property", "pages");
        client.sendRequest(apiRequest, (apiResponse, tag) -> {
            parsePages(pages, apiResponse, tag);
        });

        return pages;
    }

    @Override
    public long getUpdatedTime() {
        return super.getLong2("updated_time");
    }

    @Override
    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    private void parseSignees(final List<Signature> signees, ApiResponse apiResponse, final String tag) {
        // Any non-success status leaves the caller's list untouched, which callers see as no
        // signees.
        if (apiResponse.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData pageResponse = apiResponse.getData();
            List<ResponseData> signees_list = pageResponse.getList("signee");

            for (ResponseData element : signees_list) {
                // Null entries are skipped so one bad entry does not stop the rest from being
                // added.
                if (element == null)
                    continue;
                final String id = element.getString("id");
                final Signature signee = new Signature();
                signee.setId(id);
                // Each signee is bound to this file's objectId, not to any id from the response
                // element.
                signee.setObjectId(objectId);
                signees.add(signee);
            }
        }
    }

    private void parsePages(final List<Page> pages, ApiResponse apiResponse, final String tag) {
        // Same shape as parseSignees but reads the pages list. A non-success status adds nothing.
        if (apiResponse.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData pageResponse = apiResponse.getData();
            List<ResponseData> signees_list = pageResponse.getList("pages");

            for (ResponseData element : signees_list) {
                if (element == null)
                    continue;
                final String id = element.getString("id");
                final Page page = new Page();
                page.setId(id);
                page.setObjectId(objectId);
                pages.add(page);
            }
        }
    }

    private void parseWorkflowStep(final List<WorkflowStep> workflowSteps, ApiResponse apiResponse, final String tag) {
        if (apiResponse.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData pageResponse = apiResponse.getData();
            // A success response with no data adds nothing, so the caller keeps a null step and
            // asks again next time.
            if (pageResponse == null)
                return;
            String workflowId = pageResponse.getString("workflow_id");
            String workflowStepId = pageResponse.getString("step_id");
            // Only the step id decides whether a step is added. The workflow id is read but not
            // passed to the WorkflowStep.
            if (!TextUtils.isEmpty(workflowStepId)) {
                WorkflowStep workflowStep = new WorkflowStep(objectId, workflowStepId);
                workflowSteps.add(workflowStep);
            }
        }
    }


    @Override
    public boolean isServerFile() {
        // Always true here, since every value this class returns comes from server data.
        return true;
    }

    @Override
    public int describeContents() {
        // Zero because nothing written to the parcel is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The write order must match the read order in createFromParcel: id first, then objectId.
        dest.writeString(this.getId());
        dest.writeString(this.getObjectId());
    }

    public static final Creator<SignatureFile> CREATOR = new Creator<SignatureFile>() {
        @Override
        public SignatureFile createFromParcel(final Parcel source) {
            String id = source.readString();
            String objectId = source.readString();
            // The rebuilt instance has only its id and objectId set, and relies on the keyed
            // getters for all other data.
            SignatureFile f = new SignatureFile();
            f.setId(id);
            f.setObjectId(objectId);
            return f;
        }

        @Override
        public SignatureFile[] newArray(final int size) {
            return new SignatureFile[size];
        }
    };

    /*
     * The same reads under the names most callers use.
     */

    public List<Signature> getSignees() {
        // Each call sends a fresh request exactly as fetchSignees does. Nothing is cached.
        return fetchSignees();
    }

    public boolean isSigned() {
        // True only for status 40, the same test as isCompleted.
        return isCompleted();
    }

    public boolean isEditable() {
        return super.getBoolean("is_editable");
    }

    public Resource getPreviewImage() {
        String CID = getString("preview_image");
        // Unlike the converted-PDF getters, only an empty check guards the id here, and a new
        // Resource is built on every call.
        if (!TextUtils.isEmpty(CID)) {
            Resource fileItem = new Resource();
            fileItem.setId(CID);
            fileItem.setObjectId(objectId);
            return fileItem;
        } else {
            return null;
        }
    }

    public boolean isLocked() {
        return super.getBoolean("is_locked");
    }
}
