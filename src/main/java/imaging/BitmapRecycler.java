package imaging;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * Glide options for images decoded from bytes held in memory: they are neither cached on disk nor
 * kept in the memory cache, so the bitmap is released with its view.
 */
public final class BitmapRecycler {

    private BitmapRecycler() {
    }

    public static RequestOptions requestOptions() {
        return RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE).skipMemoryCache(true);
    }
}
