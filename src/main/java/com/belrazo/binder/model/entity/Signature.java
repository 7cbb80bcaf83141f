/*
 * Models one signee of a signature file. It resolves the acting user, loads the signee's signature
 * elements, counts signed elements and derives a status code from the current signature file. Most
 * values are read from stored properties. Colour, alt colour, initials, submitter and several
 * flags and counts live only on the object and are set by callers. getElements fills its list from
 * a response callback, and getSignedCount uses that list and caches the count once computed.
 */
package com.belrazo.binder.model.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;

import app.util2.StringUtils;

public class Signature extends EntityBase {
    private int color;

    private User2 actor;
    private BoardUser actorUser;
    private boolean readonlyFlag;
    private User2 submitter;
    private int elementsCount;
    private int submittedCount;
    private String orderNumber;
    private boolean anonymous;
    /**
     * -1 marks a count not yet computed. getSignedCount stores 0 or more here and then returns it
     * without recomputing.
     */
    private int cachedCount = -1;

    /**
     * Looks the user up among the board users of a BinderEntity sharing this object id. A null or
     * empty uid returns null with no lookup.
     */
    private BoardUser findActorUser(String uid) {
        if (StringUtils.isNullOrEmpty(uid)) {
            return null;
        }

        BinderEntity binder = new BinderEntity();
        binder.setObjectId(objectId);
        return binder.queryBoardUser(uid);
    }

    /**
     * Appends one SignatureElement per returned element id to the caller's list; a failed status
     * leaves the list unchanged.
     */
    private void onElementsLoaded(List ele, ApiResponse resp, String type) {
        if (resp.getStatus() == ApiResponse.Status.SUCCESS) {
            ResponseData data = resp.getData();
            List<ResponseData> list = data.getList("elements");
            if (list != null) {
                for (ResponseData elem : list) {
                    String eid = elem.getString("id");
                    Element2 ele2 = new SignatureElement();
                    ele2.setId(eid);
                    ele2.setObjectId(objectId);
                    ele.add(ele2);
                }
            }
        }
    }

    public User2 getActor() {
        String actorId = super.getString("actor");
        if (!StringUtils.isNullOrEmpty(actorId)) {
            // Actor and actorUser are rebuilt only when the actor id changes. The board user is
            // looked up by user id, or by group id when the user id is empty.
            if (actor == null || !Objects.equals(actor.getId(), actorId)) {
                actor = new User2(objectId, actorId);

                String uid = actor.getUserId();
                if (StringUtils.isNullOrEmpty(uid)) {
                    uid = actor.getGroupId();
                }

                actorUser = findActorUser(uid);
            }
        }

        // Prefers the board user and falls back to the plain User2. The result is null when no
        // actor has been read yet, and an empty actor id keeps the previous result.
        return actorUser == null ? actor : actorUser;
    }

    public String getMsg() {
        return getString("msg");
    }

    public int getElementsCount() {
        return super.getInt("elements_count");
    }

    public List<SignatureElement> getElements() {
        // The list is returned at once; elements appear in it only when onElementsLoaded runs from
        // the response callback.
        List elements = new ArrayList();

        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(id);
        req.setObjectId(objectId);
        req.addParam("property", "elements");

        client.startRequestAsync(req, (resp, type) -> onElementsLoaded(elements, resp, type));
        return elements;
    }

    public String getOrderNumber() {
        return super.getString("order_number");
    }

    public int getSignedCount() {
        if (cachedCount >= 0) {
            return cachedCount;
        }

        // Counts elements that are read-only or whose isSignatureImageEmpty is true. Example: with
        // one read-only element, one such SVG element and one neither, the count is 2. The count
        // is taken over the list as it is when getElements returns, and then kept.
        cachedCount = 0;
        List<SignatureElement> list = getElements();
        for (SignatureElement elem : list) {
            if (elem.isReadonly()) {
                ++cachedCount;
            } else if (elem.isSignatureImageEmpty()) {
                ++cachedCount;
            }
        }

        return cachedCount;
    }

    public long getSequence() {
        return getLong2("sequence");
    }

    public int getElementsSize() {
        // Returns the count set by setElementsCount, not the elements_count property that
        // getElementsCount reads.
        return elementsCount;
    }

    public SignatureFile getCurrentSignature() {
        String signatureId = getString("current_signature");
        if (!StringUtils.isNullOrEmpty(signatureId)) {
            SignatureFile signature = new SignatureFile();
            signature.setId(signatureId);
            signature.setObjectId(objectId);
            return signature;
        } else {
            return null;
        }
    }

    public int getSignatureStatus() {
        SignatureFile signatureFile = getCurrentSignature();
        // 0 when there is no current signature or this signee is not among the file's active signees.
        if (signatureFile == null || !signatureFile.getActiveSignees().contains(this)) {
            return 0;
        }

        if (isSubmitted()) {
            if (getSubmittedElementsCount() == 0) {
                return 3;
            } else {
                return 4;
            }
        }

        if (signatureFile.getStatus2() == 10) {
            return 1;
        } else if (signatureFile.getStatus2() == 40) {
            return 5;
        }

        if (!signatureFile.isSignByOrder()) {
            return 2;
        }

        if (signatureFile.getCurrentSignee().equals(this)) {
            return 2;
        }

        return 1;
    }

    public int getSubmittedElementsCount() {
        return super.getInt("submitted_elements_count");
    }

    public User2 getSubmitter() {
        // Set only by setSubmitter; it is not read from properties.
        return submitter;
    }

    public long getUpdatedTime() {
        return super.getLong2("updated_time");
    }

    public boolean isAnonymous() {
        return super.getBoolean("is_anonymous");
    }

    public boolean isSubmittedFlag() {
        // Same as isSubmitted, reading is_submitted; unlike isReadonlyFlag, it is not backed by a
        // local field.
        return isSubmitted();
    }

    public boolean isReadonlyFlag() {
        return readonlyFlag;
    }

    public boolean isSubmitted() {
        return super.getBoolean("is_submitted");
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public void setReadonlyFlag(boolean readonlyFlag) {
        this.readonlyFlag = readonlyFlag;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public void setElementsCount(int elementsCount) {
        this.elementsCount = elementsCount;
    }

    public void setSubmittedCount(int submittedCount) {
        this.submittedCount = submittedCount;
    }

    public void setSubmitter(User2 submitter) {
        this.submitter = submitter;
    }

    /*
     * The same reads under the names most callers use.
     */

    public User2 getContact() {
        // Returns the board user when one is found, exactly as getActor does.
        return getActor();
    }

    public boolean isSigneeNotified() {
        return super.getBoolean("is_signee_notified");
    }

    /** The colour the signing screen gave this signee; kept on the object only. */
    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /** The second colour of this signee's palette entry; kept on the object only, as the colour is. */
    private int altColor;
    /** The initials the signing screen shows for this signee; kept on the object only. */
    private String initials;

    public int getAltColor() {
        return altColor;
    }

    public void setAltColor(int altColor) {
        this.altColor = altColor;
    }

    public String getInitials() {
        return initials;
    }

    public void setInitials(String initials) {
        this.initials = initials;
    }
}
