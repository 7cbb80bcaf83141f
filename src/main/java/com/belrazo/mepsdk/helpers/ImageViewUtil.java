/*
 * Applies a ColorStateList as the ImageView's image tint by delegating to setImageTintList.
 */
package com.belrazo.mepsdk.helpers;

import android.content.res.ColorStateList;
import android.widget.ImageView;

public class ImageViewUtil {

    public static void setTintList(ImageView mCloudCourseTypeImg, ColorStateList colorStateList) {
        mCloudCourseTypeImg.setImageTintList(colorStateList);
    }
}
