/*
 * Parcelable holder for an id and a title. writeToParcel writes id then title, and the Parcel
 * constructor reads them back in that same order, so the two must change together. CREATOR is what
 * Android uses to rebuild instances and arrays from a Parcel, and the public no-argument
 * constructor with setters serves normal creation.
 */
package com.belrazo.binder.ui.pager;

import android.os.Parcel;
import android.os.Parcelable;

public class CoreFileVO implements Parcelable {

    private String id;
    private String title;

    public CoreFileVO() {
    }

    public String getTitle() {
        return title;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.title);
    }

    protected CoreFileVO(Parcel in) {
        this.id = in.readString();
        this.title = in.readString();
    }

    public static final Parcelable.Creator<CoreFileVO> CREATOR = new Parcelable.Creator<CoreFileVO>() {
        @Override
        public CoreFileVO createFromParcel(Parcel source) {
            return new CoreFileVO(source);
        }

        @Override
        public CoreFileVO[] newArray(int size) {
            return new CoreFileVO[size];
        }
    };
}
