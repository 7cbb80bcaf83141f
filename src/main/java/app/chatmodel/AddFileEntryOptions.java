/*
 * Holds the options that decide which file sources and attachment actions are offered, plus an
 * extension list and a size cap. Every allow flag starts true and is only read through its getter.
 * getMaxFileSize combines the stored cap with the client body size from UserCapUtil on every call,
 * so the effective limit can change without this object changing.
 */
package app.chatmodel;

import com.belrazo.mepsdk.util2.UserCapUtil;
import com.belrazo.util.Log;

import java.util.List;

public class AddFileEntryOptions {
    private boolean allowLocal = true;
    private boolean allowCloud = true;
    private boolean allowCamera = true;
    private boolean allowLink = true;
    private boolean allowBox = true;
    private boolean allowGallery = true;
    private boolean allowDevice = true;
    private boolean allowAudio = true;
    private boolean allowDrive = true;
    private boolean allowUpload = true;
    private boolean allowPhoto = true;
    private boolean allowFolder = true;
    private boolean allowComment = true;
    private boolean allowScan = true;
    private boolean allowStream = true;
    /**
     * Has no initializer, so the getter returns null until a list is assigned.
     */
    private List<String> allowedExtensions;
    private long maxFileSize;

    public List<String> getAllowedExtensions() {
        return allowedExtensions;
    }

    /**
     * Applies the server-side limit only when both values are non-zero. For example, body size 10
     * and cap 20 log a warning and return 10. Body size 0 returns the cap. A cap of 0 returns 0
     * whatever the body size is.
     */
    public long getMaxFileSize() {
        long newBodySize = UserCapUtil.getClientMaxBodySize();

        Log.d("AddFileEntryOptions", "getMaxFileSize: maxBodySize={}, mMaxFileSize={}", newBodySize, maxFileSize);

        if (newBodySize != 0L && maxFileSize != 0L) {
            if (newBodySize < maxFileSize) {
                Log.w("AddFileEntryOptions", "getMaxFileSize: max upload file size configuration from org admin is less than sdk configuration, sdk configuration will be deprecated");
            }
            return Math.min(newBodySize, maxFileSize);
        }
        return maxFileSize;
    }

    public boolean isAllowDevice() {
        return allowDevice;
    }

    public boolean isAllowBox() {
        return allowBox;
    }

    public boolean isAllowAudio() {
        return allowAudio;
    }

    public boolean isAllowGallery() {
        return allowGallery;
    }

    public boolean isAllowLocal() {
        return allowLocal;
    }

    public boolean isAllowDrive() {
        return allowDrive;
    }

    public boolean isAllowCamera() {
        return allowCamera;
    }

    public boolean isAllowCloud() {
        return allowCloud;
    }

    public boolean isAllowLink() {
        return allowLink;
    }

    public boolean isUploadAllowed() {
        return allowUpload;
    }

    public boolean isPhotoAllowed() {
        return allowPhoto;
    }

    public boolean isFolderAllowed() {
        return allowFolder;
    }

    public boolean isCommentAllowed() {
        return allowComment;
    }

    public boolean isScanAllowed() {
        return allowScan;
    }

    public boolean isStreamAllowed() {
        return allowStream;
    }
}
