/*
 * Static helpers that classify a Page by its integer page type, render it to a bitmap, and load
 * its thumbnail. Most checks compare getPageType() against fixed codes; some also depend on a
 * ClientInternal feature flag or on profile settings. renderPage builds a base bitmap and hands it
 * to drawAnnotations, which paints each SVG attachment from the AttachmentProvider through
 * drawSvgAnnotation and then applies the page rotation. loadThumbnail tags the ImageView with a
 * key built from the page's object id, id and update time, so async callbacks for a view since
 * rebound to another page are ignored. The geo helpers read the "geo_location" tag as JSON and
 * return its "address" entry.
 */
package com.belrazo.mepsdk.util2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.annotation.svg.SvgElement2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Element2;
import com.belrazo.binder.model.entity.ObjectRef;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.helpers.ClipboardUtil;
import com.belrazo.mepsdk.alerts.DisplayConstants;
import com.belrazo.util.Log;

import app.ApplicationDelegate;
import app.PageModels;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import model.ModelCallback;
import app.resources.ClientInternal;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.files.AttachmentProvider;
import svgparser.SvgParser;
import app.contact.vcard.AsyncMessageTask;
import util.StringUtils2;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class PageHelper {

    private static final String TAG = "i";

    /**
     * Page types: 0 whiteboard, 10 image, 20 web, 30 video, 40 audio, 50 pdf,
     * 60 url, 70 note, 90 geo location.
     */
    public static boolean isAnnotatable(@NonNull Page page) {
        // Type 0 is annotatable even without a thumbnail. Any other type needs a thumbnail, must
        // not be in the excluded list, and must not be a GIF. For example, an image page (10) with
        // a thumbnail gives true, while a PDF page (50) without a thumbnail gives false.
        int pageType = page.getPageType();
        if (pageType == 0) {
            return true;
        }
        return page.hasThumbnail() && pageType != 60 && pageType != 20
                && pageType != 70 && pageType != 30
                && pageType != 40 && pageType != 90
                && pageType != 999 && pageType != 1 && pageType != 80 && !page.isGifImage();

    }

    public static boolean isInlineViewable(@Nullable Page page) {
        if (null == page) {
            return false;
        }
        int pageType = page.getPageType();
        // Any code not listed here, including unknown ones, falls through and counts as viewable
        // unless the web rule below applies.
        if (pageType == 70 || pageType == 40
                || pageType == 60 || pageType == 30
                || pageType == 80 || pageType == 90) {
            return false;
        }

        final String fileName = page.getOriginalResourceName();
        // Only web pages (20) are checked by file name. A web page named "mail.eml" or
        // "index.html" is not inline viewable, while a web page with a null name is.
        if (pageType == 20
                && fileName != null && (fileName.endsWith(".eml") || fileName.endsWith(".html"))) {
            return false;
        }

        return true;
    }

    public static boolean isUrl(@Nullable Page page) {
        if (page == null) {
            return false;
        }
        return page.getPageType() == 60;
    }

    public static boolean isPreviewable(@Nullable Page page) {
        if (page == null) {
            return false;
        }

        // This flag is checked before the type, so when it is off, every page gives false.
        // Whiteboard (0) is excluded here, unlike in isAnnotatable.
        boolean featureEnabled = ClientInternal.hasFeature(1);
        if (!featureEnabled) {
            return false;
        }

        int pageType = page.getPageType();

        boolean excluded = pageType == 70 || pageType == 0
                || pageType == 40 || pageType == 60
                || pageType == 20 || pageType == 30
                || pageType == 80 || pageType == 90;
        if (page.isGifImage() || excluded) {
            return false;
        }

        return true;
    }

    /**
     * Whether the page is a web page whose file has no original resource.
     * @param object
     * @return
     */
    public static boolean isStandaloneWeb(@Nullable ObjectRef object) {
        // A page without a file counts as having no original resource, so a web page (20) with a
        // null file gives true. For a Document2, only its first page decides, and a document
        // without pages gives false.
        if (object instanceof Page) {
            Page page = (Page) object;
            Document2 doc = page.getFile();
            boolean hasOriginalRes = doc != null && doc.hasOriginalResource();
            return page.getPageType() == 20 && !hasOriginalRes;
        } else if (object instanceof Document2) {
            Document2 doc = (Document2) object;
            boolean hasOriginalRes = doc.hasOriginalResource();
            Page page = doc.getFirstPage();
            if (page != null) {
                return page.getPageType() == 20 && !hasOriginalRes;
            }
        }
        return false;
    }

    /**
     * For a Document2, only the type of its first page is checked. A document with no first page,
     * or any other ObjectRef, gives false.
     */
    public static boolean isWhiteboard(@Nullable ObjectRef object) {
        if (object instanceof Page) {
            Page page = (Page) object;
            Document2 doc = page.getFile();
            return page.getPageType() == 0;
        } else if (object instanceof Document2) {
            Document2 doc = (Document2) object;
            Page page = doc.getFirstPage();
            if (page != null) {
                return page.getPageType() == 0;
            }
        }
        return false;
    }

    /**
     * 是否支持multi-page view
     * 
     * @return
     */
    public static boolean isMultiPage(@Nullable Page page) {
        // Needs both the flag checked by hasFeature(4) and an owning file with more than one page.
        // A single-page file, a page without a file, or a null page gives false.
        boolean mpFeatureEnabled = ClientInternal.hasFeature(4);
        return mpFeatureEnabled && page != null && page.getFile() != null
                && page.getFile().getPageCount() > 1;
    }

    /** A page's name, title or caption as lists show it: see getDisplayName. */
    public static String getPageName(@Nullable Page page) {
        return getDisplayName(page);
    }

    public static String getPageTitle(@Nullable Page page) {
        return getDisplayName(page);
    }

    public static String getPageCaption(@Nullable Page page) {
        return getDisplayName(page);
    }

    /**
     * Returns the file name, or the page type label when no name is set.
     * @param object
     * @return
     */
    public static String getDisplayName(@Nullable ObjectRef object) {
        // For a Page, the file's name is used whenever a file exists, and the page's own name only
        // when it has none. An empty name falls back to the localized type label. A Document2 with
        // an empty name and no first page gets "" from getTypeLabel(null). Any other ObjectRef
        // type gives null.
        String fileName = null;
        if (null == object) {
            return null;
        }

        if (object instanceof Page) {
            Page page = (Page) object;
            Document2 document = page.getFile();
            fileName = document != null ? document.getName() : page.getName();
            if (TextUtils.isEmpty(fileName)) {
                fileName = getTypeLabel(page);
            }
        } else if (object instanceof Document2) {
            Document2 document = (Document2) object;
            fileName = document.getName();
            if (TextUtils.isEmpty(fileName)) {
                Page page = document.getFirstPage();
                fileName = getTypeLabel(page);
            }
        }
        return fileName;
    }

    /**
     * 是否所有page都可支持
     *
     * @return
     */
    public static boolean areAllSupported(@Nullable List<Page> pages) {
        boolean result = true;
        // An empty or null list counts as not supported, not as vacuously true.
        if (pages == null || pages.size() == 0) {
            return false;
        }
        // The loop stops at the first unsupported page. For example, [image (10), audio (40)]
        // gives false, because audio is not in isSupportedType's list.
        for (Page p : pages) {
            // 有一个不支持则全体不支持
            if (!isSupportedType(p)) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Whether the page is of one of the supported types.
     * 
     * @param page
     * @return
     */
    public static boolean isSupportedType(@Nullable Page page) {
        if (page == null) {
            return false;
        }
        int type = page.getPageType();
        // Audio (40), URL (60), geo (90) and any other code are unsupported.
        return type == 10 || type == 30
                || type == 70 || type == 20 || type == 50
                || type == 0;
    }

    /**
     * A null entity, an ObjectRef that is neither Page nor Document2, or a document without a
     * first page gives false. Only pages of sub type 10 depend on the profile setting; all others
     * give true.
     */
    public static boolean isViewable(@Nullable ObjectRef entity) {
        boolean isViewable = true;
        Page page = null;
        if (entity instanceof Page) {
            page = (Page) entity;
        } else if (entity instanceof Document2) {
            Document2 doc = (Document2) entity;
            page = doc.getFirstPage();
        }
        if (null == page) {
            return false;
        }
        if (page.getSubType() == 10) {
            isViewable = MyProfileInteractorImpl.getInstance().getSettings().isFeatureEnabled();
        }
        return isViewable;
    }

    /**
     * Renders the page background together with its annotations into a bitmap.
     * 
     * @param attachmentProvider
     * @param page
     * @param showAnnotation
     * @return
     */
    public static Bitmap renderPage(@Nullable AttachmentProvider attachmentProvider,
            @Nullable Page page, boolean showAnnotation) {
        if (attachmentProvider == null || page == null) {
            return null;
        }

        Bitmap bitmap = null;
        // For type 0 the base is a blank white bitmap of the page size, with fractional sizes
        // truncated by the int cast. Catching Throwable turns a failing createBitmap (for example,
        // a zero size or out of memory) into a null result instead of a crash.
        if (page.getPageType() == 0) {
            try {
                bitmap = Bitmap.createBitmap((int) page.getWidth(), (int) page.getHeight(),
                        Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);
                bitmap = drawAnnotations(bitmap, attachmentProvider, page, showAnnotation);
            } catch (Throwable e) {
                Log.e(TAG, "Error when draw image.{}", e);
                bitmap = null;
            }
        } else {
            // Other types need a non-empty background path and must pass hasContent. For web,
            // video, audio and note pages, hasContent also requires a vector path.
            String imagePath = page.getBackgroundPath();
            if (TextUtils.isEmpty(imagePath)) {
                return null;
            }
            
            if (!hasContent(page)) {
                return null;
            }
            try {
                // drawAnnotations draws onto this bitmap through a Canvas, and Android allows that
                // only on mutable bitmaps.
                bitmap = BitmapUtils.decodeSampledFileMutable(imagePath, (int) page.getWidth(),
                        (int) page.getHeight(), true);
                bitmap = drawAnnotations(bitmap, attachmentProvider, page, showAnnotation);
            } catch (Throwable e) {
                Log.e(TAG, "Error when draw image.{}", e);
                bitmap = null;
            }
        }

        return bitmap;
    }

    /**
     * Returns null only for a null bitmap. With a null page or provider, the bitmap comes back
     * unchanged and unrotated. Annotations are drawn only for renderable types (0, 10, 50) when
     * showAnnotation is set, but rotation is applied either way. The result is either the same
     * bitmap drawn in place or a new rotated copy.
     */
    private static Bitmap drawAnnotations(@Nullable Bitmap bitmap,
                                        @Nullable AttachmentProvider attachmentProvider,
        @Nullable Page page, boolean showAnnotation) {
        if (null == bitmap) {
            return null;
        }
        if (page == null || attachmentProvider == null) {
            return bitmap;
        }

        Canvas canvas = new Canvas(bitmap);
        if (isRenderable(page) && showAnnotation) {
            List<Element2> attachments = attachmentProvider.getAttachments(page);
            if (attachments != null) {
                for (Element2 a : attachments) {
                    drawSvgAnnotation(canvas, a);
                }
            }
        }

        long rotate = page.getRotate();

        // The angle is reduced modulo 360. For example 450 becomes 90 and 360 becomes 0, so whole
        // turns keep the drawn bitmap. Negative angles keep their sign. Any other angle gives a
        // rotated copy of it, so a 90 degree turn swaps its width and height.
        rotate = rotate % 360;
        if (rotate != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(rotate);
            // The filter flag smooths pixels sampled during rotation. The rotated copy is returned
            // in place of the drawn bitmap.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    /**
     * Each call has its own try, so an SVG that fails to parse only skips that attachment, and
     * drawAnnotations goes on with the rest. Every root element gets a ModelCallback and the
     * attachment's id, processes its children, and is then drawn onto the canvas.
     */
    private static void drawSvgAnnotation(@NonNull Canvas canvas, @Nullable Element2 element2) {
        if (null == element2) {
            return;
        }
        try {
            for (SvgElement2 element : SvgParser.parse(element2.getSvgTag()).getRootElements()) {
                // Of these callbacks, only requestResourcePath does work: it asks the attachment
                // for the resource path and passes the result or error back unchanged. hasObject
                // answers true for any id, and the load, add and update callbacks do nothing.
                element.setModelCallback(new ModelCallback() {
                    @Override
                    public void requestResourcePath(@NonNull final String objId, @NonNull final String resId,
                        @NonNull final Callback<String> callback) {
                        element2.fetchResourcePath(resId, new Callback<String>() {
                            @Override
                            public void onSuccess(String resPath) {
                                callback.onSuccess(resPath);
                            }

                            @Override
                            public void onError3(int errorCode, String errorMessage) {
                                Log.e(TAG,
                                    "fetchResourcePath: onError() called with: errorCode = {}, "
                                        + "message = {}",
                                    errorCode, errorMessage);
                                callback.onError3(errorCode, errorMessage);
                            }
                        });
                    }

                    @Override
                    public boolean hasObject(@NonNull String objId) {
                        return true;
                    }

                    @Override
                    public void loadResource(@NonNull String resId, int viewType,
                        @NonNull final Callback<Void> callback) {

                    }

                    @Override
                    public void addImage(@NonNull String imageId, @NonNull String resId, int reqWidth,
                        @NonNull List<String> strokeIds, @NonNull List<String> zOrderPrevIds,
                        @NonNull Callback<Void> callback) {

                    }

                    @Override
                    public void updateImage(@NonNull String imageId, @NonNull String resId, int reqWidth,
                        @NonNull List<String> strokeIds, @NonNull List<String> zOrderPrevIds,
                        @NonNull Callback<Void> callback) {

                    }
                });

                element.setUniqueId(element2.getId());
                // drawSelf is called right after processChildren returns, not from its onSuccess.
                // Errors reported by processChildren are only logged.
                element.processChildren(new Callback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {

                    }

                    @Override
                    public void onError3(int errorCode, String errorMessage) {
                        Log.e(TAG, "loadResources errorCode={}, message={}", errorCode,
                            errorMessage);
                    }
                });
                element.drawSelf(canvas);
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a plain placeholder of the given size, or null when either size is zero.
     */
    public static Drawable createPlaceholder(int width, int height) {
        // The fill colour follows the same dark mode rule as createPagePlaceholder.
        if (width != 0 && height != 0) {
            ShapeDrawable placeholder = new ShapeDrawable(new RectShape());
            placeholder.setIntrinsicWidth(width);
            placeholder.setIntrinsicHeight(height);
            // isDarkMode is consulted only on API 29 and later. Older versions always get a white
            // fill.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkMode(ApplicationDelegate.getContext())) {
                placeholder.getPaint().setColor(Color.BLACK);
            } else {
                placeholder.getPaint().setColor(Color.WHITE);
            }
            return placeholder;
        }
        return null;
    }

    public static Drawable createPagePlaceholder(@Nullable Page page) {
        if (null == page) {
            return null;
        }
        ShapeDrawable placeholder = new ShapeDrawable(new RectShape());
        // Zero padding, so the shape fills the drawable's whole bounds.
        placeholder.setPadding(new Rect());
        int width = (int) page.getWidth();
        int height = (int) page.getHeight();
        // A missing or non-positive page size falls back to the full display size on that axis.
        if (width <= 0) {
            width = DisplayConstants.fullSize[0];
        }

        if (height <= 0) {
            height = DisplayConstants.fullSize[1];
        }

        // If the display size itself is not positive, no intrinsic size is set and only the colour
        // below applies.
        if (height > 0 && width > 0) {
            // If either side reaches its bound, the size is scaled to fit and the aspect ratio is
            // kept. Otherwise the page size is used as is. The long casts keep the cross products
            // from overflowing int.
            if (height >= DisplayConstants.fullSize[1]
                    || width >= DisplayConstants.fullSize[0]) {
                // 按照原始宽高比例缩放
                if ((long) height * DisplayConstants.fullSize[0] > (long) DisplayConstants.fullSize[1] * width) {
                    // 根据高度缩放，不能超过最大值DISPLAY_SIZE[1]
                    placeholder.setIntrinsicWidth(
                            width * DisplayConstants.fullSize[1] / height);
                    placeholder.setIntrinsicHeight(DisplayConstants.fullSize[1]);
                } else {
                    // 根据宽度缩放，不能超过DISPLAY_SIZE[0]
                    placeholder.setIntrinsicWidth(DisplayConstants.fullSize[0]);
                    placeholder.setIntrinsicHeight(
                            DisplayConstants.fullSize[0] * height / width);
                }
            } else {
                placeholder.setIntrinsicWidth(width);
                placeholder.setIntrinsicHeight(height);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkMode(ApplicationDelegate.getContext())) {
            placeholder.getPaint().setColor(Color.BLACK);
        } else {
            placeholder.getPaint().setColor(Color.WHITE);
        }

        return placeholder;
    } 

    /**
     * Whether the page has the content needed to render it.
     * 
     * @param page
     * @return
     */
    public static boolean hasContent(@Nullable Page page) {
        if (null == page) {
            return false;
        }

        int type = page.getPageType();
        // Each type is matched to the path its content comes from. Whiteboard and any other
        // unlisted type always count as having content.
        switch (type) {
            case 20: // web
            case 30: // video
            case 40: // audio
            case 70: // note
                String vectorPath = page.getVectorPath();
                return vectorPath != null && !vectorPath.isEmpty();
            case 10: // image
                return !StringUtils2.isBlank(page.getBackgroundPath());
            case 50: // pdf
                return !StringUtils2.isBlank(page.getBackgroundPath());
            default:
                return true;
        }
    }

    /**
     * Does nothing unless the page is a geo page whose tag JSON yields an address. Only then is
     * the text copied and the toast shown.
     */
    public static void copyLocation(@Nullable Page page) {
        if (page == null) {
            return;
        }

        String geoLocation = getGeoAddress(page);
        if (geoLocation == null) {
            return;
        }

        ClipboardUtil.copyText(ApplicationDelegate.getContext(), geoLocation);
        UiUtils.showLongToast(ApplicationDelegate.getContext(), StringRes.locationCopied);
    }

    public static String getLocationAddress(@NonNull AsyncMessageTask.ImageInfo result,
                                             @NonNull Context context) {
        String address = null;
        // Reads the location from the message info's data map rather than from a page.
        String geoLocation = result.data.get("geo_location");
        if (geoLocation != null) {
            Map<String, Object> map = JsonUtils.parseJsonToMap(geoLocation);
            if (map != null) {
                address = (String) map.get("address");
            }
        }

        // use location to display text
        if (TextUtils.isEmpty(address)) {
            address = "[" + context.getString(StringRes.location) + "]";
        }
        return address;
    }

    /**
     * True only for a geo page (90) whose "geo_location" tag parses to a non-empty address.
     */
    public static boolean hasLocationAddress(@Nullable final Page item) {
        String geoLocation = getGeoAddress(item);
        return !TextUtils.isEmpty(geoLocation);
    }

    public static boolean isRenderable(@Nullable Page page) {
        if (page == null) {
            return false;
        }

        // These are the types whose attachments drawAnnotations paints.
        int type = page.getPageType();
        return type == 0 || type == 10
                || type == 50;
    }

    public static boolean isEditable(@Nullable Page page) {
        if (page == null) {
            return false;
        }

        // Any code not listed, including unknown ones, counts as editable. Unlike
        // isInlineViewable, every web page (20) is excluded here regardless of file name.
        int type = page.getPageType();
        return !(type == 70 || type == 40 || type == 60 || type == 20
                || type == 30 || type == 80 || type == 90);
    }

    public static String getGeoAddress(@Nullable Page page) {
        // Each later check logs and gives null when the tag map, the tag or the parsed JSON is
        // missing. The result is also null when the JSON has no "address" key.
        if (page == null || page.getPageType() != 90) {
            return null;
        }
        Map<String, String> tags = page.getPageTags();
        if (tags == null) {
            Log.e(TAG, "page.getPageTags() null ");
            return null;
        }

        String geoLocation = tags.get("geo_location");
        if (TextUtils.isEmpty(geoLocation)) {
            Log.e(TAG, "getLocation() geoLocation null ");
            return null;
        }

        Map<String, Object> map = JsonUtils.parseJsonToMap(geoLocation);
        if (map == null) {
            Log.e(TAG, "getLocation() map null ");
            return null;
        }

        return ((String) map.get("address"));
    }

    public static boolean hasAnnotations(@Nullable AttachmentProvider attachmentProvider,
            @Nullable Page page) {
        // True only when the provider returns at least one attachment for the page.
        if (attachmentProvider != null && page != null) {
            List<Element2> attachments = attachmentProvider.getAttachments(page);
            if (attachments.size() > 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean anyHasAnnotations(@Nullable AttachmentProvider attachmentProvider,
            @Nullable List<Page> page) {
        if (attachmentProvider != null && page != null) {
            // Stops at the first page that has annotations. An empty list gives false.
            for (int i = 0; i < page.size(); i++) {
                if (hasAnnotations(attachmentProvider, page.get(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fixed uppercase English names, not localized. Audio is named here, and any unlisted code
     * gives "UNKNOWN".
     */
    public static String getTypeName(@Nullable Page page) {
        if (page == null) {
            return "UNKNOWN";
        }

        int type = page.getPageType();
        if (type == 20) {
            return "WEB";
        } else if (type == 70) {
            return "NOTE";
        } else if (type == 40) {
            return "AUDIO";
        } else if (type == 30) {
            return "VIDEO";
        } else if (type == 60) {
            return "URL";
        } else if (type == 50) {
            return "PDF";
        } else if (type == 90) {
            return "GEO";
        } else if (type == 0) {
            return "WHITEBOARD";
        } else if (type == 10) {
            return "IMAGE";
        }
        return "UNKNOWN";
    }

    public static String getTypeLabel(@Nullable Page page) {
        if (page == null) {
            return "";
        }

        // Localized labels for display. Audio (40) and any unlisted code get "", which
        // getDisplayName passes on as the name.
        int type = page.getPageType();
        String fileName = "";
        if (type == 10) {
            fileName = ApplicationDelegate.getStringById(StringRes.imageType);
        } else if (type == 90) {
            fileName = ApplicationDelegate.getStringById(StringRes.location);
        } else if (type == 0) {
            fileName = ApplicationDelegate.getStringById(StringRes.whiteboardType);
        } else if (type == 20) {
            fileName = ApplicationDelegate.getStringById(StringRes.webType);
        } else if (type == 30) {
            fileName = ApplicationDelegate.getStringById(StringRes.videoType);
        } else if (type == 60) {
            fileName = ApplicationDelegate.getStringById(StringRes.urlType);
        } else if (type == 50) {
            fileName = ApplicationDelegate.getStringById(StringRes.pdfType);
        } else if (type == 70) {
            fileName = ApplicationDelegate.getStringById(StringRes.noteType);
        }
        return fileName;
    }

    public static void showThumbnail(final Page page, final ImageView imageView) {
        // With a null page, the placeholder is null and loadThumbnail returns at once.
        final Drawable placeholder = createPagePlaceholder(page);
        loadThumbnail(page, imageView, placeholder);
    }

    public static void loadThumbnail(final Page page, final ImageView imageView,
                                     final Drawable placeholder) {
        if (page == null || imageView == null) {
            return;
        }

        // The key includes the update time, so editing a page changes it and forces a reload. For
        // example, "objA/page1/100" becomes "objA/page1/200" after an update.
        String id = String.format("%s/%s/%s", page.getObjectId(), page.getId(),
                                  page.getUpdatedTime());

        // Skip reloading when the view already shows this page version
        String tag = (String) imageView.getTag(ViewIds.pageTagKey);
        // Equal non-empty keys mean this view already shows this page version, or has a load for
        // it in flight.
        if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(id) && TextUtils.equals(tag, id)) {
            return;
        }

        // The tag is set before the async request so the callbacks can tell whether the view still
        // belongs to this page. The placeholder is shown until then.
        imageView.setTag(ViewIds.pageTagKey, id);
        imageView.setImageDrawable(placeholder);

        final String key = id;
        // The path arrives through onStringProperty, and a failure arrives through onIntProperty
        // as an error code and message.
        page.createOriginalImagePath(new ObjectRef.PropertyListener() {
            @Override
            public void onStringProperty(String name, String value) {
                // The view is still bound to this page
                if (imageView != null &&
                        TextUtils.equals(key, (String) imageView.getTag(ViewIds.pageTagKey))) {
                    RequestBuilder<Drawable> requestBuilder = Glide.with(ApplicationDelegate.getContext())
                            .asDrawable().load(value);
                    // DiskCacheStrategy.ALL caches both the source and the transformed image.
                    requestBuilder = requestBuilder.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL));

                    // The signature from PageModels.of(page) becomes part of Glide's cache key, so
                    // a cached image for the same path is reused only when this signature matches.
                    // The cross-fade runs from the placeholder.
                    requestBuilder.apply(RequestOptions.signatureOf(PageModels.of(page)).centerInside().placeholder(placeholder).centerInside())
                            .transition(DrawableTransitionOptions.withCrossFade()).into(imageView);
                }
            }

            @Override
            public void onIntProperty(String name, int value, String errorMessage) {
                // On failure the placeholder set above stays in the view until a later load.
                Log.e(TAG, "downloadOriginalImage errorCode={}, message={}", value, errorMessage);
                // Clearing the tag lets the next loadThumbnail call for the same page retry,
                // rather than being skipped by the equality check above. A view already rebound to
                // another page keeps its tag.
                if (imageView != null &&
                        TextUtils.equals(key, (String) imageView.getTag(ViewIds.pageTagKey))) {
                    imageView.setTag(ViewIds.pageTagKey, null);
                }
            }

            // Long property callbacks are ignored.
            @Override
            public void onLongProperty(String name, long value, long value2) {

            }
        });
    }

    /** Page type 50 is a PDF page. */
    public static boolean isPdf(@Nullable Page page) {
        return page != null && page.getPageType() == 50;
    }

    /** Page type 10 is an image page. */
    public static boolean isImage(@Nullable Page page) {
        return page != null && page.getPageType() == 10;
    }
}
