package com.belrazo.mepsdk.util2;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.mepsdk.text.UrlCleaner;
import com.belrazo.util.Log;

import app.util2.StringUtils;
import org.jsoup.Jsoup;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class LinkPreviewUtil {

    public static class LinkPreview {
        /**
         * JSON keys
         */
        @SerializedName("url")
        private String url;

        @SerializedName("title")
        private String title;

        @SerializedName("subtitle")
        private String subtitle;

        @SerializedName("image")
        private String image;

        /**
         * Stored under the "timestamp" key and left at 0 when the JSON lacks it, which
         * getPreviewStatus treats as long past.
         */
        @SerializedName("timestamp")
        private long ts = 0;

        public String getImage() {
            return image;
        }

        public void setTimestamp(long timestamp) {
            this.ts = timestamp;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        public long getTimestamp() {
            return ts;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    public static LinkPreview getLinkPreview(Post post) {
        // post must be non-null; malformed JSON makes Gson throw JsonSyntaxException here, whereas
        // getPreviewStatus catches it.
        String previewJson = post.getUrlPreview();
        if(StringUtils.isNullOrEmpty(previewJson))
            return null;
        Gson gson = new Gson();
        return gson.fromJson(previewJson, LinkPreview.class);
    }

    public static String extractHost(String url) {
        // Starts as the input, so a string that java.net.URL cannot parse, such as "example.com/a"
        // with no scheme, comes back unchanged.
        String host = url;
        try {
            URL urlInst = new URL(url);
            host = urlInst.getHost();
        } catch (MalformedURLException e) {
        }
        return host;
    }

    public interface LinkPreviewCallback {
        void onFailed();

        void onLoaded(LinkPreview preview);
    }

    public static void fetchLinkPreview(String url, final LinkPreviewCallback callback) {
        // doInBackground runs off the main thread and onPostExecute on it, so onFailed is called
        // from the background thread while onLoaded arrives on the main thread.
        AsyncTask fetchTask = new AsyncTask(){
            @Override
            protected Object doInBackground(Object[] objects) {
                Document doc;
                String imgUrl = "";
                String description = "";
                String title = "";

                try {
                    if (url.toLowerCase().startsWith("http://")) { // force switching to https first
                        doc = Jsoup.connect("https://" + url.substring(7)).get();
                    } else {
                        doc = Jsoup.connect(url).get();
                    }
                } catch (IOException e) {
                    e.printStackTrace();

                    // Returning null afterwards keeps onPostExecute from also calling onLoaded.
                    if (callback != null)
                        callback.onFailed();

                    return null;
                }

                LinkPreview preview = new LinkPreview();

                // The stored URL gets the same https rewrite as the fetched one.
                if (url.toLowerCase().startsWith("http://")) { // force switching to https
                    preview.setUrl("https://" + url.substring(7));
                } else {
                    preview.setUrl(url);
                }

                // Title
                Elements titleElements = doc.select("meta[property=" + "og:title" + "]");
                if (titleElements.size() > 0) {
                    title = titleElements.get(0).attr("content");
                }

                // Title fallback order: og:title, then doc.title(), then the host.
                if (StringUtils.isNullOrEmpty(title)) {
                    title = doc.title();

                    if (StringUtils.isNullOrEmpty(title)) {
                        title = extractHost(url);
                    }
                }

                preview.setTitle(title);

                // Description
                Elements descriptionElements = doc.select("meta[property="+"og:description"+"]");
                if (descriptionElements.size() > 0) {
                    description = descriptionElements.get(0).attr("content");
                }

                if (StringUtils.isNullOrEmpty(description)) {
                    descriptionElements = doc.select("meta[name="+"description"+"]");
                    if (descriptionElements.size() > 0) {
                        description = descriptionElements.get(0).attr("content");
                    }
                    if (StringUtils.isNullOrEmpty(description)) {
                        if (url.toLowerCase().startsWith("http://")) { // force switching to https
                            description = "https://" + url.substring(7);
                        } else {
                            description = url;
                        }
                    }
                }

                preview.setSubtitle(description);

                // Image URL
                Elements imageElements = doc.select("meta[property="+"og:image"+"]");
                if (imageElements.size() > 0) {
                    imgUrl = imageElements.get(0).attr("content");
                }

                if (StringUtils.isNullOrEmpty(imgUrl)) {
                    Elements appleTouchElements = doc.select("link[rel=apple-touch-icon]");
                    if (appleTouchElements != null && appleTouchElements.size() > 0) {
                        imgUrl = appleTouchElements.get(0).attr("href");
                    }
                }

                if (!StringUtils.isNullOrEmpty(imgUrl)) {
                    try {
                        URI uri = new URI(imgUrl);
                        if (!uri.isAbsolute()) { // maybe a relative url here
                            if (StringUtils.isNullOrEmpty(uri.getHost())) {
                                // construct it
                                if (url.toLowerCase().startsWith("http://")) { // force switching to https
                                    imgUrl = new URL(new URL("https://" + url.substring(7)), imgUrl).toString();
                                } else {
                                    imgUrl = new URL(new URL(url), imgUrl).toString();
                                }
                            } else {
                                // scheme has been trimmed, we prepend it with https
                                if (!StringUtils.isNullOrEmpty(uri.getHost())) {
                                    imgUrl = "https:" + imgUrl;
                                } else {
                                    String scheme = uri.getScheme();
                                    if (StringUtils.isNullOrEmpty(scheme)) {
                                        imgUrl = "https://" + imgUrl;
                                    }
                                }
                            }
                        }
                    } catch (URISyntaxException | MalformedURLException e) {
                        // If parsing fails, the image URL is kept as found.
                        e.printStackTrace();
                    }
                }

                Log.i("URLPreviewUtil", "image=" + imgUrl);

                preview.setImage(imgUrl);

                // The timestamp lets getPreviewStatus tell a fresh empty preview from a stale one.
                preview.setTimestamp(System.currentTimeMillis());

                return preview;
            }

            @Override
            protected void onPostExecute(Object object) {
                super.onPostExecute(object);

                // A null result means the fetch failed and onFailed has already run.
                if (callback != null && object != null) {
                    callback.onLoaded((LinkPreview) object);
                }
            }
        };
        fetchTask.execute(url);
    }

    // 1 loading, 2 failed, 3 loaded, 4 no preview
    public static int getPreviewStatus(Post post) {
        String previewJson = post.getUrlPreview();
        if(StringUtils.isNullOrEmpty(previewJson)) {
            return 4;
        } else {
            try {
                Gson gson = new Gson();
                LinkPreview preview = gson.fromJson(previewJson, LinkPreview.class);
                // A preview with neither title nor subtitle counts as loading for 10000 ms after
                // its timestamp and as failed after that; a timestamp of 0 always yields 2.
                if (StringUtils.isNullOrEmpty(preview.getTitle()) && StringUtils.isNullOrEmpty(preview.getSubtitle())) {
                    if (System.currentTimeMillis() - preview.getTimestamp() < 10000)
                        return 1;
                    else
                        return 2;
                } else {
                    return 3;
                }
            } catch (Exception e) {
                return 4;
            }
        }
    }

    public static String URL_PATTERN = "\\b((?:https?:\\/\\/)([-a-z\\d]+(?:\\.[-a-z\\d]+)*(?:\\:\\d+)?(\\?[^\\/\\{\\}\\s\\[\\]]+)?(?:\\/[^\\/\\{\\}\\s\\[\\]]*)*\\/?))(?=(?:$|[\\s\\n\\)\\]]))(?!([^\\[](.*?)|\\s*)\\[\\/\\])";
    /**
     * Returns the URL found in a text when it contains exactly one,
     * otherwise an empty string.
     */
    public static String extractFirstUrl(String text) {
        String url = "";
        int count = 0;
        Pattern urlPattern = Pattern.compile(
                URL_PATTERN,
                Pattern.CASE_INSENSITIVE);

        Matcher matcher = urlPattern.matcher(text);
        // Every match is counted: the first sets url and any later one resets it to "", so text
        // with two or three URLs returns "".
        while (matcher.find()) {
            count++;
            if (count == 1) {
                url = matcher.group();
                // The cleaned form replaces the match only if it still matches the whole pattern;
                // otherwise the raw match is kept.
                String tmpUrl = UrlCleaner.clean(url);
                if (urlPattern.matcher(tmpUrl).matches()) {
                    url = tmpUrl;
                }
            } else {
                url = "";
            }
        }

        return url;
    }

    public static String toHttps(String url) {
        // Other schemes and strings without a scheme come back unchanged.
        if (url.toLowerCase().startsWith("http://")) { // force switching to https
            return "https://" + url.substring(7);
        }
        return url;
    }
}
