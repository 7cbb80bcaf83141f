package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binder with cached creator and sequence, and reference files loaded on request.
 */
public class Binder2 extends EntityBase {
    /**
     * -1 means "not read yet"; getSequence re-reads while the value is negative.
     */
    private long sequence = -1;
    private BoardUser creator;
    private List<EntityBase> referenceFiles;

    public Binder2() {
    }

    public Binder2(String id, String objectId) {
        super(id, objectId);
    }

    private void addReferenceFile(String type, String eid) {
        // Types other than FILE and PAGE are skipped.
        if ("FILE".equals(type)) {
            Document2 doc = new Document2();
            doc.setId(eid);
            doc.setObjectId(objectId);
            referenceFiles.add(doc);
        } else if ("PAGE".equals(type)) {
            Page page = new Page();
            page.setId(eid);
            page.setObjectId(objectId);
            referenceFiles.add(page);
        }
    }

    private void onReferenceFilesLoaded(ApiResponse resp, String type) {
        if (resp.getStatus() == ApiResponse.Status.SUCCESS) {
            ResponseData data = resp.getData();
            if (data != null) {
                List<ResponseData> list = data.getList("reference_files");
                if (list != null) {
                    for (ResponseData elem : list) {
                        String eid = elem.getString("id");
                        // The type parameter is reused to hold each element's type.
                        type = elem.getString("type");
                        addReferenceFile(type, eid);
                    }
                }
            }
        }
    }

    public final BoardUser getCreator() {
        // Built once from the first non-empty creator id and not refreshed afterwards.
        if (creator == null) {
            String creatorId = super.getString("creator");
            if (!TextUtils.isEmpty(creatorId)) {
                creator = new BoardUser(objectId, creatorId);
            }
        }

        return creator;
    }

    public final Long getCustomStep() {
        Long step = null;

        String data = getString("custom_data");
        // Null when custom_data is absent or empty.
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject obj = new JSONObject(data);
                step = obj.getLong("step");
            } catch (JSONException e) {
                // Malformed JSON or a missing or non-numeric "step" is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }

        return step;
    }

    public List<EntityBase> getReferenceFiles() {
        if (referenceFiles == null) {
            referenceFiles = new ArrayList<>();
        }

        // The same list instance is cleared on every call and refilled by the response handler.
        referenceFiles.clear();

        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(objectId);
        req.setItemId(id);
        req.addParam("property", "reference_files");
        client.startRequestAsync(req, (resp, type) -> onReferenceFilesLoaded(resp, type));
        return referenceFiles;
    }

    public final long getCreatedTime() {
        return getLong2("created_time");
    }

    public final long getSequence() {
        if (sequence < 0) {
            sequence = getLong2("sequence");
        }

        return sequence;
    }

    public final int getBinderType() {
        return getInt("type");
    }

    public final long getUpdatedTime() {
        return getLong2("updated_time");
    }

    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    public boolean isOriginalFileDeleted() {
        return super.getBoolean("is_original_file_deleted");
    }
}
