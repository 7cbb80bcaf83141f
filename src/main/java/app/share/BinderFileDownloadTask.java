/*
 * Produces a shareable file for one Page and hands it to another app, downloading the page's
 * content first when its local path is still empty. onPreExecute adds the page to pendingItems,
 * shows a progress dialog and starts the fetch; the listener callbacks publish progress and remove
 * the page when it completes or fails. doInBackground reads the preview flag and tries
 * getLocalFile; if that gives nothing, it polls every 500 ms until pendingItems is empty and tries
 * again. onPostExecute dismisses the dialog, notifies the callback, then opens the result as a map
 * location, a send chooser, a URL or a toast, depending on page type.
 */
package app.share;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import app.ApplicationDelegate;
import app.files.AttachmentProvider;
import app.resources.StringRes;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.util2.FileUris;
import com.belrazo.mepsdk.util2.JsonUtils;
import com.belrazo.mepsdk.util2.PageHelper;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import util.FileNames;

public class BinderFileDownloadTask extends AsyncTask<Boolean, Integer, File> {
    private static final String TAG = BinderFileDownloadTask.class.getSimpleName();
    private final Context context;
    private ProgressDialog progressDialog;
    private final Page item;
    private AttachmentProvider pageSource;
    /**
     * Pages whose fetch is still running. Vector's synchronized methods let the UI thread add, the
     * listener remove and the background thread poll the same list. doInBackground's wait ends
     * only once this is empty, so every started fetch must reach onDownloadComplete or
     * onDownloadFailed.
     */
    private final Vector<Page> pendingItems = new Vector<>();
    /**
     * Set from the first execute() argument inside doInBackground, then passed to
     * PageHelper.renderPage and reported back through callback.onFinished; stays false when
     * execute() gets no argument.
     */
    private boolean preview;
    private FileOpenCallback callback;

    public BinderFileDownloadTask(Context context, AttachmentProvider pageSource, Page item, FileOpenCallback callback) {
        this.context = context;
        this.pageSource = pageSource;
        this.item = item;
        this.callback = callback;
    }

    /**
     * Creates an empty file in the cache dir named from the base of the page's display name, or
     * from its id when that is empty. The "tmp_" prefix keeps the prefix at least three characters
     * long, as File.createTempFile requires, and random digits go before the suffix: name "notes"
     * with ".png" gives tmp_notes<digits>.png. Returns null on IOException.
     */
    private File createTempFile(Context context, Page item, String extension) {
        try {
            String name = FileNames.getBaseName(PageHelper.getDisplayName(item));
            // if empty, use file id as name
            if (TextUtils.isEmpty(name)) {
                name = item.getId();
            }
            String ext = extension;
            // An empty extension argument falls back to one derived from the page type or the
            // page's names.
            if (TextUtils.isEmpty(ext)) {
                // get extension
                ext = getFileExtension(item);
            }
            return File.createTempFile("tmp_" + name, ext, context.getCacheDir());
        } catch (IOException e) {
            Log.e(TAG, "Error when create temp file.", e);
        }

        return null;
    }

    /**
     * Maps the page type to the MIME type put on the share intent; any type not listed, including
     * 90, gives null. Type 50 maps to image/png because getLocalFile renders it to a PNG.
     */
    private String getMimeType(Page item) {
        if (item == null) {
            return null;
        }

        String mimeType = null;
        switch (item.getPageType()) {
            case 0:
            case 10:
            case 80:
                mimeType = "image/*";
                break;
            case 50:
                mimeType = "image/png";
                break;
            case 20:
                mimeType = "text/html";
                break;
            case 40:
                mimeType = "audio/*";
                break;
            case 30:
            case 70:
                mimeType = "video/*";
                break;
            case 60:
                mimeType = "text/plain";
                break;
        }
        return mimeType;
    }

    /**
     * Builds a determinate horizontal dialog whose value onProgressUpdate later sets within
     * 0..max. It is created on the UI thread through onPreExecute and dismissed in onPostExecute.
     */
    private void showProgressDialog(int max) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(ApplicationDelegate.getResourceString(StringRes.download_progress_title));
        progressDialog.setMax(max);
        progressDialog.setProgress(0);
        progressDialog.setIndeterminate(false);
        progressDialog.show();
    }

    /**
     * Turns a byte pair into a percentage: current 512 of total 2048 gives (int)(0.25 * 100) = 25.
     * A zero total is skipped because the ratio has no meaning. When current equals total, or
     * either value is -1, the page is also removed from pendingItems, which releases
     * doInBackground's wait.
     */
    private void onDownloadProgress(final Page resource, long current, long total) {
        if (total == 0) {
            return;
        }
        if (current == total) {
            onDownloadComplete(resource);
        }
        // failed
        if (current == -1 || total == -1) {
            onDownloadFailed(resource);
        }
        int progress = (int) (current * 1.0 / total * 100);
        super.publishProgress(progress);
    }

    /**
     * Type 90 ignores the file and opens a geo: URI built from the page's "geo_location" tag. For
     * other types an existing file is offered through an ACTION_SEND chooser. Without a file, type
     * 60 opens its URL and every other type shows the "file unavailable" toast.
     */
    private void openFile(File file, String mimeType) {
        if (context == null) {
            return;
        }
        if (this.item != null && this.item.getPageType() == 90) {

            String location_str = this.item.getPageTags().get("geo_location");
            if (TextUtils.isEmpty(location_str)) {
                Log.e(TAG, "getLocation() geoLocation null ");
                return;
            }
            // The tag holds JSON whose "location" entry must come back as a JSONObject with lat
            // and lng. A missing tag, a null map or a missing coordinate logs the problem and
            // returns without opening anything.
            Map<String, Object> map = JsonUtils.parseJsonToMap(location_str);
            if (map == null) {
                Log.e(TAG, "getLocation() map null ");
                return;
            }
            String title = (String) map.get("title");
            if (TextUtils.isEmpty(title)) {
                title = "";
            }
            Object loc_obj = map.get("location");
            if (loc_obj instanceof JSONObject) {
                double lat = 0.;
                double lng = 0.;
                try {
                    lat = ((JSONObject) loc_obj).getDouble("lat");
                    lng = ((JSONObject) loc_obj).getDouble("lng");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                // Latitude 48.5, longitude 2.25 and title "Office" give geo:48.5,2.25?q=Office.
                // The title is URI-encoded so spaces and symbols survive, and an empty title
                // leaves q empty.
                Uri gmmIntentUri = Uri.parse("geo:" + lat + "," + lng + "?q=" + Uri.encode(title));
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                context.startActivity(mapIntent);
            } else {
                Log.e(TAG, "getLocation() ! location instanceof JSONObject ");
            }
        } else if (file != null && file.exists()) {

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            // The file goes out as the URI from FileUris.getProviderUri, typed with the given MIME
            // type, which is null for unlisted types.
            intent.putExtra(Intent.EXTRA_STREAM, FileUris.getProviderUri(context, file));
            intent.setType(mimeType);
            context.startActivity(Intent.createChooser(intent, ApplicationDelegate.getResourceString(StringRes.share_chooser_title)));

        } else {
            if (this.item != null && this.item.getPageType() == 60) {
                String url = this.item.getUrl();
                Uri uri = Uri.parse(url);
                if (TextUtils.isEmpty(uri.getScheme())) {
                    uri = Uri.parse("http://" + url);
                }
                UiUtils.openUri(context, uri);
            } else {
                UiUtils.showLongToastText(ApplicationDelegate.getContext(), ApplicationDelegate.getResourceString(StringRes.file_unavailable_message));
            }
        }
    }

    /**
     * Returns a dotted extension. Types 50 and 20 get a fixed one; other types take it from the
     * original resource name, then from the page name, and return "" when both are empty.
     */
    private String getFileExtension(Page item) {
        String extension = "";
        switch (item.getPageType()) {
            case 50:
                extension = ".pdf";
                break;
            case 20:
                extension = ".html";
                break;
            default:
                String name = item.getOriginalResourceName();
                if (!TextUtils.isEmpty(name)) {
                    extension = "." + FileNames.getExtension(name);
                } else {
                    name = item.getName();
                    if (!TextUtils.isEmpty(name)) {
                        extension = "." + FileNames.getExtension(name);
                    }
                }
                break;
        }
        return extension;
    }

    /**
     * Starts the fetch that fills the path needsDownload found empty: types 0 and 10 fetch the
     * background path, and types 20, 30, 50 and 70 fetch the vector path. Other types start
     * nothing, and needsDownload returns false for them, so onPreExecute never sends them here.
     */
    private void startDownload() {
        if (this.item == null) {
            return;
        }
        switch (this.item.getPageType()) {
            case 0:
            case 10:
                this.item.createBackgroundPath(new EntityBase.PropertyListener() {
                    @Override
                    public void onStringProperty(String s, String s1) {

                    }

                    @Override
                    public void onLongProperty(String s, long l, long l1) {
                        // Long properties are read as current and total bytes. The isPending check
                        // drops callbacks that arrive after the page has already completed or
                        // failed.
                        if (isPending(item)) {
                            onDownloadProgress(item, l, l1);
                        }
                    }

                    @Override
                    public void onIntProperty(String s, int i, String s1) {

                        // Int properties are read as an error code and message; each one ends the
                        // wait as a failure.
                        Log.e(TAG, "downloadBackgroundPath errorCode={}, errorMessage={}", i, s1);
                        if (isPending(item)) {
                            onDownloadFailed(item);
                        }
                    }
                });
                break;
            case 20:
            case 30:
            case 50:
            case 70:
                this.item.createVectorPath(new EntityBase.PropertyListener() {
                    @Override
                    public void onStringProperty(String s, String s1) {

                    }

                    @Override
                    public void onLongProperty(String s, long l, long l1) {
                        if (isPending(item)) {
                            onDownloadProgress(item, l, l1);
                        }
                    }

                    @Override
                    public void onIntProperty(String s, int i, String s1) {

                        Log.e(TAG, "downloadVectorPath errorCode={}, errorMessage={}", i, s1);
                        if (isPending(item)) {
                            onDownloadFailed(item);
                        }
                    }
                });
                break;
        }
    }

    /**
     * True only when the page type has a fetchable path and that path is still empty. The type
     * groups match startDownload's, so the two must change together.
     */
    private boolean needsDownload() {
        if (this.item == null) {
            return false;
        }
        switch (this.item.getPageType()) {
            case 0:
            case 10:
                return TextUtils.isEmpty(this.item.getBackgroundPath());
            case 20:
            case 30:
            case 50:
            case 70:
                return TextUtils.isEmpty(this.item.getVectorPath());
            default:
                return false;
        }
    }

    /**
     * Matches with equals rather than identity, so an equal Page instance counts as pending.
     */
    private boolean isPending(Page item) {
        if (this.pendingItems == null || this.pendingItems.isEmpty()) {
            return false;
        }

        for (Page entry : this.pendingItems) {
            if (entry != null && entry.equals(item)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Called once before the wait and, if that gives null, once after it. Types 0, 10 and 50 are
     * rendered through PageHelper.renderPage and written as PNG to a new temp file, so each
     * successful render creates another file. Types 20, 30 and 70 return their vector path
     * directly when it is set. Any other type, a null bitmap or a write error yields null.
     */
    private File getLocalFile() {
        if (this.item == null) {
            Log.w(TAG, "process(), no this page");
            return null;
        }

        switch (this.item.getPageType()) {
            case 0:
            case 10:
            case 50:
                // render this bitmap
                Bitmap bitmap = PageHelper.renderPage(pageSource, this.item, preview);
                if (bitmap == null) {
                    return null;
                }
                // create a file
                File file = createTempFile(ApplicationDelegate.getContext(), this.item, ".png");
                if (file == null) {
                    return null;
                }
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (IOException e) {
                    Log.e(TAG, "Error when save bitmap.", e);
                    return null;
                }
                return file;
            case 20:
            case 30:
            case 70:
                String path = this.item.getVectorPath();
                if (!TextUtils.isEmpty(path)) {
                    return new File(path);
                }
                break;
        }
        return null;
    }

    /**
     * Publishes 100 before removing the page, so the dialog can reach full progress before
     * doInBackground sees an empty list and finishes.
     */
    private void onDownloadComplete(final Page resource) {
        super.publishProgress(100);
        removePending(resource);
    }

    private void onDownloadFailed(final Page resource) {
        removePending(resource);
    }

    /**
     * Removes only the first entry equal to resource; a duplicate entry would keep the wait going.
     */
    private void removePending(final Page resource) {
        if (this.pendingItems == null) {
            return;
        }

        final Iterator i = this.pendingItems.iterator();
        while (i.hasNext()) {
            final Object entry = i.next();
            if (entry != null && entry.equals(resource)) {
                i.remove();
                break;
            }
        }
    }

    @Override
    protected void onPreExecute() {
        Log.d(TAG, "onPreExecute()");
        if (needsDownload()) {
            pendingItems.add(item);
            showProgressDialog(100);
            startDownload();
        }
    }

    @Override
    protected File doInBackground(Boolean... booleans) {
        if (booleans == null || booleans.length == 0) {
            return null;
        }
        preview = booleans[0];

        File file = getLocalFile();
        if (file != null) {
            Log.d(TAG, "doInBackground(), local path: " + file);
            return file;
        }

        Log.d(TAG, "doInBackground(), downloading...");
        try {
            // block until all pending files to be downloaded.
            while (!pendingItems.isEmpty()) {
                Thread.sleep(500);
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "doInBackground e={}", e.getMessage());
            Thread.currentThread().interrupt();
        }
        Log.d(TAG, "doInBackground(), downloaded");

        return getLocalFile();
    }

    @Override
    protected void onPostExecute(File file) {
        Log.d(TAG, "onPostExecute(), local path: " + file);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (callback != null) {
            callback.onFinished(preview);
        }
        openFile(file, getMimeType(this.item));
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (values != null && values.length > 0) {
            int progress = values[0];
            if (progressDialog != null) {
                progressDialog.setProgress(progress);
            }
        }
    }
}
