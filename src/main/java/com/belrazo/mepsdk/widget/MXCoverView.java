/*
 * Shows cover art for one or more items in one of several layouts, picked by the cover_style
 * attribute. The constructor reads the style, an optional stroke color and the host Activity once.
 * setItems then inflates a grid, two-, three- or rounded-cover layout and loads each CoverItem
 * into its slot through Glide. bindSingleItem, bindStrokedCover and bindCover instead show one
 * item, one stroked image or a file-backed flow cover. The Activity is the shared state: the paths
 * that check it draw nothing while it is null or destroyed, and the rest hand it to loadInto,
 * which then skips the load.
 */
package com.belrazo.mepsdk.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Px;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.elevation.SurfaceColors;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.CornerSize;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.RelativeCornerSize;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.helpers.DrawableUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.resources.ColorIds;
import app.resources.LayoutRes;
import app.res.ResourceIdsMain;
import app.resources.StyleableRes;
import app.resources.ViewIds;

/**
 * A view that displays cover images for one or more items.
 */
public class MXCoverView extends ConstraintLayout implements CoordinatorLayout.AttachedBehavior {
    /**
     * Holds the items of the last setItems or bindSingleItem call, and the bind methods read their
     * slots from it. Capacity 4 matches the most slots any layout fills, though the list itself
     * may hold more.
     */
    private final List<CoverItem> items = new ArrayList<>(4);

    private static final int[] NO_ATTRS = {};
    /**
     * Style code read from cover_style. setItems maps 200, 300, 400 and 500 to their layouts; 100
     * and any other value fall back to the grid.
     */
    private int coverStyle = 100;
    /**
     * Placeholder text size in dp; bindSingleItem shows avatar text at a third of it.
     */
    private int textSize = 0;
    /**
     * Null means no stroke_color attribute was set. The rounded layouts then draw no stroke, while
     * bindTwoCovers and bindThreeCovers store a surface color here, and later binds keep that
     * color.
     */
    private Integer strokeColor = null;

    public MXCoverView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    /**
     * Multiplies by display density, e.g. 10 dp at density 2.75 gives 27.5 px.
     */
    private static float dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return dp * density;
    }

    /**
     * Inverse of dpToPx, e.g. 27.5 px at density 2.75 gives 10 dp.
     */
    private static float pxToDp(Context context, float px) {
        float density = context.getResources().getDisplayMetrics().density;
        return px / density;
    }

    /**
     * Runs once from the constructor, so style, stroke color and Activity are fixed for the view's
     * lifetime.
     */
    private void readAttributes(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        // Determine cover style
        TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableRes.Styleable_MXCoverView, defStyleAttr, 0);
        // The default of 100 selects the grid layout when the attribute is absent.
        coverStyle = a.getInt(StyleableRes.Styleable_MXCoverView_cover_style, 100);

        // Determine stroke color
        if (a.hasValue(StyleableRes.Styleable_MXCoverView_stroke_color)) {
            // Reads the color only when the attribute is present, so strokeColor stays null
            // otherwise; the theme color is just the fallback for an unresolvable value.
            strokeColor = a.getColor(StyleableRes.Styleable_MXCoverView_stroke_color, MaterialColors.getColor(context, ColorIds.cover_stroke_color, 0));
        }
        // Recycled before the array is reused for the next lookup.
        a.recycle();

        // Determine placeholder text size
        a = context.obtainStyledAttributes(attrs, NO_ATTRS);
        for (int i = 0; i < a.getIndexCount(); i++) {
            int attr = a.getIndex(i);
            int type = a.getType(attr);
            if (type == TypedValue.TYPE_DIMENSION) {
                int size = a.getDimensionPixelOffset(attr, 0);
                // save text size
                textSize = (int) (pxToDp(context, size));
                break;
            }
        }
        a.recycle();

        // Determine activity
        Context current = context;
        // Unwraps ContextWrapper layers until an Activity appears. If none does, activity stays
        // null and the binders that check it return without drawing.
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) {
                this.activity = (Activity) current;
                break;
            }
            current = ((ContextWrapper) current).getBaseContext();
        }

        // disable auto dark mode on Android 10 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Keeps the system from recoloring cover images when the device is in dark mode.
            setForceDarkAllowed(false);
        }
    }

    /**
     * Fills a 2x2 grid with up to four items. Extra items are ignored, and iconRes 0 hides the
     * bottom badge.
     */
    private void bindGridCovers(int iconRes) {
        // Caps the item count at the four grid cells; e.g. six items still bind only four.
        final int count = Math.min(items.size(), 4);
        final Context context = getContext();
        // Inflation attaches to this view, so setItems must call removeAllViews first or grids
        // would stack.
        View view = LayoutInflater.from(context).inflate(LayoutRes.cover_grid, this, true);
        MaterialCardView v = view.findViewById(ViewIds.cover_card);
        ImageView image0 = view.findViewById(ViewIds.cover_image_1);
        ImageView image1 = view.findViewById(ViewIds.cover_image_2);
        ImageView image2 = view.findViewById(ViewIds.cover_image_3);
        ImageView image3 = view.findViewById(ViewIds.cover_image_4);
        ImageView[] views = {image0, image1, image2, image3};

        // single image
        if (count == 1) {
            // With one item, the second cell gets a filler image so the top row does not show an
            // empty half.
            image1.setImageResource(ResourceIdsMain.cover_single_filler);
        }

        // up to two images
        if (count == 2 || count == 1) {
            // With one or two items only the top row stays, so both bottom cells are hidden.
            views[2].setVisibility(GONE);
            views[3].setVisibility(GONE);
        }

        // up to three images
        if (count == 3) {
            // With three items the third cell is hidden and the fourth is used instead, giving a
            // bottom-right placement.
            views[2].setVisibility(GONE);
        }

        // logo
        ImageView logo = view.findViewById(ViewIds.cover_badge_bottom);
        if (iconRes != 0) {
            logo.setImageResource(iconRes);
            logo.setVisibility(VISIBLE);
        } else {
            logo.setVisibility(GONE);
        }

        // with three items, the third one goes into the last slot
        if (count == 3) {
            // Example with three items: item 0 goes to cell 0, item 1 to cell 1, and item 2 skips
            // the hidden cell 2 and lands in cell 3.
            for (int i = 0; i < count; i++) {
                CoverItem best = items.get(i);
                if (i == 2) {
                    best.loadInto(activity, views[3]);
                } else {
                    best.loadInto(activity, views[i]);
                }
            }
        } else {
            for (int i = 0; i < count; i++) {
                CoverItem best = items.get(i);
                best.loadInto(activity, views[i]);
            }
        }
    }

    /**
     * Host Activity found in readAttributes; each Glide load is tied to its lifecycle.
     */
    private Activity activity;

    /**
     * Binds up to four images in a rounded or cornered layout, with an optional count label. A
     * null radius keeps the layout's own corner shape.
     */
    private void bindRoundedCovers(int layout, CornerSize radius) {
        // Index of the first item with text, whose text becomes the label; -1 if no item has text.
        int best_index = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).hasText()) {
                best_index = i;
                break;
            }
        }
        // Example: five items with text on item 1 give count 4, so four image slots show; with no
        // text item, count equals the item count.
        int count = items.size() - (best_index >= 0 ? 1 : 0);

        final Context context = getContext();
        View view = LayoutInflater.from(context).inflate(layout, this, true);
        var image0 = (ShapeableImageView) view.findViewById(ViewIds.cover_image_1);
        var image1 = (ShapeableImageView) view.findViewById(ViewIds.cover_image_2);
        var image2 = (ShapeableImageView) view.findViewById(ViewIds.cover_image_3);
        var image3 = (ShapeableImageView) view.findViewById(ViewIds.cover_image_4);
        ShapeableImageView[] images = { image0, image1, image2, image3 };

        ColorStateList strokeColorList = null;
        if (strokeColor != null) {
            // A single empty state set makes the color apply in every view state.
            var colors = new ColorStateList(new int[][] { new int[] {} }, new int[] { strokeColor });
            if (radius != null) {
                // The corner change is applied only when a stroke color exists, so that stroke and
                // shape stay matched.
                var shape_model = images[0].getShapeAppearanceModel()
                        .withCornerSize(radius);
                images[0].setShapeAppearanceModel(shape_model);
                images[1].setShapeAppearanceModel(shape_model);
                images[2].setShapeAppearanceModel(shape_model);
                images[3].setShapeAppearanceModel(shape_model);
            }
            images[0].setStrokeColor(colors);
            images[1].setStrokeColor(colors);
            images[2].setStrokeColor(colors);
            images[3].setStrokeColor(colors);

            strokeColorList = colors;
        }
        // Only some layouts have an overlay, so this lookup may return null, and then the label
        // alone is hidden or shown.
        var overlay = (ViewGroup) view.findViewById(ViewIds.cover_overlay);
        if (overlay != null && radius != null) {
            var shape_model = new ShapeAppearanceModel().toBuilder().setAllCornerSizes(radius).build();
            var background = new MaterialShapeDrawable(shape_model);
            if (strokeColorList != null) {
                // The overlay is both filled and stroked with the stroke color, 2 dp wide, so it
                // reads as a solid frame behind the label.
                var width = UiUtils.dpToPx(getContext(), 2);
                background.setStroke(width, strokeColorList);
                background.setFillColor(strokeColorList);
            }
            overlay.setBackground(background);
        }

        var text = (TextView) view.findViewById(ViewIds.cover_count_text);
        if (radius != null) {
            var shape_model = new ShapeAppearanceModel().toBuilder().setAllCornerSizes(radius).build();
            var background = new MaterialShapeDrawable(shape_model);
            var width = UiUtils.dpToPx(getContext(), 1);
            // The label gets its own 1 dp bordered badge, whose colors come from the theme
            // attributes resolved against the text view.
            background.setStroke(width, MaterialColors.getColor(text, ColorIds.badge_border_color));
            background.setFillColor(ColorStateList.valueOf(MaterialColors.getColor(text, ColorIds.badge_fill_color)));
            text.setBackground(background);
        }

        // With no text item, the overlay, or the label when there is no overlay, is hidden so no
        // empty badge shows.
        if (best_index < 0) {
            if (overlay != null) {
                overlay.setVisibility(GONE);
            } else {
                text.setVisibility(GONE);
            }
        } else {
            if (overlay != null) {
                overlay.setVisibility(VISIBLE);
            }
            text.setText(items.get(best_index).text);
        }

        // Slots are shown from the last down. Dividers become INVISIBLE, not VISIBLE, so they keep
        // their spacing without drawing; e.g. count 2 shows images 0 and 1 and divider 1, and
        // hides divider 2.
        images[3].setVisibility(count >= 4 ? VISIBLE : GONE);
        images[2].setVisibility(count >= 3 ? VISIBLE : GONE);
        view.findViewById(ViewIds.cover_divider_2).setVisibility(count >= 3 ? INVISIBLE : GONE);
        images[1].setVisibility(count >= 2 ? VISIBLE : GONE);
        view.findViewById(ViewIds.cover_divider_1).setVisibility(count >= 2 ? INVISIBLE : GONE);
        images[0].setVisibility(count >= 1 ? VISIBLE : GONE);

        // Because count is at most 4 here only when the list has at most five entries, the loop
        // assumes the layout has a slot for each index below count.
        for (int i = 0; i < count; i++) {
            var best = items.get(i);
            best.loadInto(activity, images[i]);
        }
    }

    /**
     * Shows up to three images, plus the text of a fourth item as a label.
     */
    private void bindThreeCovers() {
        final int count = items.size();
        final int max = Math.min(count, 3);
        final Context context = getContext();
        var layoutInflater = LayoutInflater.from(context);
        var view = layoutInflater.inflate(LayoutRes.cover_three, this, true);

        var image0 = (ShapeableImageView) view.findViewById(ViewIds.cover_image_1);
        var image1 = (ShapeableImageView) view.findViewById(ViewIds.cover_image_2);
        var image2 = (ShapeableImageView) view.findViewById(ViewIds.cover_image_3);
        ShapeableImageView[] images = { image0, image1, image2 };

        var text = (TextView) view.findViewById(ViewIds.cover_count_text);
        // stroke color
        if (strokeColor == null) {
            // Falls back to the surface color and stores it in the field, so later binds of this
            // view reuse it.
            strokeColor = SurfaceColors.SURFACE_1.getColor(context);
        }

        ColorStateList strokeColorList = new ColorStateList(new int[][] { new int[] {} }, new int[] { strokeColor });
        images[0].setStrokeColor(strokeColorList);
        images[1].setStrokeColor(strokeColorList);
        images[2].setStrokeColor(strokeColorList);

        // text of the fourth item
        if (count < 4) {
            text.setVisibility(GONE);
        } else {
            text.setText(items.get(3).text);
        }

        // up to two images
        if (count < 3) {
            images[2].setVisibility(GONE);
            view.findViewById(ViewIds.cover_divider_2).setVisibility(GONE);
        }

        // single image
        if (count < 2) {
            images[1].setVisibility(GONE);
            view.findViewById(ViewIds.cover_divider_1).setVisibility(GONE);
        }

        // Example: two items give max 2, so only the two visible slots are loaded.
        for (int i = 0; i < max; i++) {
            var best = items.get(i);
            best.loadInto(activity, images[i]);
        }
    }

    /**
     * Reuses an existing flow layout when one is present and inflates a fresh one only the first
     * time, which avoids rebuilding on each update.
     */
    private void bindFlowCover(CoverRequest request) {
        if (activity == null || activity.isDestroyed()) {
            return;
        }
        final Context context = getContext();
        var flowCover = (FlowBinderCoverView) findViewById(ViewIds.flow_cover);
        if (flowCover == null) {
            removeAllViews();
            var layoutInflater = LayoutInflater.from(context);
            var view = layoutInflater.inflate(LayoutRes.cover_flow, this, true);
            flowCover = (FlowBinderCoverView) view.findViewById(ViewIds.flow_cover);
        }
        // Sets the progress value to 1 dp in pixels before Glide fills the image, so the value
        // scales with screen density.
        flowCover.setProgress(dpToPx(getContext(), 1));

        Glide.with(activity)
                .load(request.file)
                .placeholder(request.placeholder)
            .into(flowCover);
    }

    /**
     * The cover, icon and progress text must all be found to reuse the layout; if any is missing,
     * the view is cleared and re-inflated.
     */
    private void bindFlowBinderCover(CoverRequest request) {
        if (activity == null || activity.isDestroyed()) {
            return;
        }
        final Context context = getContext();
        var flowBinderCover = (FlowBinderCoverView) findViewById(ViewIds.flow_binder_cover);
        var flowBinderLogo = (ImageView) findViewById(ViewIds.flow_binder_icon);
        var flowBinderProgress = (TextView) findViewById(ViewIds.flow_binder_progress);
        if (flowBinderCover == null || flowBinderLogo == null || flowBinderProgress == null) {
            removeAllViews();
            var layoutInflater = LayoutInflater.from(context);
            var view = layoutInflater.inflate(LayoutRes.cover_flow_binder, this, true);
            flowBinderCover = (FlowBinderCoverView) view.findViewById(ViewIds.flow_binder_cover);
            flowBinderLogo = (ImageView) view.findViewById(ViewIds.flow_binder_icon);
            flowBinderProgress = (TextView) view.findViewById(ViewIds.flow_binder_progress);
        }
        Glide.with(activity)
                .load(request.file)
                .placeholder(request.placeholder)
        .into(flowBinderCover);
        // The fraction clamps current to at least 0 and total to at least 1 to avoid dividing by
        // zero. E.g. current 2, total 5 gives 0.4; current -1 gives 0; total 0 divides by 1.
        flowBinderCover.updateProgress(
                dpToPx(getContext(), 1),
                request.roundness,
                request.cornerRadius,
                request.showProgress,
                request.progress,
                1.0f * Math.max(request.current, 0) / Math.max(request.total, 1)
        );

        // The icon takes precedence over the progress text. The text shows only with no icon and
        // showProgress set; otherwise both are hidden.
        if (request.iconRes > 0) {
            flowBinderLogo.setVisibility(View.VISIBLE);
            flowBinderLogo.setImageResource(request.iconRes);
            flowBinderProgress.setVisibility(View.GONE);
        } else if (request.showProgress) {
            flowBinderLogo.setVisibility(View.GONE);
            flowBinderProgress.setVisibility(View.VISIBLE);
            // Shows the raw counts, e.g. "2/5", not the clamped fraction.
            flowBinderProgress.setText(request.current + "/" + request.total);
            flowBinderProgress.setBackground(request.progressBackground);
        } else {
            flowBinderLogo.setVisibility(View.GONE);
            flowBinderProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Shows up to two images, plus the text of a third item as a label.
     */
    private void bindTwoCovers() {
        final int count = items.size();
        final int max = Math.min(count, 2);
        final Context context = getContext();
        var layoutInflater = LayoutInflater.from(context);
        var view = layoutInflater.inflate(LayoutRes.cover_two, this, true);

        var images0 = (ShapeableImageView) view.findViewById(ViewIds.cover_image_1);
        var images1 = (ShapeableImageView) view.findViewById(ViewIds.cover_image_2);
        ShapeableImageView[] images = { images0, images1 };

        var textView = (TextView) view.findViewById(ViewIds.cover_count_text);

        // stroke color
        if (strokeColor == null) {
            strokeColor = SurfaceColors.SURFACE_1.getColor(context);
        }

        ColorStateList strokeColorList = new ColorStateList(new int[][] {new int[]{}}, new int[]{strokeColor});
        images[0].setStrokeColor(strokeColorList);
        images[1].setStrokeColor(strokeColorList);
        // The label's stroke follows the image stroke width and color. The cast requires the
        // layout's label background to be a GradientDrawable, or a ClassCastException is thrown.
        DrawableUtil.setDrawableStroke((GradientDrawable) textView.getBackground(), (int) images[0].getStrokeWidth(), strokeColorList);

        // text of the third item
        if (count < 3) {
            textView.setVisibility(GONE);
            view.findViewById(ViewIds.cover_divider_2).setVisibility(GONE);
        } else {
            textView.setText(items.get(2).text);
        }

        // single image
        if (count < 2) {
            images[1].setVisibility(GONE);
            view.findViewById(ViewIds.cover_divider_1).setVisibility(GONE);
        }

        for (int i = 0; i < max; i++) {
            var best = items.get(i);
            best.loadInto(activity, images[i]);
        }
    }

    /**
     * Clears the view and shows one item with a solid stroke. Unlike the other single-item binds,
     * it has no Activity check of its own; loadInto performs it.
     */
    protected void bindStrokedCover(CoverItem item, float width, @ColorInt int color) {
        removeAllViews();
        View view = LayoutInflater.from(getContext()).inflate(LayoutRes.cover_stroked, this, true);
        ShapeableImageView imageView = findViewById(ViewIds.cover_image);
        // Pads by half the stroke width so the image is inset from the edge; e.g. width 3 gives
        // round(1.5) = 2 px.
        int padding = Math.round(width / 2.0f);
        imageView.setPadding(padding, padding, padding, padding);
        imageView.setStrokeWidth(width);
        imageView.setStrokeColor(ColorStateList.valueOf(color));
        item.loadInto(activity, imageView);
    }

    /**
     * Shows one item as an image or text avatar, with at most one corner badge. It replaces the
     * list contents with this item.
     */
    protected void bindSingleItem(CoverItem item, int topRes, int bottomRes, boolean withStroke) {
        if (activity == null || activity.isDestroyed()) {
            return;
        }

        items.clear();
        items.add(item);

        final Context context = getContext();
        var layoutInflater = LayoutInflater.from(context);
        View avatarView = findViewById(ViewIds.cover_avatar_text);
        ShapeableImageView imgView = findViewById(ViewIds.cover_image);
        ImageView topView = findViewById(ViewIds.cover_badge_top);
        ImageView bottomView = findViewById(ViewIds.cover_badge_bottom);
        // Existing views are reused when present. The margins below are set only on fresh
        // inflation, so a reused layout keeps the margins from its first bind.
        if (avatarView == null || imgView == null || topView == null) {
            removeAllViews();
            var view = layoutInflater.inflate(LayoutRes.cover_single, this, true);
            avatarView = view.findViewById(ViewIds.cover_avatar_text);
            imgView = view.findViewById(ViewIds.cover_image);
            topView = view.findViewById(ViewIds.cover_badge_top);
            bottomView = view.findViewById(ViewIds.cover_badge_bottom);
            ConstraintLayout container = findViewById(ViewIds.cover_container);
            var params = (LayoutParams) container.getLayoutParams();
            // Any badge shrinks the container by 1.5 dp at the bottom and right so the badge has
            // room at the corner.
            if (topRes != 0 || bottomRes != 0) {
                params.bottomMargin = UiUtils.dpToPx(getContext(), 1.5f);
                params.rightMargin = UiUtils.dpToPx(getContext(), 1.5f);
            } else {
                params.bottomMargin = 0;
                params.rightMargin = 0;
            }
            container.setLayoutParams(params);
        }
        if (withStroke) {
            var colorStateList = new ColorStateList(new int[][] {new int[]{}}, new int[]{Color.parseColor("")});
            // Rounds the half-dp inset to whole pixels; at density 2 this is 1 px, which becomes
            // the padding.
            int width = Math.round(dpToPx(getContext(), 0.5f));
            imgView.setStrokeWidth(dpToPx(getContext(), width * 2f));
            imgView.setStrokeColor(colorStateList);
            imgView.setPadding(width, width, width, width);
        } else {
            imgView.setStrokeWidth(0);
            imgView.setPadding(0, 0, 0, 0);
        }
        // An image wins over text; with neither, both views are hidden and the view shows only its
        // badges.
        if (item.hasImage()) {
            imgView.setVisibility(VISIBLE);
            avatarView.setVisibility(GONE);
            item.loadInto(activity, imgView);
        } else if (item.hasText()) {
            imgView.setVisibility(GONE);
            avatarView.setVisibility(VISIBLE);
            ((TextView) avatarView).setTextSize(TypedValue.COMPLEX_UNIT_SP, 1.0f * textSize / 3);
            ((TextView) avatarView).setText(item.text);
            // The avatar keeps its current background unless the item brings one.
            if (item.background != null) {
                avatarView.setBackground(item.background);
            }
        } else {
            imgView.setVisibility(GONE);
            avatarView.setVisibility(GONE);
        }

        // The top badge takes precedence: when topRes is set, the bottom badge is hidden even if
        // bottomRes is nonzero.
        if (topRes != 0) {
            topView.setVisibility(VISIBLE);
            topView.setImageResource(topRes);
            bottomView.setVisibility(GONE);
        } else {
            topView.setVisibility(GONE);
            if (bottomRes != 0) {
                bottomView.setVisibility(VISIBLE);
                bottomView.setImageResource(bottomRes);
            } else {
                bottomView.setVisibility(GONE);
            }
        }
    }

    /**
     * Routes requests built with withRoundedProgress to the progress layout and all others to the
     * plain flow layout.
     */
    protected void bindCover(CoverRequest request) {
        if (request.isProgress) {
            bindFlowBinderCover(request);
        } else {
            bindFlowCover(request);
        }
    }

    /**
     * Replaces the items and rebuilds the layout for coverStyle. With no live Activity it returns
     * before clearing, so the old views and items remain.
     */
    protected void setItems(List<CoverItem> covers, int iconRes) {
        if (activity == null || activity.isDestroyed()) {
            return;
        }

        // Clearing first is required because every multi-cover binder inflates with attachToRoot
        // true.
        removeAllViews();
        items.clear();
        items.addAll(covers);

        switch (coverStyle) {
            default:
                // style 100 and any unknown style use the grid layout
                bindGridCovers(iconRes);
                break;
            case 500:
                // The corner size is relative, about 11% of each image's shape size, so corners
                // scale with the view.
                bindRoundedCovers(LayoutRes.cover_corner, new RelativeCornerSize(0.111f));
                break;
            case 300:
                bindTwoCovers();
                break;
            case 400:
                bindRoundedCovers(LayoutRes.cover_rounded, null);
                break;
            case 200:
                bindThreeCovers();
                break;
        }
    }

    /**
     * Returns a new Behavior on each call. It overrides nothing, so CoordinatorLayout applies
     * default behavior.
     */
    @NonNull
    @Override
    public CoordinatorLayout.Behavior getBehavior() {
        return new Behavior();
    }

    /**
     * Settings for a single file-based cover. The with methods set fields in place and return the
     * same request for chaining.
     */
    static class CoverRequest {
        /**
         * Set by withRoundedProgress; bindCover uses it to pick the progress layout.
         */
        private boolean isProgress = false; // flow binder flag
        private boolean showProgress = false;
        private File file;
        private int placeholder;
        private int cornerRadius;
        /**
         * Defaults passed to updateProgress: roundness 4, current 0, total 1, so the default
         * fraction is 0.
         */
        private float roundness = 4f;
        private int iconRes = 0;
        private Drawable progressBackground;
        private int progress;
        private int current = 0;
        private int total = 1;

        CoverRequest(File file, int placeholder) {
            this.file = file;
            this.placeholder = placeholder;
        }

        /**
         * Turns off the progress text. The icon still wins in bindFlowBinderCover even if
         * withProgressValues is called afterwards.
         */
        CoverRequest withIcon(int iconRes) {
            showProgress = false;
            this.iconRes = iconRes;
            return this;
        }

        CoverRequest withRoundedProgress(
                @Px int cornerRadius,
                float roundness) {
            isProgress = true;
            this.cornerRadius = cornerRadius;
            this.roundness = roundness;
            return this;
        }

        /**
         * Turns on the progress text; its counts feed both the label and the fraction.
         */
        CoverRequest withProgressValues(
                int progress,
                int current,
                int total,
                @Nullable Drawable progressBackground) {
            showProgress = true;
            this.progress = progress;
            this.current = current;
            this.total = total;
            this.progressBackground = progressBackground;
            return this;
        }
    }

    /**
     * Individual item in the cover.
     */
    public static class CoverItem {

        /**
         * The text content to be drawn
         */
        private String text;
        private File file;
        private int resId = 0;
        private Drawable drawable;
        private Uri uri;
        private Integer placeholderRes = null;
        /**
         * Applied behind the content by loadInto, or as the avatar background in bindSingleItem.
         */
        Drawable background;
        /**
         * Makes a resource load as an animated GIF.
         */
        private boolean asGif = false;

        private CoverItem() {
        }

        /**
         * True when any image source is set; bindSingleItem uses it to prefer an image over text.
         */
        private boolean hasImage() {
            return file != null || resId != 0 || drawable != null || uri != null;
        }


        /**
         * Treats null and empty text the same.
         */
        private boolean hasText() {
            return !TextUtils.isEmpty(text);
        }

        /**
         * Returns quietly when the Activity is null or destroyed, so a bind that outlives its
         * screen starts no Glide request.
         */
        void loadInto(Activity activity, ImageView imageView) {
            if (activity == null || activity.isDestroyed()) {
                return;
            }

            if (background != null) {
                imageView.setBackground(background);
            }
            if (file != null) {
                Glide.with(activity)
                        .load(file)
                .into(imageView);
            } else if (resId != 0) {
                if (asGif) {
                    Glide.with(activity)
                            .asGif()
                            .load(resId)
                    .into(imageView);
                } else {
                    Glide.with(activity)
                            .load(resId)
                    .into(imageView);
                }
            } else if (drawable != null) {
                Glide.with(activity)
                        .load(drawable)
                .into(imageView);
            } else if (uri != null) {
                // Only URI loads get a placeholder and error image; the default is used when none
                // was set.
                int placeholderRes = this.placeholderRes == null ?
                        ResourceIdsMain.cover_default_placeholder : this.placeholderRes;
                Glide.with(activity)
                        .load(uri)
                        .placeholder(placeholderRes)
                        .error(placeholderRes)
                .into(imageView);
            }
        }
    }

    /**
     * Fills one CoverItem in place; build returns that same instance each time, so setters called
     * after build change the built item.
     */
    public static class CoverItemBuilder {
        private final CoverItem item = new CoverItem();

        public CoverItem build() {
            return item;
        }

        public CoverItemBuilder setResId(@DrawableRes int resId) {
            item.resId = resId;
            return this;
        }

        /**
         * Stores the drawable as the item's background, not as an image source.
         */
        public CoverItemBuilder setDrawable(Drawable drawable) {
            item.background = drawable;
            return this;
        }

        public CoverItemBuilder setUri(Uri uri) {
            item.uri = uri;
            return this;
        }

        public CoverItemBuilder setFile(File file) {
            item.file = file;
            return this;
        }

        public CoverItemBuilder setText(String text) {
            item.text = text;
            return this;
        }

        /**
         * Used only for URI loads, as both placeholder and error image.
         */
        public CoverItemBuilder setPlaceholder(@DrawableRes int placeholder) {
            item.placeholderRes = placeholder;
            return this;
        }
    }

    public static class Behavior extends CoordinatorLayout.Behavior<MXCoverView> {
    }
}
