/*
 * Carries an int code and an optional payload, both fixed at construction, plus a tag and a Bundle
 * of extras that can be set afterwards. Tag and extras stay null until they are set.
 */
package app.feed.model;

import android.os.Bundle;

public class ActionResult {
    private Object tag;
    private Object payload;
    private int code;
    private Bundle extras;

    public ActionResult(int code) {
        // With this constructor the payload is null.
        this(null, code);
    }

    public Bundle getExtras() {
        return extras;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public int getCode() {
        return code;
    }

    public Object getPayload() {
        return payload;
    }

    public Object getTag() {
        return tag;
    }

    public ActionResult(Object payload, int code) {
        this.payload = payload;
        this.code = code;
    }
}
