package com.belrazo.binder.model.vo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderTransaction;

/**
 * What the page viewer shows for an attachment that must be read: the read button's label, the
 * disclaimer hint and whether every page must be read. Travels to the viewer under
 * "MandatoryReadAttachmentVO.KEY" and comes back as the payload of ActionResult code 209.
 */
public class MandatoryReadAttachmentVO implements Parcelable {
    /** Id of the attachment entity; marked attachments are kept by this id. */
    public String id;
    public String buttonText;
    public String hintText;
    public boolean showHint;
    public boolean requireReadAll;
    public String reviewerName;
    public String binderId;
    public String pageId;
    public boolean e2e;
    public boolean reviewable;

    public MandatoryReadAttachmentVO() {
    }

    protected MandatoryReadAttachmentVO(Parcel in) {
        id = in.readString();
        buttonText = in.readString();
        hintText = in.readString();
        showHint = in.readByte() != 0;
        requireReadAll = in.readByte() != 0;
        reviewerName = in.readString();
        binderId = in.readString();
        pageId = in.readString();
        e2e = in.readByte() != 0;
        reviewable = in.readByte() != 0;
    }

    /** Takes the entity id, label, disclaimer and read-all flag of a mandatory-read attachment. */
    public void copyFrom(BinderTransaction.MandatoryReadAttachment attachment) {
        if (attachment == null) {
            return;
        }
        buttonText = attachment.readButtonLabel;
        hintText = attachment.readDisclaimer;
        showHint = !TextUtils.isEmpty(attachment.readDisclaimer);
        requireReadAll = attachment.readUntilLastPage;
        if (attachment.transaction != null) {
            id = attachment.transaction.getId();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(buttonText);
        dest.writeString(hintText);
        dest.writeByte((byte) (showHint ? 1 : 0));
        dest.writeByte((byte) (requireReadAll ? 1 : 0));
        dest.writeString(reviewerName);
        dest.writeString(binderId);
        dest.writeString(pageId);
        dest.writeByte((byte) (e2e ? 1 : 0));
        dest.writeByte((byte) (reviewable ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MandatoryReadAttachmentVO> CREATOR = new Creator<MandatoryReadAttachmentVO>() {
        @Override
        public MandatoryReadAttachmentVO createFromParcel(Parcel in) {
            return new MandatoryReadAttachmentVO(in);
        }

        @Override
        public MandatoryReadAttachmentVO[] newArray(int size) {
            return new MandatoryReadAttachmentVO[size];
        }
    };
}
