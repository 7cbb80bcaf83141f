package app;

import com.belrazo.binder.model.entity.Page;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.signature.ObjectKey;

/**
 * Glide cache keys for page images: one per page version (binder, page and last update), so an
 * edited page is fetched again rather than served from the cache.
 */
public class PageModels {
    public static Key of(Page page) {
        return new ObjectKey(page.getObjectId() + "/" + page.getId() + "/" + page.getUpdatedTime());
    }
}
