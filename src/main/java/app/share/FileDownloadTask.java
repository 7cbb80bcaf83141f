/*
 * Copies one Resource's content, or an annotated PDF made from it, into the binder data directory
 * and offers the copy to other apps through a send chooser. onPreExecute marks the resource
 * pending and starts fetchContent or fetchResourceWithAnnotation when needed. The listener reports
 * progress, and its string callback ends the wait and records the fetched path. doInBackground
 * polls every 500 ms until nothing is pending, then copyToCache builds the destination file and
 * records the MIME type that onPostExecute opens it with.
 */
package app.share;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import app.ApplicationDelegate;
import app.resources.StringRes;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.util2.FileUris;
import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

public class FileDownloadTask extends AsyncTask<Void, Integer, File> {
    private static final String TAG = FileDownloadTask.class.getSimpleName();
    private final Context context;
    private ProgressDialog progressDialog;
    private final Resource file;
    /**
     * Holds the resource while its fetch runs. Vector's synchronized methods let the UI thread,
     * the listener and the background poll share it.
     */
    private final Vector<Resource> pendingFiles = new Vector<>();
    private final boolean asPdf;
    private FileOpenCallback callback;
    private String fileName;
    /**
     * Path delivered by the string callback; only PDF mode reads it.
     */
    private String localPath;
    /**
     * Filled by copyToCache; it stays null when no source path was found, and onPostExecute passes
     * it to openFile as it is.
     */
    private String mimeType;

    public FileDownloadTask(Context context, Resource binderFile, boolean asPdf, FileOpenCallback callback) {
        this.context = context;
        this.file = binderFile;
        this.asPdf = asPdf;
        this.callback = callback;
    }

    private String getMimeType(Resource file) {
        if (file == null) {
            return null;
        }

        // try to fetch from file content type first.
        if (file.getContentType() != null) {
            if (file.getContentType().equals("application/pdf")) {
                return file.getContentType();
            }
        }

        if (this.asPdf) {
            return "application/pdf";
        }

        Page item = file.getResourceFile() != null ? file.getResourceFile().getPage() : null;
        if (item != null) {
            switch (item.getPageType()) {
                case 0:
                case 10:
                case 80:
                    return "image/*";
                case 50:
                    return "application/pdf";
                case 20:
                    return "text/html";
                case 40:
                    return "audio/*";
                case 30:
                case 70:
                    return "video/*";
                case 60:
                    return "text/plain";
            }
        }
        if (file.getContentType() != null) {
            return file.getContentType();
        }
        return "text/plain";
    }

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
     * Turns bytes into a percentage, so 300 of 1200 gives 25; a zero total is skipped. Reaching
     * the total does not end the wait here; only the string callback does.
     */
    private void onDownloadProgress(long current, long total) {
        if (total == 0) {
            return;
        }
        int progress = (int) (current * 1.0 / total * 100);
        super.publishProgress(progress);
    }

    /**
     * A null or nonexistent file shows the "file unavailable" toast instead of the chooser.
     */
    private void openFile(File file, String mimeType) {
        if (context == null) {
            return;
        }
        if (file != null && file.exists()) {

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, FileUris
                    .getProviderUri(ApplicationDelegate.getContext(), file));
            intent.setType(mimeType);
            context.startActivity(Intent.createChooser(intent, ApplicationDelegate.getResourceString(StringRes.share_chooser_title)));

        } else {
            UiUtils.showLongToastText(ApplicationDelegate.getContext(), ApplicationDelegate.getResourceString(StringRes.file_unavailable_message));
        }
    }

    private void onDownloadComplete(final Resource resource) {
        super.publishProgress(100);
        pendingFiles.remove(resource);
    }

    private void onDownloadFailed(final Resource resource) {
        pendingFiles.remove(resource);
    }

    /**
     * In PDF mode the checked string is "", so an annotated copy is fetched on every run.
     * Otherwise a fetch happens only when the resource has no content path yet.
     */
    private boolean needsDownload() {
        if (this.file == null) {
            return false;
        }
        return TextUtils.isEmpty(this.asPdf ? "" : this.file.getContentPath());
    }

    private File getLocalFile() {
        if (this.file == null) {
            Log.w(TAG, "process(), no this file");
            return null;
        }

        // PDF mode reads the path recorded by the listener, which is null until the fetch
        // completes, so the first call there returns null and forces the wait.
        String path = this.asPdf ? this.localPath : this.file.getContentPath();
        if (!TextUtils.isEmpty(path)) {
            // copy to the binder data directory
            return copyToCache(this.file);
        }

        return null;
    }

    /**
     * Names the copy from setFileName or the resource's base name and adds .pdf in PDF mode, so
     * "Minutes" becomes Minutes.pdf, then copies the source into
     * ApplicationDelegate.getBinderDataPath(). Returns null when the path, the name or the data
     * dir is empty, or when the copy throws. mimeType is set once the source path is known, before
     * the name and directory checks.
     */
    private File copyToCache(final Resource binderFile) {
        if (binderFile == null) {
            Log.w(TAG, "saveResource(), failed");
            return null;
        }

        String path = this.asPdf ? this.localPath : binderFile.getContentPath();
        if (!TextUtils.isEmpty(path)) {
            this.mimeType = getMimeType(binderFile);

            String name = !TextUtils.isEmpty(this.fileName) ? this.fileName : binderFile.getFileBaseName();
            if (TextUtils.isEmpty(name)) {
                return null;
            }
            if (this.asPdf) {
                name += ".pdf";
            }

            String dataPath = ApplicationDelegate.getBinderDataPath();
            if (TextUtils.isEmpty(dataPath)) {
                return null;
            }
            File src = new File(path);
            File dst = new File(dataPath, name);

            try {
                FileUtilsCompat.copyFile(src, dst, false);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            return dst;
        } else {
            return null;
        }
    }

    /**
     * Call before execute() for the name to apply, because copyToCache reads it during
     * doInBackground.
     */
    public void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    /**
     * One listener serves both kinds of fetch, and each callback acts only while the resource is
     * still pending, so callbacks after completion or failure are ignored. A string callback
     * signals success and its second value is kept as localPath; an int callback signals failure.
     */
    private void startDownload() {
        EntityBase.PropertyListener listener = new EntityBase.PropertyListener() {

            @Override
            public void onStringProperty(String s, String s1) {
                if (file != null && pendingFiles.contains(file)) {
                    onDownloadComplete(file);
                    localPath = s1;
                }
            }

            @Override
            public void onLongProperty(String s, long l, long l1) {
                if (file != null && pendingFiles.contains(file)) {
                    onDownloadProgress(l, l1);
                }
            }

            @Override
            public void onIntProperty(String s, int i, String s1) {
                if (file != null && pendingFiles.contains(file)) {
                    onDownloadFailed(file);
                }
            }
        };

        if (this.asPdf) {
            this.file.fetchResourceWithAnnotation(listener);
        } else {
            this.file.fetchContent(listener);
        }
    }

    @Override
    protected void onPreExecute() {
        Log.d(TAG, "onPreExecute()");
        if (needsDownload()) {
            pendingFiles.add(file);
            showProgressDialog(100);
            startDownload();
        }
    }

    @Override
    protected File doInBackground(Void... voids) {
        File file = getLocalFile();
        if (file != null) {
            Log.d(TAG, "doInBackground(), local path: " + file);
            return file;
        }

        Log.d(TAG, "doInBackground(), downloading...");
        try {
            // block until all pending files to be downloaded.
            while (!pendingFiles.isEmpty()) {
                Thread.sleep(500);
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "interrupt!");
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
            callback.onFinished(this.asPdf);
        }
        openFile(file, this.mimeType);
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
