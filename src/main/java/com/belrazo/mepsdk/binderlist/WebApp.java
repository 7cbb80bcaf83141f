/*
 * Describes a web app or link entry. Gson reads it from JSON with its icons, display and platform
 * settings and request details, and local fields are set in code. It moves between components as a
 * Parcelable. writeToParcel and the Parcel constructor walk the same 23 fields in the same order,
 * so a new parceled field must go into both at the same place. isSameApp matches two entries on
 * extraTwo and extraThree, and copyFrom refreshes only some fields of an existing entry.
 */
package com.belrazo.mepsdk.binderlist;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class WebApp implements Parcelable {

    /**
     * True only when webApp has a non-empty extraTwo and extraThree and both equal this entry's.
     * Two entries with extraTwo "a" and extraThree "b" match. An argument with an empty extraThree
     * never matches, even when this entry's extraThree is empty too.
     */
    public boolean isSameApp(WebApp webApp) {
        return !TextUtils.isEmpty(webApp.getExtraTwo())
                && !TextUtils.isEmpty(webApp.getExtraThreeValue())
                && TextUtils.equals(getExtraTwo(), webApp.getExtraTwo())
                && TextUtils.equals(getExtraThreeValue(), webApp.getExtraThreeValue());
    }

    @SerializedName("identity")
    private String identity;

    @SerializedName("name")
    private String name;

    @SerializedName("description")
    private String description;

    @SerializedName("url")
    private String url;

    @SerializedName("icon")
    private String icon;

    @SerializedName("tiled_icon")
    private String tiledIcon;

    @SerializedName("client_uuid")
    private String clientUuid;

    @SerializedName("iframe_code")
    private String iframeCode;

    /**
     * The public no-arg constructor keeps this initial 0x00ff, so an entry built with new WebApp()
     * starts with it. A parcel overwrites it with the written value.
     */
    @SerializedName("display_options")
    private int displayOptions = 0x00ff;

    @SerializedName("show_screenshot")
    private int showScreenshot;

    @SerializedName("order_number")
    private int orderNumber;

    /**
     * Read from the JSON key platform into a list of strings; the Parcel constructor always gives
     * a non-null list to fill.
     */
    @SerializedName("platform")
    private List<String> platforms;

    @SerializedName("open_in_native_browser")
    private boolean openInNativeBrowser;

    @SerializedName("http_method")
    private String httpMethod;

    @SerializedName("post_data")
    private String postData;

    /**
     * These three have no SerializedName, so Gson would match them by field name; setters fill
     * them in code, and isSameApp compares extraTwo and extraThree.
     */
    private String extraOne;
    private String extraTwo;
    private String extraThree;

    private long timestamp = 0;

    @SerializedName("object_id")
    private String objectId;

    @SerializedName("is_from_overview")
    private String isFromOverview;

    @SerializedName("file_id")
    private String fileId;

    @SerializedName("type")
    private int type;

    public WebApp() {
    }

    public String getDescription() {
        return description;
    }

    public void setHttpMethod(String method) {
        this.httpMethod = method;
    }

    public int getDisplayOptions() {
        return displayOptions;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getExtraThreeValue() {
        return extraThree;
    }

    public void setExtraOne(String extraOne) {
        this.extraOne = extraOne;
    }

    public String getHttpMethod() {
        return this.httpMethod;
    }

    public void setPostData(String data) {
        this.postData = data;
    }

    public String getIcon() {
        return icon;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getIdentity() {
        return identity;
    }

    public String getIframeCode() {
        return iframeCode;
    }

    public String getFileId() {
        return fileId;
    }

    public int getType() {
        return type;
    }

    public String getObjectId() {
        return objectId;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public String getExtraOne() {
        return extraOne;
    }

    public String getExtraTwo() {
        return extraTwo;
    }

    public List<String> getPlatforms() {
        return platforms;
    }

    public String getPostData() {
        return postData;
    }

    public String getTiledIcon() {
        return tiledIcon;
    }

    public String getUrl() {
        return url;
    }

    public boolean isOpenInNativeBrowser() {
        return openInNativeBrowser;
    }

    public int getShowScreenshot() {
        return showScreenshot;
    }

    public void setDisplayOptions(int displayOptions) {
        this.displayOptions = displayOptions;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Refreshes only name, description, url, icon, identity, tiledIcon, extraOne, timestamp and
     * objectId. extraTwo and extraThree, which isSameApp compares, keep this entry's values, as do
     * all other fields.
     */
    public void copyFrom(WebApp webApp) {
        this.name = webApp.name;
        this.description = webApp.description;
        this.url = webApp.url;
        this.icon = webApp.icon;
        this.identity = webApp.identity;
        this.tiledIcon = webApp.tiledIcon;
        this.extraOne = webApp.extraOne;
        this.timestamp = webApp.timestamp;
        this.objectId = webApp.objectId;
    }

    public void setExtraTwo(String extraTwo) {
        this.extraTwo = extraTwo;
    }

    public void setShowScreenshot(int showScreenshot) {
        this.showScreenshot = showScreenshot;
    }

    public void setExtraThree(String extraThree) {
        this.extraThree = extraThree;
    }

    /**
     * Must mirror writeToParcel field for field: three strings, two ints, a string, the platform
     * list and so on. One read out of step shifts every value after it.
     */
    public WebApp(Parcel in) {
        name = in.readString();
        description = in.readString();
        url = in.readString();
        icon = in.readString();
        identity = in.readString();
        clientUuid = in.readString();
        iframeCode = in.readString();
        orderNumber = in.readInt();
        showScreenshot = in.readInt();
        tiledIcon = in.readString();
        // readStringList adds to a list the caller supplies, so one is created first; the 3 only
        // sets its starting capacity.
        platforms = new ArrayList<>(3);
        in.readStringList(platforms);
        displayOptions = in.readInt();
        extraOne = in.readString();
        extraTwo = in.readString();
        extraThree = in.readString();
        timestamp = in.readLong();
        objectId = in.readString();
        isFromOverview = in.readString();
        // The boolean travels as an int: writeToParcel writes 1 for true and 0 for false, and only
        // 1 reads back as true.
        openInNativeBrowser = in.readInt() == 1;
        httpMethod = in.readString();
        postData = in.readString();
        fileId = in.readString();
        type = in.readInt();
    }

    public static final Creator<WebApp> CREATOR = new Creator<WebApp>() {
        @Override
        public WebApp createFromParcel(Parcel in) {
            return new WebApp(in);
        }

        @Override
        public WebApp[] newArray(int size) {
            return new WebApp[size];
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
        dest.writeString(url);
        dest.writeString(icon);
        dest.writeString(identity);
        dest.writeString(clientUuid);
        dest.writeString(iframeCode);
        dest.writeInt(orderNumber);
        dest.writeInt(showScreenshot);
        dest.writeString(tiledIcon);
        dest.writeStringList(platforms);
        dest.writeInt(displayOptions);
        dest.writeString(extraOne);
        dest.writeString(extraTwo);
        dest.writeString(extraThree);
        dest.writeLong(timestamp);
        dest.writeString(objectId);
        dest.writeString(isFromOverview);
        // Written as 1 or 0 because the constructor reads this slot with readInt.
        dest.writeInt(openInNativeBrowser ? 1 : 0);
        dest.writeString(httpMethod);
        dest.writeString(postData);
        dest.writeString(fileId);
        dest.writeInt(type);
    }

    /** Id of the feed a link was read from; links from the org settings have none. */
    private String feedId;

    /** Where the link came from: 1 for a quick-link card in a feed. */
    private int source;

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    /**
     * feedId and source are set only through these setters. writeToParcel, the Parcel constructor
     * and copyFrom leave them out, so a WebApp rebuilt from a parcel has feedId null and source 0.
     */
    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    public void setSource(int source) {
        this.source = source;
    }
}
