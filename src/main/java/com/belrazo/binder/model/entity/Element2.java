/*
 * Models a page element. It reads creator, SVG tag, SVG tag type, current signature page and
 * read-only flag from stored properties, and can turn itself into a SignatureElement with the same
 * ids. fetchResourcePath sends GET_RESOURCE_PATH for this element. It hands the response to
 * onResourcePathResult, which reports a path or an error to the caller's callback.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.binder.model.interactor.Callback;
import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;

import java.util.Objects;
import java.util.UUID;

public class Element2 extends EntityBase {
    private User2 owner;

    /**
     * Success yields properties.resource_path, or null when data or properties is missing. Any
     * other status passes the error code and message to onError3. A null callback drops the
     * response.
     */
    private static void onResourcePathResult(Callback<String> callback, ApiResponse resp,
                                             String type) {
        if (callback == null) {
            return;
        }

        if (resp.getStatus() == ApiResponse.Status.SUCCESS) {
            String path = null;
            ResponseData data = resp.getData();
            if (data != null) {
                data = data.getObject("properties");
                if (data != null) {
                    path = data.getString("resource_path");
                }
            }

            callback.onCompleted(path);
        } else {
            callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    public void fetchResourcePath(String resourceName, Callback<String> callback) {
        // An empty name sends no request, and the callback is never called.
        if (TextUtils.isEmpty(resourceName)) {
            return;
        }

        ApiRequest req = new ApiRequest("GET_RESOURCE_PATH");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(id);
        req.setObjectId(objectId);
        req.addParam("resource_name", resourceName);

        client.startRequestAsync(req, (resp, type) -> onResourcePathResult(callback, resp, type));
    }

    public User2 getCreator() {
        String creator = super.getString("creator");
        if (!TextUtils.isEmpty(creator)) {
            // The cached User2 is kept while the creator id is unchanged and rebuilt when it
            // differs.
            if (owner == null || !Objects.equals(owner.getId(), creator)) {
                owner = new User2(objectId, creator);
            }
        } else {
            owner = null;
        }

        return owner;
    }

    public String getCurrentSignaturePage() {
        return getString("element_current_signature_page");
    }

    public String getSvgTag() {
        return super.getString("svg_tag");
    }

    public int getSvgTagType() {
        // Narrows the stored long to int; values outside the int range wrap.
        return (int) super.getLong2("svg_tag_type");
    }

    public boolean isReadonly() {
        return getBoolean("readonly");
    }

    public SignatureElement toSignatureElement() {
        // Only the id and object id are copied to the new element.
        SignatureElement ele = new SignatureElement();
        ele.setId(getId());
        ele.setObjectId(getObjectId());
        return ele;
    }
}
