/*
 * Loads page thumbnails, avatars, logos and general images into views through Glide. Most methods
 * build RequestOptions (disk cache strategy, placeholder, error image, size override, scale or
 * rounding transform) and finish with a cross-fade from the shared factory, mostly on the
 * application context. The general image loaders pass their arguments through loadImageScaled and
 * loadImageScaleType down to loadImageOptions, each step filling in defaults. Page thumbnails,
 * chat avatars and the square logo first get a path asynchronously through a PropertyListener.
 * Several of these use a tag stored on the view to drop results that arrive after the view has
 * been rebound.
 */
package com.belrazo.mepsdk.util2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import app.ApplicationDelegate;
import app.PageModels;
import app.feed.CoreManager;
import app.pdf.form.DecoratedFeed;
import app.resources.DimenRes;
import app.res.ResourceIdsMain;
import app.resources.ViewIds;
import app.util.NameFormatter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.bumptech.glide.signature.ObjectKey;
import android.graphics.Bitmap;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.GroupObject;
import com.belrazo.binder.model.interactor.BrandingInteractorImpl;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.AvatarView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.mepsdk.alerts.DisplayConstants;
import com.belrazo.mepsdk.widget.CoverViews;
import com.belrazo.util.Log;

public class ImageLoader {
    private static final String TAG = "U";

    /**
     * Built once and shared by the thumbnail and image requests that pass it through
     * DrawableTransitionOptions.with.
     */
    private static final DrawableCrossFadeFactory requestOptions = new DrawableCrossFadeFactory.Builder()
            .setCrossFadeEnabled(true)
            .build();

    public static void loadImage(ImageView img, String url) {
        // Delegates with the memory cache enabled.
        ImageLoader.loadImageMemoryCache(img, url, false);
    }

    public static void loadImageMemoryCache(ImageView img, String url, boolean skipMemoryCache) {
        // The same resource serves as placeholder and error image, and previewSize is forced as
        // the decode size because isForceFetch is passed as true; skipMemoryCache reaches
        // loadImageOptions as isForceReload.
        int placeholderId = ResourceIdsMain.imagePlaceholder;
        loadImageScaled(url, placeholderId, placeholderId, DisplayConstants.previewSize[0], DisplayConstants.previewSize[1], img, skipMemoryCache, true);
    }

    public static void loadPageThumbnail(final Page page, final ImageView view) {
        // Negative sizes select the page-shaped placeholder from PageHelper.createPagePlaceholder.
        ImageLoader.loadPageThumbnailSized(page, view, -1, -1);
    }

    public static void loadPageThumbnailWithPlaceholder(final Page page, final ImageView view, int placeholder) {
        // With -1 for both sizes the positive-size check fails, so no override is applied and
        // Glide sizes the image from the view.
        ImageLoader.loadPageThumbnailSizedWithPlaceholder(page, view,-1, -1, placeholder);
    }

    public static void loadPageThumbnailSized(final Page page, final ImageView view, final int width, final int height) {
        if (page == null || view == null) {
            return;
        }
        // Key for the view tag: binder b1, page p7 and sequence 3 give "b1/p7/3", so a new
        // sequence changes the key and forces a reload.
        String objectId = String.format("%s/%s/%s", page.getBinderId(),
                page.getId(), page.getSequence());
        String tag = (String) view.getTag(ViewIds.imageTag);
        // A view still tagged with the same key keeps its current image, so rebinding a recycled
        // view to the same page does not restart the load.
        if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(objectId)
                && TextUtils.equals(tag, objectId)) {
            // Ignore it if in the same page
            return;
        }
        // Tagged before the asynchronous path lookup so the callbacks can tell whether the view
        // has since been bound to another page.
        view.setTag(ViewIds.imageTag, objectId);

        final Drawable placeholder;
        // Any negative dimension chooses the page-based placeholder; values of zero or more,
        // including 0, build a placeholder of that size.
        if (width < 0 || height < 0) {
            placeholder = PageHelper.createPagePlaceholder(page);
        } else {
            placeholder = PageHelper.createPlaceholder(width, height);
        }

        view.setImageDrawable(placeholder);

        // On API 29 and above in dark mode, force dark is turned off for this view so the system
        // does not recolor the thumbnail.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && AndroidUtils.isDarkMode(ApplicationDelegate.getContext())) {
            view.setForceDarkAllowed(false);
        }

        final String finalObjectId = objectId;
        final View finalView = view;
        page.createThumbnailPath(new EntityBase.PropertyListener() {
            @Override
            public void onStringProperty(String property, final String thumbnailUrl) {

                // With no thumbnail URL the placeholder is repainted white; the cast requires both
                // PageHelper methods to return a ShapeDrawable, otherwise it throws
                // ClassCastException.
                if (TextUtils.isEmpty(thumbnailUrl) && placeholder != null) {
                    ShapeDrawable shapeDrawable = (ShapeDrawable) placeholder;
                    Paint paint = shapeDrawable.getPaint();
                    paint.setColor(Color.WHITE);
                }

                if (finalView != null ) {
                    String tag = (String) finalView.getTag(ViewIds.imageTag);
                    // Loads only if the view still carries this page's key; if the view was
                    // rebound meanwhile, the result is dropped.
                    if (TextUtils.equals(finalObjectId, tag)) {
                        RequestBuilder<Drawable> thumbnailRequest;

                        thumbnailRequest = Glide.with(ApplicationDelegate.getContext())
                                .asDrawable()
                                .load(thumbnailUrl);

                        thumbnailRequest = thumbnailRequest.apply(
                                RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL));

                        // The page model is added to the cache key as the signature, so a cached
                        // thumbnail is reused only for an equal page model.
                        thumbnailRequest
                                .apply(RequestOptions.signatureOf(PageModels.of(page)).placeholder(placeholder).centerInside())
                                .transition(DrawableTransitionOptions.with(requestOptions))
                                .into(view);
                    }
                }

            }

            @Override
            public void onIntProperty(String property, int errorCode, String errorMessage) {
                // The view keeps showing the placeholder until a later load.
                Log.e(TAG, "loadPageThumbnail failed with errorCode = {}, errorMessage = {}", errorCode, errorMessage);
                // Clearing the tag, but only while it still holds this key, lets the next call for
                // the same page retry instead of returning early at the tag check.
                if (TextUtils.equals(finalObjectId, (String) finalView.getTag(ViewIds.imageTag))) {
                    finalView.setTag(ViewIds.imageTag, null);
                }
            }

            @Override
            public void onLongProperty(String property, long unused, long sequence) {

            }
        });
    }

    /**
     * Unlike loadPageThumbnailSized this keeps no view tag, so each call looks up the path and
     * starts a new center-cropped, rounded load.
     */
    public static void loadPageThumbnailSizedWithPlaceholder(final Page page, final ImageView view, final int width, final int height, final int placeholder) {
        if (page == null || view == null) {
            return;
        }

        // Set the placeholder first
        view.setImageResource(placeholder);

        // Corners are rounded after center-cropping, with the radius taken from the
        // pageThumbnailRadius dimension.
        RequestOptions options = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)
                .transform(new CenterCrop(), new RoundedCorners(ApplicationDelegate.getDimensionPixelSize(DimenRes.pageThumbnailRadius)));
        // Both sizes must be positive for an override; -1 or 0 leaves sizing to the view.
        if (width > 0 && height > 0) {
            options = options.override(width, height);
        }
        // Resource id 0 is not passed to Glide as a placeholder.
        if (placeholder > 0) {
            options = options.placeholder(placeholder);
        }
        final RequestOptions pageOptions = options;

        RequestOptions.signatureOf(PageModels.of(page)).centerInside();
        page.createThumbnailPath(new EntityBase.PropertyListener() {
            @Override
            public void onStringProperty(String property, final String thumbnailUrl) {
                if (view != null) {
                    Glide.with(ApplicationDelegate.getContext())
                            .asDrawable()
                            .load(thumbnailUrl)
                            .apply(pageOptions)
                            .transition(DrawableTransitionOptions.with(ImageLoader.requestOptions))
                            .into(view);
                }
            }

            @Override
            public void onIntProperty(String property, int errorCode, String errorMessage) {
                // Errors are only logged; the placeholder set at entry stays in the view.
                Log.e(TAG, "loadPageThumbnail failed with errorCode = {}, errorMessage = {}", errorCode, errorMessage);
            }

            @Override
            public void onLongProperty(String property, long unused, long sequence) {

            }
        });
    }

    public static void loadAvatarOrDefault(final AvatarView view, final int placeHolderDrawableId,
                                           String avatarUrl) {
        // The placeholder resource also serves as the error image.
        RequestOptions defaultOptions = RequestOptions.placeholderOf(placeHolderDrawableId)
                .error(placeHolderDrawableId);
        Glide.with(ApplicationDelegate.getContext())
                .load(TextUtils.isEmpty(avatarUrl) ? Integer.valueOf(placeHolderDrawableId) : avatarUrl)
                .signature(ImageLoader.getImageCacheKey())
                .apply(defaultOptions)
                .apply(RequestOptions.bitmapTransform(new RoundedCorners(UiUtils.dpToPx(ApplicationDelegate.getContext(), 4f))))
                .into(view);
    }

    public static void loadUserAvatar(final AvatarView view, final Drawable user, final int placeHolderDrawableId) {
        // Passing null selects the dontTransform branch.
        ImageLoader.loadUserAvatarTransformed(view, user, placeHolderDrawableId, null);
    }

    public static void loadUserAvatarTransformed(final AvatarView view, final Drawable user,
                                                 final int placeHolderDrawableId, Transformation<Bitmap> transformation) {
        if (transformation != null) {
            // Loads the resource placeHolderDrawableId as the image, shows the given drawable
            // while it loads, and applies the transformation to the result.
            Glide.with(ApplicationDelegate.getContext())
                    .load(placeHolderDrawableId)
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)
                            .transform(transformation).placeholder(user))
                    .transition(DrawableTransitionOptions.with(requestOptions))
                    .into(view);
        } else {
            // Without a transformation, dontTransform stops Glide from applying the ImageView
            // scale type as a default transform.
            Glide.with(ApplicationDelegate.getContext())
                    .load(placeHolderDrawableId)
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)
                            .placeholder(user).dontTransform())
                    .transition(DrawableTransitionOptions.with(requestOptions))
                    .into(view);
        }
    }

    public static void loadAvatarOrUser(final AvatarView view, final Drawable user, String avatarUrl) {

        RequestOptions options = RequestOptions.placeholderOf(user)
                .error(user);

        Glide.with(ApplicationDelegate.getContext())
                .load(TextUtils.isEmpty(avatarUrl) ? user : avatarUrl)
                .skipMemoryCache(true)
                .apply(options)
                .apply(RequestOptions.bitmapTransform(new RoundedCorners(UiUtils.dpToPx(ApplicationDelegate.getContext(), 4f))))
                .into(view);
    }

    public static void loadImageWithSize(String imageUrl, int placeHolderDrawableId,
                                         int errorDrawableId, int width, int height, ImageView target) {
        // isForceFetch is true here, so width and height always set the decode size, and the
        // memory cache stays in use.
        loadImageScaled(imageUrl, placeHolderDrawableId, errorDrawableId, width, height, target, false, true);
    }

    public static void loadImageScaled(String imageUrl, int placeHolderDrawableId, int errorDrawableId,
                                       int width, int height, ImageView target, boolean isForceReload, boolean isForceFetch) {
        // Fixes the scale type to CENTER_INSIDE.
        loadImageScaleType(imageUrl, placeHolderDrawableId, errorDrawableId, width, height, target, isForceReload, isForceFetch, ImageView.ScaleType.CENTER_INSIDE);
    }

    public static void loadImageScaleType(String imageUrl, int placeHolderDrawableId, int errorDrawableId,
                                          int width, int height, ImageView target, boolean isForceReload, boolean isForceFetch, ImageView.ScaleType scaleType) {

        // Passes no extra transformation.
        loadImageOptions(imageUrl, placeHolderDrawableId, errorDrawableId, width, height, target, isForceReload, isForceFetch, null, scaleType);
    }

    public static void loadImageOptions(String imageUrl, int placeHolderDrawableId, int errorDrawableId,
                                      int width, int height, ImageView target, boolean isForceReload, boolean isForceFetch, Transformation<Bitmap> transformation, ImageView.ScaleType scaleType) {

        if (target == null) {
            Log.e(TAG, "target is null");
            return;
        }

        // isForceReload skips only the memory cache; the disk cache stays on with
        // DiskCacheStrategy.ALL.
        RequestOptions options = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL).skipMemoryCache(isForceReload);
        // Ids of 0 or below count as absent and are left out of the options.
        if (placeHolderDrawableId > 0) {
            options = options.placeholder(placeHolderDrawableId);
        }
        if (errorDrawableId > 0) {
            options = options.error(errorDrawableId);
        }
        // Width and height are applied only with isForceFetch; otherwise Glide sizes the image
        // from the target view.
        if (isForceFetch) {
            options = options.override(width, height);
        }
        // CENTER_INSIDE maps to centerInside, CENTER_CROP to centerCrop and FIT_XY to fitCenter;
        // any other scale type adds no option.
        if (scaleType == ImageView.ScaleType.CENTER_INSIDE) {
            options = options.centerInside();
        } else if (scaleType == ImageView.ScaleType.CENTER_CROP) {
            options = options.centerCrop();
        } else if (scaleType == ImageView.ScaleType.FIT_XY) {
            options = options.fitCenter();
        }

        // A caller's transformation is added after the scale option; with neither set,
        // dontTransform keeps Glide from deriving a transform from the ImageView scale type.
        if (transformation != null) {
            options = options.transform(transformation);
        } else if (!options.isTransformationSet()) {
            options = options.dontTransform();
        }

        Glide.with(ApplicationDelegate.getContext())
                .load(imageUrl)
                .apply(options)
                .transition(DrawableTransitionOptions.with(requestOptions))
                .into(target);
    }

    public static void loadRoundedImage(final String imgUrl, final ImageView imageView, final int roundRadius) {
        // A view whose context is a destroyed Activity is skipped because Glide refuses to start a
        // load for a destroyed Activity; other contexts go straight through.
        Context context = imageView.getContext();
        if (context instanceof Activity) {
            if (((Activity) context).isDestroyed()) {
                return;
            }
        }
        RequestOptions options = new RequestOptions().transform(new CenterCrop(), new RoundedCorners(roundRadius));

        // Glide.with(imageView) ties the request to the lifecycle of the view's host, unlike the
        // application-context loads elsewhere in this class.
        Glide.with(imageView)
                .load(imgUrl)
                .apply(options)
                .into(imageView);
    }

    public static void loadAvatar2x(final DecoratedFeed decoratedFeed, final BoardUser user,
                                    final MXAvatarImageView view) {
        if (decoratedFeed == null || user == null)
            return;

        BinderFeed feed = decoratedFeed.getFeed();

        // The key combines binder id, feed id and the user's picture sequence, as the chat list
        // tags the avatar (a message has no page), so it differs per user on the same feed.
        String objectId = String.format("%s/%s/%s", feed.getObjectId(),
                feed.getId(), user.getPictureSequence());
        String tag = (String) view.getTag(ViewIds.avatarTagKey);
        // Only loads when the view is already tagged with this avatar
        if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(objectId)
                && TextUtils.equals(tag, objectId)) {
            // Fetches the thumbnail path asynchronously and applies it only if the view's avatar
            // tag still matches.
            AvatarHelper.loadAvatarThumbnail(user, new EntityBase.PropertyListener() {
                @Override
                public void onStringProperty(String property, final String avatarPath) {
                    // Checked again because the view may be bound to another feed or user before
                    // the path arrives; initials from ActorNames are the fallback.
                    if (view != null && TextUtils.equals(objectId, (String) view.getTag(ViewIds.avatarTagKey))) {
                        view.setAvatarPictureWithInitials(avatarPath, ActorNames.getInitialsFallback(user));
                    }
                }

                @Override
                public void onLongProperty(String property, long unused, long sequence) {

                }

                @Override
                public void onIntProperty(String property, int errorCode, String errorMessage) {
                    // Errors are only logged and the view keeps what it already shows.
                    Log.e(TAG, "downloadAvatar2x errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    public static void loadImageSmall(ImageView imgView, String url) {
        int placeHolderId = ResourceIdsMain.smallImagePlaceholder;
        loadImageScaled(url, placeHolderId, placeHolderId, DisplayConstants.previewSize[0], DisplayConstants.previewSize[1], imgView, false, true);
    }

    public static void loadAvatarUrl(AvatarView view, int placeholderId, String imagePath) {
        // Circle-cropped, with a placeholder but no error drawable.
        Glide.with(ApplicationDelegate.getContext())
                .load(imagePath)
                .apply(RequestOptions.circleCropTransform().placeholder(placeholderId))
                .into(view);

    }

    public static void loadSquareLogo(final DecoratedFeed decoratedFeed, BoardUser user,
                                      final MXAvatarImageView imgView) {
        if (decoratedFeed == null || user == null)
            return;
        // Must not be null, because getGroupId is called on it unconditionally below.
        GroupObject syncManager = CoreManager.getInstance().getUserManager().getSyncManager();

        String objectId = "";
        if (imgView != null) {
            // The white-initials drawable is set straight away, whatever the tag holds, so the
            // view shows it before or instead of the logo.
            imgView.setInitialsTextColor(Color.WHITE);
            String initial = NameFormatter.getLastNameInitial(syncManager);
            imgView.setAvatarDrawable(CoverViews.drawableOf(imgView), initial);

            // The view's imageTag is expected to hold the group id; with no view, objectId stays
            // empty and no logo is fetched.
            objectId = (String) imgView.getTag(ViewIds.imageTag);
        }

        String groupId = syncManager.getGroupId();
        // Only loads when the view is already tagged with this group
        if (!TextUtils.isEmpty(objectId) && !TextUtils.isEmpty(groupId)
                && TextUtils.equals(objectId, groupId)) {
            final String finalGroupId = groupId;

            // The logo path arrives asynchronously and is applied without initials, and only if
            // the tag still equals the group id.
            new BrandingInteractorImpl().setMainColorSquareLogo(new EntityBase.PropertyListener() {
                @Override
                public void onStringProperty(String property, String logoPath) {
                    if (imgView != null && TextUtils.equals(finalGroupId, (String) imgView.getTag(ViewIds.imageTag))) {
                        imgView.setAvatarPictureWithInitials(logoPath, null);
                    }
                }

                @Override
                public void onLongProperty(String property, long unused, long sequence) {

                }

                @Override
                public void onIntProperty(String property, int errorCode, String errorMessage) {
                    Log.e(TAG, "downloadColoredSquareMainLogo errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    /**
     * Each call returns a new ObjectKey, but ObjectKey compares the wrapped string, so all
     * returned keys are equal and hit the same cache entries.
     */
    public static Key getImageCacheKey() {
        return new ObjectKey("image_v2");
    }
}
