/*
 * Holds an item's id, title, icon, count and a total value, and carries id and count between
 * Android components as a Parcelable. Constructors that are not given a total fill it from the
 * OrgBranding singleton's branding color.
 */
package com.belrazo.mepsdk.item;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import app.branding.OrgBranding;

public class ItemInfo implements Parcelable {
    private String title;
    private Drawable icon;
    private int count;
    private int total;
    private int id;

    public ItemInfo(int id, String title, Drawable icon) {
        this.title = title;
        this.icon = icon;
        this.id = id;
        this.total = OrgBranding.getInstance().getBrandingColor();
    }

    public int getId() {
        return id;
    }

    public int getCount() {
        return count;
    }


    public String getTitle() {
        return title;
    }


    /**
     * Default item: id -1, no title or icon, count 0, and total taken from the branding color.
     */
    public ItemInfo() {
        this(-1, null, null);
    }

    public ItemInfo(int id, int count) {
        this(id, count, OrgBranding.getInstance().getBrandingColor());

    }

    /**
     * The delegated call first sets total from the branding color, and the next lines then replace
     * it with the given count and total.
     */
    public ItemInfo(int id, int count, int total) {
        this(id, null, null);
        this.count = count;
        this.total = total;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes only count and then id. The Parcel constructor must read them in this same order, so
     * title, icon and total come back as null, null and 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.count);
        dest.writeInt(this.id);
    }

    public ItemInfo(Parcel in) {
        this.id = -1;
        this.count = in.readInt();
        this.id = in.readInt();
    }

    public static final Parcelable.Creator<ItemInfo> CREATOR = new Parcelable.Creator<ItemInfo>() {
        @Override
        public ItemInfo createFromParcel(Parcel source) {
            return new ItemInfo(source);
        }

        @Override
        public ItemInfo[] newArray(int size) {
            return new ItemInfo[size];
        }
    };
}
