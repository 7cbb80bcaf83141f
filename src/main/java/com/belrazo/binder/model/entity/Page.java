/*
 * Reads a binder page's properties from the client store by key through EntityBase's typed
 * getters, so most getters reflect the store at the moment of the call. A few values live in
 * fields instead: page_type is cached on first read, the creator object is kept while its id is
 * unchanged, and four path fields mark a file retrieval in flight. The create*Path methods start
 * retrieveProperty with a fresh UUID as request id and report to the caller's listener through a
 * FileTransferCallbackAdapter, while the get*Path getters read the same store keys. Resource,
 * Document2 and SignatureFile references are rebuilt on each call from stored ids and this page's
 * objectId.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.binder.model.FileTransferCallbackAdapter;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import apimodel.ApiResponse;

/**
 * Class for Binder Page Entity
 */
public class Page extends EntityBase {

    /**
     * These four fields are request ids, not paths: each holds a random UUID from the first create
     * call and is reset to null only on an error response. After a success the id stays, so a
     * later create call for that key starts no new request.
     */
    private String thumbnailPath;
    private String backgroundPath;
    private String vectorPath;
    private String originalImagePath;

    private String card;

    /**
     * Cache for getCreator, replaced when the stored creator id differs from its id.
     */
    private BoardUser creator;

    /**
     * Boxed so that null means not yet read.
     */
    private Integer pageType = null;

    /**
     * thumbnail and thumbnail_path are separate store keys; this one is read as a long.
     */
    public long getThumbnail() {
        return super.getLong2("thumbnail");
    }

    /**
     * Reads page_type once and caches it, so later changes to that key are not seen by this
     * object.
     */
    public int getPageType() {
        if (pageType == null) {
          pageType = super.getInt("page_type");
        }
        return pageType;
    }

    public long getUpdatedTime() {
        return super.getLong2("updated_time");
    }

    public String getUrl() {
        return super.getString("url");
    }

    public String getVectorResourceName() {
        return super.getString("vector_resource_name");
    }

    public String getVectorPath() {
        return super.getString("vector_path");
    }

    public long getVector() {
        return super.getLong2("vector");
    }

    public String getVectorUrl() {
        return super.getString("vector_url");
    }

    public long getWidth() {
        return super.getLong2("width");
    }

    /**
     * False for a zero or negative elements_count.
     */
    public boolean hasElements() {
        return getElementsCount() > 0;
    }

    /**
     * Goes through getCard, so a non-empty card field counts as well as a stored card value.
     */
    public boolean hasCard() {
        return !TextUtils.isEmpty(getCard());
    }

    /**
     * has_original_image and original_image_exist are separate store keys, each read by its own
     * method.
     */
    public boolean hasOriginalImage() {
        return super.getBoolean("has_original_image");
    }

    public boolean hasThumbnail() {
        return super.getBoolean("has_thumbnail");
    }

    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    /**
     * The content type is compared exactly, so a different case such as image/GIF gives false.
     */
    public boolean isGifImage() {
        Resource ph = getOriginalResource();
        return ph != null && "image/gif".equals(ph.getContentType());
    }

    /**
     * Defaults to true. Only an explicit "0" turns it off; a missing tag or any other value leaves
     * it on.
     */
    public boolean isAutoSaveNote() {
        Map<String, String> tags = getPageTags();
        if (tags.containsKey("auto_save_note")) {
            return !"0".equals(tags.get("auto_save_note"));
        }
        return true;
    }

    /**
     * Only page types 30, 40 and 70 count as special.
     */
    public boolean isSpecialPageType() {
        int pageType = getPageType();
        return pageType == 30 || pageType == 40 || pageType == 70;
    }

    /**
     * Reads the cached page type, as isSpecialPageType does.
     */
    public boolean isPageType80() {
        return (80 == getPageType());
    }

    public boolean isServerPage() {
        return super.getBoolean("is_server_page");
    }

    /**
     * Both the "image/tif" and "image/tiff" content types count.
     */
    public boolean isTiffImage() {
        Resource ph = getOriginalResource();
        return ph != null && (("image/tif".equals(ph.getContentType())) || ("image/tiff".equals(ph.getContentType())));
    }

    /**
     * A non-empty backgroundPath marks a request in flight and blocks a second one. An error
     * clears it so a later call can try again. The other create*Path methods follow the same rule.
     */
    public void createBackgroundPath(PropertyListener l) {
        if (TextUtils.isEmpty(backgroundPath)) {
            // The UUID is both the request id handed to retrieveProperty and the in-flight marker
            // tested above.
            backgroundPath = UUID.randomUUID().toString();
            super.retrieveProperty("background_path", backgroundPath, new FileTransferCallbackAdapter("background_path", l) {

                @Override
                public void onError(ApiResponse error, String action) {
                    super.onError(error, action);
                    // Only a response whose isError is true clears the marker; any other response
                    // passed here leaves it set, so createBackgroundPath will not retry.
                    if (error.isError()) {
                        backgroundPath = null;
                    }
                }
            });
        }
    }

    /**
     * Same flow as createBackgroundPath, for original_image_path. While a request is pending, or
     * after it has succeeded, a call returns without telling l anything.
     */
    public void createOriginalImagePath(PropertyListener l) {
        if (TextUtils.isEmpty(originalImagePath)) {
            originalImagePath = UUID.randomUUID().toString();
            super.retrieveProperty("original_image_path", originalImagePath, new FileTransferCallbackAdapter("original_image_path", l) {

                @Override
                public void onError(ApiResponse error, String action) {
                    super.onError(error, action);
                    if (error.isError()) {
                        originalImagePath = null;
                    }
                }
            });
        }
    }

    public long getCreatedTime() {
        return super.getLong2("created_time");
    }

    /**
     * Like the other create methods, except that when the request id is already set it answers l
     * at once if the store holds a thumbnail path. While the first request is still pending that
     * path is empty, so such a call hears nothing.
     */
    public void createThumbnailPath(PropertyListener l) {
        if (TextUtils.isEmpty(thumbnailPath)) {
            thumbnailPath = UUID.randomUUID().toString();
            super.retrieveProperty("thumbnail_path", thumbnailPath, new FileTransferCallbackAdapter("thumbnail_path", l) {

                @Override
                public void onError(ApiResponse error, String action) {
                    super.onError(error, action);
                    if (error.isError()) {
                        thumbnailPath = null;
                    }
                }
            });
        } else if (l != null && !TextUtils.isEmpty(getThumbnailPath())) {
            // Retrieved before: a view bound again gets the path at once.
            l.onStringProperty(thumbnailPath, getThumbnailPath());
        }
    }

    /**
     * Same flow, for vector_path; getVectorPath reads the same key.
     */
    public void createVectorPath(PropertyListener l) {
        if (TextUtils.isEmpty(vectorPath)) {
            vectorPath = UUID.randomUUID().toString();
            super.retrieveProperty("vector_path", vectorPath, new FileTransferCallbackAdapter("vector_path", l) {

                @Override
                public void onError(ApiResponse error, String action) {
                    super.onError(error, action);
                    if (error.isError()) {
                        vectorPath = null;
                    }
                }
            });
        }
    }

    public boolean isOriginalImageExist() {
        return super.getBoolean("original_image_exist");
    }

    public String getBackgroundPath() {
        return super.getString("background_path");
    }

    public long getBackground() {
        return super.getLong2("background");
    }

    public String getBinderId() {
        return super.getString("binder_id");
    }

    /**
     * The long count is cast to int, so a value above Integer.MAX_VALUE wraps around;
     * getElementsCount and getPositionCommentsCount cast the same way.
     */
    public int getCommentsCount() {
        return (int) super.getLong2("comments_count");
    }

    /**
     * Returns an empty string, not null, when there is no original resource.
     */
    public String getMimeType() {
        Resource fi = getOriginalResource();
        return fi != null ? fi.getContentType() : "";
    }

    /**
     * Cached until the creator id changes, and null when the id is absent.
     */
    public BoardUser getCreator() {
        String creator_id = super.getString("creator");
        if (!TextUtils.isEmpty(creator_id)) {
            // Objects.equals counts a null id on the cached user as a mismatch, so a new BoardUser
            // is built then.
            if (creator == null || !Objects.equals(creator.getId(), creator_id)) {
                creator = new BoardUser(objectId, creator_id);
            }
        } else {
            creator = null;
        }

        return creator;
    }

    /**
     * Returns null when ddrs is missing or not valid JSON, or when any element lacks "value",
     * since getString throws in that case. A missing "id" becomes "". An empty array gives an
     * empty list.
     */
    public List<DdrEntry> getDdrs() {
        String json = super.getString("ddrs");
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        try {
            List<DdrEntry> entries = new ArrayList<>();
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                // For [{"id":"a","value":"x"},{"value":"y"}] this yields the entries (a, x) and
                // ("", y).
                entries.add(new DdrEntry(object.optString("id"), object.getString("value")));
            }
            return entries;
        } catch (JSONException e) {
            // Parse failures are logged with an empty message and fall through to return null.
            Log.w("Page", "", e);
        }

        return null;
    }

    public String getDescription() {
        return super.getString("description");
    }

    public int getEditorType() {
        return super.getInt("editor_type");
    }

    public int getElementsCount() {
        return (int) super.getLong2("elements_count");
    }

    /**
     * Builds a new object on each call. getSignatureFile reads the same "file" key.
     */
    public Document2 getFile() {
        String file = super.getString("file");
        if (!TextUtils.isEmpty(file)) {
            Document2 doc = new Document2();
            doc.setId(file);
            doc.setObjectId(objectId);

            return doc;
        }

        return null;
    }

    /**
     * A non-empty card field takes precedence over the stored "card" value.
     */
    public String getCard() {
        if (TextUtils.isEmpty(card)) {
            return super.getString("card");
        }
        return card;
    }

    public long getHeight() {
        return super.getLong2("height");
    }

    public String getName() {
        return super.getString("name");
    }

    public String getOriginalResourceName() {
        return super.getString("original_resource_name");
    }

    /**
     * Builds a new Resource on each call; isGifImage, isTiffImage and getMimeType each call this
     * again rather than sharing one.
     */
    public Resource getOriginalResource() {
        String original_resource = super.getString("original_resource");
        if (!TextUtils.isEmpty(original_resource)) {
            Resource resource = new Resource();
            resource.setId(original_resource);
            resource.setObjectId(objectId);

            return resource;
        }

        return null;
    }

    /**
     * Never returns null. Missing or malformed JSON gives an empty map, and entries read before a
     * parse failure are kept.
     */
    public Map<String, String> getPageTags() {
        // A new map on each call, so changes made by callers never reach the stored page_tags
        // string.
        Map<String, String> tags = new HashMap<>();
        String json = super.getString("page_tags");
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject object = new JSONObject(json);
                Iterator<String> it = object.keys();
                // An empty object {} yields an empty map, the same as a missing string.
                if (it != null) {
                    while (it.hasNext()) {
                        String key = it.next();
                        String value = object.getString(key);
                        tags.put(key, value);
                    }
                }
            } catch (JSONException e) {
                Log.w("Page", "", e);
            }
        }

        return tags;
    }

    @Override
    public String toString() {
        // Calls getPageType, which caches the page type if it has not been read yet.
        return super.toString() + " pageType=" + getPageType() +
                " size=(" + getWidth() + ":" + getHeight() + ")";
    }

    public String getPageTypeString() {
        return super.getString("page_type_string");
    }

    public int getPositionCommentsCount() {
        return (int) super.getLong2("position_comments_count");
    }

    public long getRotate() {
        return super.getLong2("rotate");
    }

    public long getSequence() {
        return super.getLong2("sequence");
    }

    /**
     * Wraps the same file id as getFile in a SignatureFile; callers choose the type they need.
     */
    public SignatureFile getSignatureFile() {
        String file = super.getString("file");
        if (!TextUtils.isEmpty(file)) {
            SignatureFile doc = new SignatureFile();
            doc.setId(file);
            doc.setObjectId(objectId);

            return doc;
        }

        return null;
    }

    public String getThumbnailPath() {
        return super.getString("thumbnail_path");
    }

    public int getLastFeedFlag() {
        return super.getInt("last_feed_flag");
    }

    public int getSubType() {
        return super.getInt("sub_type");
    }

    /**
     * Read from the store on each call, unlike page_type, which is cached.
     */
    public int getPageNumber() {
        return super.getInt("page_number");
    }
}
