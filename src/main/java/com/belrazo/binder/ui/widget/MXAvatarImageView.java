/*
 * A FrameLayout that inflates an avatar layout holding an AvatarView image, an indicator badge and
 * an initials text, then lets callers put an image into the avatar from a URL, resource, byte
 * array or drawable. The URL and resource loads go through ImageLoader, and the byte arrays go
 * through Glide. onMeasure makes the avatar child square at the smaller padded side and then calls
 * layoutIndicator, which subclasses override to place the badge differently. The three child views
 * are looked up once in initView, and every setter works on those references. Most picture setters
 * hide the initials view, and setAvatarDrawable is the only path that can show it.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.util2.ImageLoader;

import imaging.BitmapRecycler;

import app.res.ResourceIdsMain;
import app.resources.ViewIds;
import app.resources.LayoutRes;

public class MXAvatarImageView extends FrameLayout {
    private AvatarView avatarView;
    protected ImageView indicatorView;
    private TextView initialsView;
    /**
     * Starts at 0 and is read only by setShapeType, which compares against it to decide whether to
     * re-measure.
     */
    private int shapeType;

    public MXAvatarImageView(Context context) {
        // Delegates to the two-argument constructor with null attributes, so initView has already
        // inflated the children and run the same dark-mode check before the lines below.
        this(context, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkMode(getContext())) {
            setForceDarkAllowed(false);
        }
    }

    @Override // android.view.View
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Padding is subtracted twice from one side, which assumes symmetric padding: 120 wide
        // with 10 left padding leaves 100.
        int measuredWidth = getMeasuredWidth() - (getPaddingLeft() * 2);
        int measuredHeight = getMeasuredHeight() - (getPaddingTop() * 2);
        int min = Math.min(measuredWidth, measuredHeight);
        // The smaller side wins, except when the padded height is 0, where the padded width is
        // kept as is. For example, 100x80 gives an 80 px avatar.
        if (measuredHeight != 0) {
            measuredWidth = min;
        }
        // Both specs use the same size, so the avatar child is always measured square.
        int makeMeasureSpec = View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY);
        int makeMeasureSpec2 = View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY);
        this.avatarView.measure(makeMeasureSpec, makeMeasureSpec2);
        // Runs after super.onMeasure, so layoutIndicator reads this frame's new measured size.
        layoutIndicator();
    }

    /**
     * Sizes the indicator and places it on the avatar circle at 45 degrees.
     */
    protected void layoutIndicator() {
        // The badge side is min/2 minus 0.4*min*sin45: for min 100 that is 50 - 28.28, truncated
        // to 21 px. The half width used for the margins comes from the indicator's previous
        // measure.
        int min = Math.min(super.getMeasuredWidth(), super.getMeasuredHeight());
        if (this.indicatorView != null) {
            int radius = min / 2;
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.indicatorView.getLayoutParams();
            float f = (float) min;
            layoutParams.width = (int) ((f * 0.5f) - (0.4f * f * Math.sin(0.7853981633974483d)));
            layoutParams.height = (int) ((0.5f * f) - (f * 0.4f * Math.sin(0.7853981633974483d)));
            int measuredWidth = this.indicatorView.getMeasuredWidth() / 2;
            // The right and bottom margins put the badge centre on the 45-degree point of a circle
            // of radius min/2. For example, min 100 gives radius 50 and 50 - 35 = 15, minus half the
            // badge width.
            layoutParams.setMargins(0, 0, (radius - ((int) (Math.cos(0.7853981633974483d) * ((double) radius)))) - measuredWidth, (radius - ((int) (((double) radius) * Math.sin(0.7853981633974483d)))) - measuredWidth);
        }
    }

    public MXAvatarImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.shapeType = 0;
        initView(context, attributeSet);
    }

    /**
     * Inflating with this as the root attaches the layout's views directly to this frame. The ids
     * must exist in that layout for the unguarded setters below to work.
     */
    private void initView(Context context, AttributeSet attributeSet) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (AndroidUtils.isDarkMode(getContext())) {
                setForceDarkAllowed(false);
            }
        }
        LayoutInflater.from(context).inflate(LayoutRes.avatar_image_view, this);
        this.avatarView = findViewById(ViewIds.avatar_view);
        this.indicatorView = findViewById(ViewIds.avatar_indicator);
        this.initialsView = findViewById(ViewIds.avatar_initials);
    }

    /**
     * Null and empty strings both hide the initials view, so it never shows blank text.
     */
    private void showInitials(String initials) {
        if (!TextUtils.isEmpty(initials)) {
            this.initialsView.setVisibility(View.VISIBLE);
            this.initialsView.setText(initials);
            return;
        }
        this.initialsView.setVisibility(View.GONE);
    }

    /**
     * initials and z are not read here. Initials are always hidden, and an empty url is passed on as
     * null.
     */
    private void showPicture(String url, String initials, int defaultAvatar, boolean z) {
        this.initialsView.setVisibility(View.GONE);
        if (TextUtils.isEmpty(url)) {
            ImageLoader.loadAvatarOrDefault(this.avatarView, defaultAvatar, null);
        } else {
            ImageLoader.loadAvatarOrDefault(this.avatarView, defaultAvatar, url);
        }
        this.avatarView.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the circle flag before loading, and nothing here clears it, so later loads into the
     * same AvatarView keep it. It loads through loadAvatarUrl rather than loadAvatarOrDefault.
     */
    private void showCircularPicture(String url, String initials, int defaultAvatar, boolean z) {
        this.initialsView.setVisibility(View.GONE);
        this.avatarView.setCircle(true);
        if (TextUtils.isEmpty(url)) {
            ImageLoader.loadAvatarUrl(this.avatarView, defaultAvatar, null);
        } else {
            ImageLoader.loadAvatarUrl(this.avatarView, defaultAvatar, url);
        }
        this.avatarView.setVisibility(View.VISIBLE);
    }

    /**
     * GONE rather than INVISIBLE, so a hidden badge takes no layout space.
     */
    public void setIndicatorVisible(boolean visible) {
        ImageView imageView = this.indicatorView;
        if (imageView != null) {
            imageView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Unlike setIndicatorVisible, this has no null check and needs the indicator to be present in
     * the layout.
     */
    public void setIndicatorImageResource(int resId) {
        this.indicatorView.setImageResource(resId);
    }

    public void setIndicatorColorFilter(ColorFilter colorFilter) {
        this.indicatorView.setColorFilter(colorFilter);
    }

    /**
     * Same call as setAvatarPictureWithInitials. The initials argument reaches showPicture, which
     * does not read it.
     */
    public void setAvatarPictureOrInitials(String url, String initials) {
        showPicture(url, initials, ResourceIdsMain.default_avatar, false);
    }

    public void setAvatarPictureWithInitials(String url, String initials) {
        showPicture(url, initials, ResourceIdsMain.default_avatar, false);
    }

    /**
     * An empty URL or a missing avatar view leaves the current image untouched. The initials
     * view's visibility is not changed here.
     */
    public void setAvatarPicture(String url) {
        if (!TextUtils.isEmpty(url) && this.avatarView != null) {
            ImageLoader.loadAvatarOrUser(this.avatarView, null, url);
            this.avatarView.setVisibility(View.VISIBLE);
        }
    }

    public void setAvatarPictureResource(int resId) {
        this.initialsView.setVisibility(View.GONE);
        ImageLoader.loadUserAvatar(this.avatarView, null, resId);
        this.avatarView.setVisibility(View.VISIBLE);
    }

    /**
     * Decodes the bytes through Glide with the shared request options. str is not read, and the
     * visibility of both views is left as it is.
     */
    public void setAvatarPictureBytes(byte[] bArr, String str) {
        AvatarView avatarView = this.avatarView;
        if (avatarView != null) {
            Glide.with(avatarView.getContext()).load(bArr).apply(BitmapRecycler.requestOptions()).into(this.avatarView);
        }
    }

    public void setAvatarDrawable(Drawable drawable, String initials) {
        // Initials show on top of the drawable only when initials is non-empty.
        showInitials(initials);
        this.avatarView.setImageDrawable(drawable);
        this.avatarView.setVisibility(View.VISIBLE);
    }

    public void setInitialsTextColor(int color) {
        this.initialsView.setTextColor(color);
    }

    public void setCircularAvatarPicture(String url, String initials) {
        showCircularPicture(url, initials, ResourceIdsMain.default_avatar, false);
    }

    /**
     * A disabled avatar is drawn at half opacity, and enabling restores full opacity.
     */
    @Override // android.view.View
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        AvatarView avatarView = this.avatarView;
        if (avatarView != null) {
            avatarView.setEnabled(enabled);
            this.avatarView.setAlpha(enabled ? 1.0f : 0.5f);
        }
        ImageView imageView = this.indicatorView;
        if (imageView != null) {
            imageView.setEnabled(enabled);
        }
    }

    /**
     * Only a real change triggers a re-measure, so repeating the same value costs nothing.
     */
    public void setShapeType(int shapeType) {
        boolean changed = this.shapeType != shapeType;
        this.shapeType = shapeType;
        if (changed) {
            // Re-measure with the current size so the new shape is applied.
            int measuredWidth = getMeasuredWidth();
            int measuredHeight = getMeasuredHeight();
            // Re-measures at the current measured size. Before the first layout that size is 0x0,
            // so the children are measured at 0 as well.
            super.measure(View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.EXACTLY));
        }
    }

    /**
     * Only the second argument reaches the avatar, and the first is ignored.
     */
    public void setBorderColor(int i, int i2) {
        this.avatarView.setBorderColor(i2);
    }

    public void setBorderWidth(int i) {
    }

    public void setCornerRadius(int i) {
    }
}
