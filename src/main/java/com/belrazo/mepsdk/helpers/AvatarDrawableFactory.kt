package com.belrazo.mepsdk.helpers

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.View
import app.resources.ColorRes
import com.belrazo.binder.model.entity.GroupObject
import com.belrazo.binder.ui.util.UiUtils
import java.util.Locale

class AvatarDrawableFactory {
    companion object {
        /**
         * Creates an initials avatar drawable.
         *
         * @param context The context for accessing resources.
         * @param group The group object containing the name or organization branding.
         * @return A drawable with the group's initials rendered in white.
         *
         * @see getInitials
         */
        @JvmStatic
        fun createInitialsDrawable(context: Context, group: GroupObject): Drawable {
            return TextDrawable(context.resources, Color.WHITE, 16, 48.0f, getInitials(group))
        }

        /**
         * Creates a rounded rectangle background drawable.
         *
         * @param context The context for accessing resources.
         * @param view Unused (optional).
         * @return A rounded rectangle [Drawable].
         */
        @JvmStatic
        fun createCircleBackground(context: Context, view: View?): Drawable {
            // The corner radius is fixed at 6dp, so the shape is a rounded rectangle, not a
            // circle.
            val color = context.resources.getColor(ColorRes.avatarBackground)
            return GradientDrawable().apply {
                setShape(GradientDrawable.RECTANGLE)
                setColor(color)
                cornerRadius = UiUtils.dpToPx(context, 6.0f).toFloat()
            }
        }

        /**
         * Returns one uppercase character of the brand or group name. Returns "" when the name is
         * empty or holds only whitespace and control characters. " acme" gives "A".
         */
        fun getInitials(group: GroupObject): String {
            return if (TextUtils.isEmpty(group.orgConfigBrandNameOrName)) "" else {
                // Characters at or below a space are trimmed from both ends, so tabs and newlines
                // are removed too.
                val groupName = group.orgConfigBrandNameOrName.trim { it <= ' ' }
                if (groupName.length > 0)
                    // Upper-casing uses the device locale, so the result for some letters can
                    // differ between locales.
                    groupName.substring(0, 1).uppercase(Locale.getDefault())
                else
                    ""
            }
        }
    }
}
