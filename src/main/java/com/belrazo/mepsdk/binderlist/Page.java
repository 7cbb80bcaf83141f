/*
 * Holds one page entry. Gson reads its name, description, image, id, key/value items and event
 * meta-data from JSON, and code sets further fields through setters. The page moves between
 * components as a Parcelable. writeToParcel and the Parcel constructor must handle the fields in
 * the same order, because a parcel carries no field names; KeyValue and EventMetaData keep the
 * same rule for their two strings. Pages built from feed cards store their ids in the extra
 * fields, and isSameItem compares pages on the first two of them.
 */
package com.belrazo.mepsdk.binderlist;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class Page implements Parcelable {

    public void setExtraFour(String extraFour) {
        this.extraFour = extraFour;
    }

    /**
     * True only when other has a non-empty extraOne and extraTwo and both equal this page's.
     * TextUtils.equals would treat two nulls as equal, but the emptiness check on other rules that
     * match out. For example, pages with extraOne "b1" and extraTwo "f1" match, while an other
     * with a null extraTwo never matches, even a page whose extraTwo is also null.
     */
    public boolean isSameItem(Page other) {
        return !TextUtils.isEmpty(other.getExtraOne()) && !TextUtils.isEmpty(other.getExtraTwo())
                && TextUtils.equals(getExtraOne(), other.getExtraOne())
                && TextUtils.equals(getExtraTwo(), other.getExtraTwo());
    }

    /**
     * A name/value pair read from the JSON keys key_name and key_value; it parcels key then value,
     * and its constructor reads them back in that order.
     */
    public static class KeyValue implements Parcelable {
        @SerializedName("key_name")
        private String key;
        @SerializedName("key_value")
        private String value;

        protected KeyValue(Parcel in) {
            key = in.readString();
            value = in.readString();
        }

        /**
         * Used when Page reads its items list, where each element is rebuilt through this creator.
         */
        public static final Creator<KeyValue> CREATOR = new Creator<KeyValue>() {
            @Override
            public KeyValue createFromParcel(Parcel in) {
                return new KeyValue(in);
            }

            @Override
            public KeyValue[] newArray(int size) {
                return new KeyValue[size];
            }
        };

        public String getValue() {
            return value;
        }

        public String getKey() {
            return key;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(key);
            dest.writeString(value);
        }
    }

    /**
     * Event details read from the keys event_id and starttime; startTime stays the raw string from
     * the JSON, with no parsing.
     */
    public static class EventMetaData implements Parcelable {
        @SerializedName("event_id")
        private String eventId;
        @SerializedName("starttime")
        private String startTime;

        protected EventMetaData(Parcel in) {
            eventId = in.readString();
            startTime = in.readString();
        }

        public static final Creator<EventMetaData> CREATOR = new Creator<EventMetaData>() {
            @Override
            public EventMetaData createFromParcel(Parcel in) {
                return new EventMetaData(in);
            }

            @Override
            public EventMetaData[] newArray(int size) {
                return new EventMetaData[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(eventId);
            dest.writeString(startTime);
        }
    }

    /**
     * The fields from here through metaData map to the JSON keys given in their annotations, with
     * meta-data as the key for metaData.
     */
    @SerializedName("name")
    private String name;
    @SerializedName("description")
    private String description;
    @SerializedName("subtitle")
    private String subtitle;
    @SerializedName("image")
    private String image;
    @SerializedName("id")
    private String id;
    @SerializedName("items")
    private List<KeyValue> items;
    @SerializedName("meta-data")
    private EventMetaData metaData;
    /**
     * These fields have no SerializedName, so Gson would match them by their own field names; the
     * feed-card setters near the end fill them in code.
     */
    private String extraOne;
    private String extraTwo;
    private long timestamp = 0;
    private String extraThree;
    private String extraFour;
    private long sequence;

    public void setExtraTwo(String extraTwo) {
        this.extraTwo = extraTwo;
    }

    public void setExtraThree(String extraThree) {
        this.extraThree = extraThree;
    }

    /**
     * True only for a non-null page whose image starts with "/group"; a null or empty image gives
     * false. Being a prefix test, "/groupx" passes as well.
     */
    public static boolean isGroupLink(Page page) {
        if (page == null) {
            return false;
        }
        String image = page.getImage();
        if (!TextUtils.isEmpty(image)) {
            if (image.startsWith("/group")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The same prefix test with "/board"; no page passes both this and isGroupLink, since the
     * prefixes differ.
     */
    public static boolean isBoardLink(Page page) {
        if (page == null) {
            return false;
        }
        String image = page.getImage();
        if (!TextUtils.isEmpty(image)) {
            if (image.startsWith("/board")) {
                return true;
            }
        }
        return false;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public Page() {
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public List<KeyValue> getItems() {
        return items;
    }

    public String getExtraOne() {
        return extraOne;
    }

    public void setExtraOne(String extraOne) {
        this.extraOne = extraOne;
    }

    public String getExtraTwo() {
        return extraTwo;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Copies every field of page, sequence included. items and metaData are shared by reference,
     * so a change to the list through one page shows in the other.
     */
    public void copyFrom(Page page) {
        this.name = page.name;
        this.description = page.description;
        this.image = page.image;
        this.id = page.id;
        this.items = page.items;
        this.metaData = page.metaData;
        this.extraOne = page.extraOne;
        this.extraTwo = page.extraTwo;
        this.timestamp = page.timestamp;
        this.extraThree = page.extraThree;
        this.extraFour = page.extraFour;
        this.subtitle = page.subtitle;
        this.sequence = page.sequence;
    }

    public String getExtraThree() {
        return extraThree;
    }

    /**
     * Reads in exactly the order writeToParcel writes; reading one field out of order shifts every
     * later value.
     */
    public Page(Parcel in) {
        name = in.readString();
        description = in.readString();
        image = in.readString();
        id = in.readString();
        // The class loader lets the parcel find KeyValue so each element comes back through its
        // CREATOR.
        items = in.readArrayList(KeyValue.class.getClassLoader());
        // Gives null back when writeToParcel wrote a null metaData.
        metaData = in.readParcelable(EventMetaData.class.getClassLoader());
        extraOne = in.readString();
        extraTwo = in.readString();
        timestamp = in.readLong();
        extraThree = in.readString();
        extraFour = in.readString();
        subtitle = in.readString();
        sequence = in.readLong();
    }

    public static final Creator<Page> CREATOR = new Creator<Page>() {
        @Override
        public Page createFromParcel(Parcel in) {
            return new Page(in);
        }

        @Override
        public Page[] newArray(int size) {
            return new Page[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(image);
        dest.writeString(id);
        // writeList and writeParcelable both record a null, so a page with no items or no metaData
        // reads back null for them.
        dest.writeList(items);
        dest.writeParcelable(metaData, flags);
        dest.writeString(extraOne);
        dest.writeString(extraTwo);
        dest.writeLong(timestamp);
        dest.writeString(extraThree);
        dest.writeString(extraFour);
        dest.writeString(subtitle);
        dest.writeLong(sequence);
    }

    public String getExtraFour() {
        return extraFour;
    }

    /**
     * A page made from a feed card: the feed's board id is kept in extraOne, its feed id in
     * extraTwo, its created time as the timestamp and its actor's name in extraFour.
     */
    public void setObjectId(String objectId) {
        setExtraOne(objectId);
    }

    public String getBoardId() {
        return getExtraOne();
    }

    public void setFeedId(String feedId) {
        setExtraTwo(feedId);
    }

    public void setCreatedTime(long createdTime) {
        setTimestamp(createdTime);
    }

    public void setActorName(String actorName) {
        setExtraFour(actorName);
    }

    /**
     * sequence is parceled and copied like the other fields, and getSortKey returns it unchanged.
     */
    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    /** The source feed's sequence; feed pages sort by it. */
    public long getSortKey() {
        return sequence;
    }
}
