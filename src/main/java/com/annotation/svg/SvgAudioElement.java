/*
 * Models an audio annotation that writes itself out as an <audio> markup tag and keeps a remote
 * href alongside a downloaded local copy. processChildren asks the model callback to download the
 * href and stores the resulting file name in localPath. applyChanges then reports the href and
 * localPath pair through caller-supplied lists, but only when that file exists. getDisplayText
 * relies on buildExtraAttributes, which removes from the shared attribute map the attributes this
 * class writes itself.
 */
package com.annotation.svg;

import com.belrazo.binder.model.interactor.Callback;
import annotation.ElementType2;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import util.StringUtils;

public class SvgAudioElement extends SvgElement2 {
    /**
     * Written as Java prints a float, so the default gives audio-level="1.0".
     */
    private float audioLevel = 1.0f;
    private String href = null;
    /**
     * Sent unchanged into the type attribute unless setMimeType or copyFrom replaces it.
     */
    private String mimeType = "audio/3gpp";
    /**
     * Stays null until a successful download, setLocalPath or copyFrom sets it; applyChanges
     * reports nothing while it is null.
     */
    private String localPath = null;

    /**
     * Builds the tag in a fixed order: extra attributes, id, begin, audio-level, type, xlink:href.
     * For example, id "a1" with nothing else set yields id="a1" audio-level="1.0"
     * type="audio/3gpp" and an empty xlink:href.
     */
    @Override
    public String getDisplayText() {
        StringBuffer sb = new StringBuffer();
        sb.append("<audio ");

        String extraAttrs = buildExtraAttributes();
        if (extraAttrs.length() > 0) {
            sb.append(extraAttrs);
        }

        // Skipping the id when the extra attributes already hold one keeps the tag from carrying
        // two id attributes.
        if (getElementId() != null && getElementId().length() > 0
                && !getOtherAttributes().containsKey("id")) {
            sb.append(" id=\"").append(getElementId()).append("\" ");
        }

        // Applies only to a null id, not an empty one, so an element with id "" gets neither id
        // nor begin; a parent id "p1" gives begin="p1.click".
        if (getElementId() == null && getParent() != null && getParent().getElementId() != null) {
            sb.append("begin=\"").append(getParent().getElementId()).append(".click").append(
                    "\" ");
        }
        sb.append("audio-level=\"").append(audioLevel).append("\" ");
        sb.append(String.format(Locale.US, "type=\"%s\" ", getMimeType()));
        // A null href becomes an empty attribute value rather than the text "null".
        sb.append(String.format(Locale.US, "xlink:href=\"%s\" ", getHref() != null ? getHref() : ""));
        sb.append(" />");

        return sb.toString();
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getHref() {
        return href;
    }

    public String getLocalPath() {
        return localPath;
    }

    /**
     * The removals change otherAttributes itself, so x, y, type and xlink:href are gone for later
     * callers too. Values are escaped with StringUtils.escape and keys are not. Only the first
     * pair gets a leading space to separate it from the tag name. Pairs follow the map's iteration
     * order.
     */
    public String buildExtraAttributes() {
        if (otherAttributes == null || otherAttributes.size() == 0)
            return "";

        otherAttributes.remove("x");
        otherAttributes.remove("y");
        otherAttributes.remove("type");
        otherAttributes.remove("xlink:href");

        if (otherAttributes.size() == 0)
            return "";

        Boolean bFirst = true;
        StringBuffer sb = new StringBuffer();
        Iterator entries = otherAttributes.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            Object key = entry.getKey();
            String value = StringUtils.escape((String) entry.getValue());
            if (bFirst) {
                bFirst = false;
                //add space before entity name
                sb.append(String.format(Locale.US, " %s=\"%s\" ", key, value));
            } else {
                sb.append(String.format(Locale.US, "%s=\"%s\" ", key, value));
            }
        }

        return sb.toString();
    }

    @Override
    public ElementType2 getSignatureType() {
        return ElementType2.None;
    }

    public void setAudioLevel(float level) {
        this.audioLevel = level;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    @Override
    public SvgElement2.ElementType getType() {
        return SvgElement2.ElementType.svgAudio;
    }

    /**
     * Both lists are cleared whenever they are non-null, so a false result leaves them empty. Null
     * lists are left untouched.
     */
    @Override
    public boolean applyChanges(ArrayList<String> fileIds, ArrayList<String> filePaths) {
        if (fileIds == null || filePaths == null)
            return false;

        fileIds.clear();
        filePaths.clear();
        if (localPath != null && href != null && new File(localPath).exists()) {
            fileIds.add(href);
            filePaths.add(localPath);
            return true;
        }

        return false;
    }

    /**
     * When mModelCallback is null, no download starts and callback is never called.
     */
    @Override
    public void processChildren(final Callback<Void> callback) {
        if (mModelCallback != null) {
            mModelCallback.downloadFile(getUniqueId(), href, new Callback<String>() {
                @Override
                public void onSuccess(String fileName) {
                    localPath = fileName;
                    callback.onSuccess(null);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    // A failed download still reports success with null, so the caller carries on
                    // and localPath keeps its previous value.
                    callback.onSuccess(null);
                }
            });
        }
    }

    @Override
    public void copyFrom(SvgElement2 element) {
        super.copyFrom(element);
        // Any other element type gets only the base-class state copied.
        if (element instanceof SvgAudioElement) {
            SvgAudioElement svgVideo = (SvgAudioElement) element;
            this.mimeType = svgVideo.mimeType;
            this.href = svgVideo.href;
            this.audioLevel = svgVideo.audioLevel;
            this.localPath = svgVideo.localPath;
        }
    }

}
