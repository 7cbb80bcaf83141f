/*
 * Shows an organisation's logo at the left. If the group has a rectangle logo, that image is shown
 * alone. Otherwise the view shows the brand name beside an initials badge, and a square logo
 * replaces the badge once it loads. setLogo is the entry point: it stores the sizing flags,
 * prepares the rectangle view, then asks the user manager for the group and falls back to the
 * current group on error. Both outcomes go to updateLogos, which picks the branch and starts the
 * Glide loads. squareLogoGeneration ties each square-logo load to the updateLogos call that
 * started it.
 */
package com.belrazo.mepsdk.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.belrazo.binder.model.entity.GroupObject;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.ShapeImageView;
import com.belrazo.util.Log;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;

import com.bumptech.glide.request.transition.Transition;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;

import com.bumptech.glide.load.DataSource;

import app.feed.CoreManager;
import app.resources.ColorRes;
import app.resources.LayoutRes;
import app.resources.ClientInternal;
import app.resources.ViewIds;
import app.util.NameFormatter;

public class MXCompoundedLeftLogoView extends ConstraintLayout {
    private static final String TAG = "MXCompoundedLeftLogoView";

    private ImageView rectangleLogoView;
    private ShapeImageView squareLogoView;
    private TextView initialsView;
    private TextView nameView;

    /**
     * When true, setLogo has already bounded the rectangle view, and loaded bitmaps are shown as
     * they are; when false, each bitmap sets the view's size.
     */
    private boolean sizeFixed = false;
    private boolean showInitials = true;
    /**
     * Bumped by every updateLogos call; a square-logo result is applied only if this still equals
     * the value captured when its load started.
     */
    private int squareLogoGeneration = 0;
    /**
     * These dp amounts are doubled and added to the maximum rectangle width and height computed
     * when an image arrives.
     */
    private int widthOffset = 0;
    private int heightOffset = 0;

    public MXCompoundedLeftLogoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    private String getInitials(GroupObject bo) {
        return NameFormatter.getFirstNameInitial(bo);
    }

    /**
     * Returns null when either part is empty; otherwise joins domain and path with a slash under
     * the https scheme.
     */
    private String buildLogoUrl(String brandDomain, String logoAbsPath) {
        if (TextUtils.isEmpty(brandDomain) || TextUtils.isEmpty(logoAbsPath)) {
            return null;
        }
        return String.format("https://%s/%s", brandDomain, logoAbsPath);
    }

    private void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(LayoutRes.mx_compounded_left_logo_view, this);

        rectangleLogoView = findViewById(ViewIds.rectangle_logo);
        squareLogoView = findViewById(ViewIds.square_logo);
        initialsView = findViewById(ViewIds.logo_initials);
        nameView = findViewById(ViewIds.logo_name);
        // On API 29 and later, keeps the system's forced dark mode from recolouring the rectangle
        // logo; earlier versions lack this method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            rectangleLogoView.setForceDarkAllowed(false);
        }
    }

    private void loadRectangleLogo(String logoPath) {
        // Skips the load when the view's context is an activity that is finishing or destroyed, so
        // no Glide request starts for it.
        if (!isContextAlive(getContext())) {
            Log.w(TAG, "Context[{}] is already destroyed", getContext());
            return;
        }
        Glide.with(this)
                .asBitmap()
                .load(logoPath)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        // Without a fixed size, the view is sized from the decoded bitmap's pixel
                        // dimensions.
                        if (sizeFixed) {
                            rectangleLogoView.setImageBitmap(resource);
                        } else {
                            // adjust view size based on image size
                            final int imgWidth = resource.getWidth();
                            final int imgHeight = resource.getHeight();

                            // With zero offsets the default bounds are 229 dp wide by 28 dp tall.
                            int maxViewWidth = UiUtils.dpToPx(getContext(), 229 + widthOffset * 2);
                            int maxViewHeight = UiUtils.dpToPx(getContext(), 28 + heightOffset * 2);
                            // A bitmap of exactly 453 by 174 pixels gets bounds of 151 by 58 dp
                            // instead; every other size keeps the defaults.
                            if (imgWidth == 453 && imgHeight == 174) {
                                maxViewWidth = UiUtils.dpToPx(getContext(), 151 + widthOffset * 2);
                                maxViewHeight = UiUtils.dpToPx(getContext(), 58 + heightOffset * 2);
                            }

                            // The height is set exactly, while the width is only capped through
                            // setMaxWidth; the cast expects ConstraintLayout params from the
                            // inflated layout.
                            final ViewGroup.MarginLayoutParams lp = (ConstraintLayout.LayoutParams)rectangleLogoView.getLayoutParams();
                            lp.height = maxViewHeight;
                            rectangleLogoView.setLayoutParams(lp);
                            rectangleLogoView.setMaxWidth(maxViewWidth);
                            rectangleLogoView.setImageBitmap(resource);
                        }
                    }
                });
    }
    private void updateLogos(String baseUrl, GroupObject groupObject) {
        final String rectangleLogoPresent = groupObject.getMainColorRectangleLogoLeft();
        final String squareLogoPresent = groupObject.getMainColorSquareLogo();
        // The counter is bumped before branching, so rectangle-logo calls also make any pending
        // square-logo result stale.
        final int generation = ++squareLogoGeneration;
        Log.d(TAG, "rectangleLogo={}, squareLogo={}", rectangleLogoPresent, squareLogoPresent);
        if (!TextUtils.isEmpty(rectangleLogoPresent)) {
            rectangleLogoView.setVisibility(VISIBLE);
            squareLogoView.setVisibility(GONE);
            initialsView.setVisibility(GONE);
            nameView.setVisibility(GONE);

            String logoPath = buildLogoUrl(baseUrl, rectangleLogoPresent);
            loadRectangleLogo(logoPath);
        } else {
            rectangleLogoView.setVisibility(GONE);
            squareLogoView.setVisibility(GONE);
            initialsView.setVisibility(VISIBLE);
            nameView.setVisibility(VISIBLE);
            nameView.setText(groupObject.getOrgConfigBrandNameOrName());
            initialsView.setText(getInitials(groupObject));
            initialsView.setBackground(getInitialBackgroundDrawable());

            if (!TextUtils.isEmpty(squareLogoPresent)) {
                String logoPath = buildLogoUrl(baseUrl, squareLogoPresent);
                RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);
                // This check runs after the views have been switched, so when the load is skipped
                // the name and initials stay on screen.
                if (!isContextAlive(getContext())) {
                    Log.w(TAG, "Context[{}] is already destroyed", getContext());
                    return;
                }
                // DiskCacheStrategy.ALL caches both the source data and the decoded resource on
                // disk. This request is tied to the context's lifecycle, while the rectangle load
                // is tied to this view.
                Glide.with(getContext()).load(logoPath).apply(options).into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        // Drops late results. For example, if calls 1 and 2 both start loads and
                        // call 1's image arrives last, 1 is not equal to 2, so it is ignored.
                        if (generation != squareLogoGeneration) {
                            return;
                        }
                        squareLogoView.setImageDrawable(resource);

                        initialsView.setVisibility(GONE);
                        squareLogoView.setVisibility(VISIBLE);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });
            }
        }
    }

    /**
     * Returns false for null, and for an activity that is destroyed or finishing; any other
     * context type returns true.
     */
    private boolean isContextAlive(Context context) {
        if (context == null) {
            return false;
        }

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isDestroyed() && !activity.isFinishing();
        }

        return true;
    }

    private Drawable getInitialBackgroundDrawable() {
        // A new rounded rectangle with a 6 dp corner radius is built on every call, so no two
        // badges share a drawable.
        GradientDrawable shapeDrawable = new GradientDrawable();
        shapeDrawable.setShape(GradientDrawable.RECTANGLE);
        shapeDrawable.setColor(getContext().getResources().getColor(ColorRes.logo_initial_background));
        shapeDrawable.setCornerRadius(UiUtils.dpToPx(getContext(), 6));
        return shapeDrawable;
    }

    /**
     * Loads the organization logos for the given domain, falling back to the current one when empty.
     * When sizeFixed is set, the rectangle logo is bounded to a maximum size.
     */
    public void setLogo(boolean sizeFixed, boolean showInitials, String accountId) {
        // Stored before the asynchronous lookup, because the rectangle load reads sizeFixed when
        // its bitmap arrives.
        this.sizeFixed = sizeFixed;
        this.showInitials = showInitials;
        // The account id doubles as the domain for logo URLs; when it is null or empty, the
        // current account id is used.
        final String baseUrl = !TextUtils.isEmpty(accountId) ?
                accountId : ClientInternal.getCurrentAccountId();
        // With a fixed size, the logo fits within 263 by 64 dp and adjustViewBounds keeps its
        // aspect ratio.
        if (sizeFixed)  {
            rectangleLogoView.setMaxWidth(UiUtils.dpToPx(getContext(), 263));
            rectangleLogoView.setMaxHeight(UiUtils.dpToPx(getContext(), 64));
            rectangleLogoView.setAdjustViewBounds(true);
        }
        final ConstraintLayout.LayoutParams lp = (LayoutParams) rectangleLogoView.getLayoutParams();
        // A bias of 0 pins the rectangle logo to the start of its horizontal constraints.
        lp.horizontalBias = 0;
        rectangleLogoView.setLayoutParams(lp);
        rectangleLogoView.setColorFilter(null);
        // Both callbacks pass the same baseUrl to updateLogos; on error, the current group stands
        // in for the requested one.
        CoreManager.getInstance().getUserManager().retrieveGroupByDomain(baseUrl, new Callback<GroupObject>() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                GroupObject orgGroup = CoreManager.getInstance().getUserManager().getCurrentGroup();
                updateLogos(baseUrl, orgGroup);
            }

            @Override
            public void onSuccess(GroupObject groupObject) {
                updateLogos(baseUrl, groupObject);
            }
        });
    }
}
