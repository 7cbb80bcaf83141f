/*
 * Holds one time-zone choice: display strings, a zone name, a code and a TimeZone object. The
 * three annotated fields map from the Gson JSON keys display, display_DST and name; code and
 * timeZone are set through setters.
 */
package com.belrazo.mepsdk.schedule;

import java.io.Serializable;
import java.util.TimeZone;

import com.google.gson.annotations.SerializedName;

public class TimeZoneItem implements Serializable {
    @SerializedName("display")
    private String displayName;

    @SerializedName("display_DST")
    private String dstDisplayName;

    @SerializedName("name")
    private String name;

    private String code;

    private TimeZone timeZone;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public String getFormattedName() {
        // Turns a name such as America/New_York into America - New York; name must be non-null, or
        // replace throws.
        return name.replace("_", " ").replace("/", " - ");
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDstDisplayName() {
        return dstDisplayName;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }
}
