/*
 * Exports a list of pages to the device gallery on a background thread while a horizontal progress
 * dialog tracks how many are done. onPreExecute counts the exportable pages and, if there are any,
 * shows the dialog and attaches download listeners. doInBackground then renders or copies each
 * page whose file is already local, queues the rest in pendingPages, and polls every 500 ms until
 * the listener callbacks have removed them all. Progress flows through the completed counter and
 * publishProgress into onProgressUpdate. onPostExecute dismisses the dialog and shows a completion
 * toast.
 */
package app.share;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import app.ApplicationDelegate;
import app.files.AttachmentProvider;
import app.resources.StringRes;

import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.util2.BinderFileUtil;
import com.belrazo.mepsdk.util2.GalleryUtil;
import com.belrazo.mepsdk.util2.ImageRecycler;
import com.belrazo.mepsdk.util2.PageHelper;
import com.belrazo.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * The Boolean parameter is the rendering flag, passed on as renamed. Each Integer progress value
 * is a count of finished pages, and there is no result value.
 */
public class PageExportTask extends AsyncTask<Boolean, Integer, Void> {
    private static final String TAG = PageExportTask.class.getSimpleName();
    /**
     * Holds pages whose file was not yet local when processPages reached them. A Vector locks only
     * single calls, so the scans in isPending and removePending take its lock explicitly.
     * doInBackground treats an empty queue as the signal that every download has finished.
     */
    private final Vector<Page> pendingPages = new Vector<>();

    private final Context context;
    private final List<Page> pages;

    private AttachmentProvider session;
    private ProgressDialog progressDialog;

    /**
     * Set once in onPreExecute from countPages. It is both the dialog maximum and the last value
     * published, so the bar ends full.
     */
    private int total;
    /**
     * Incremented before each publishProgress, so the dialog shows the running number of handled
     * pages.
     */
    private int completed = 0;

    public PageExportTask(Context context, AttachmentProvider session, List<Page> pages) {
        this.context = context;
        this.session = session;
        this.pages = pages;
    }

    // Listens for the download of page files that may still be loading.
    private void attachListeners() {
        for (final Page page : pages) {
            if (page == null) {
                continue;
            }

            // Types 0, 10 and 50 wait on the background path; types 20, 30, 40 and 70 wait on the
            // vector path. Listeners attach before processPages queues anything, so isPending
            // drops progress for a page that is not yet queued.
            int type = page.getPageType();
            if (type == 0
                    || type == 10
                    || type == 50) {
                page.createBackgroundPath(new EntityBase.PropertyListener() {
                    @Override
                    public void onLongProperty(String name, long current, long total) {
                        if (isPending(page)) {
                            onPageProgress(page, current, total);
                        }
                    }

                    @Override
                    public void onIntProperty(String name, int value, String message) {
                    }

                    @Override
                    public void onStringProperty(String name, String value) {
                        onPageDone(page);
                    }
                });
            } else if (type == 20
                    || type == 30
                    || type == 40
                    || type == 70) {
                page.createVectorPath(new EntityBase.PropertyListener() {
                    @Override
                    public void onLongProperty(String name, long current, long total) {
                        if (isPending(page)) {
                            onPageProgress(page, current, total);
                        }
                    }

                    @Override
                    public void onIntProperty(String name, int value, String message) {
                    }

                    @Override
                    public void onStringProperty(String name, String value) {
                        onPageDone(page);
                    }
                });
            }
        }
    }

    /**
     * The count becomes the bar maximum. For example, three exportable pages give a bar from 0 to
     * 3 that advances one step per page.
     */
    private void showProgress(final int count) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(ApplicationDelegate.getStringById(StringRes.exporting));
        progressDialog.setMax(count);
        progressDialog.setProgress(0);
        progressDialog.setIndeterminate(false);
        progressDialog.show();
    }

    /**
     * Null, recycled or unnamed input is skipped silently. After saving, the bitmap is recycled,
     * so callers must not use it again.
     */
    private void saveBitmap(Bitmap bitmap, final String filename) {
        if (bitmap == null || bitmap.isRecycled() || TextUtils.isEmpty(filename)) {
            return;
        }
        GalleryUtil.saveImage(ApplicationDelegate.getContext(), bitmap, filename);
        ImageRecycler.recycleBitmap(bitmap);
    }

    private void onPageProgress(Page page, long current, long total) {
        // A total of 0 carries no usable progress and is ignored rather than treated as
        // completion.
        if (total == 0) {
            return;
        }

        // A transfer that reaches its size, for example 500 of 500 bytes, counts as done. A -1 in
        // either value marks the page as failed, which also advances the bar.
        if (current == total) {
            onPageDone(page);
        }

        if (current == -1 || total == -1) {
            onPageFailed(page);
        }
    }

    /**
     * Dispatches on page type. Types 10 and 50 render from their background path, types 30, 40 and
     * 70 copy their vector file unchanged, and type 0 renders at once. Other types are skipped. A
     * page with an empty path is queued, and the continue bypasses publishProgress because its
     * listener counts it later.
     */
    private void processPages(boolean renamed) {
        if (pages == null || pages.isEmpty()) {
            Log.e(TAG, "process(), no pages");
            return;
        }

        for (final Page page : pages) {
            int type = page.getPageType();
            switch (type) {
                case 10:
                case 50:
                    String path = page.getBackgroundPath();
                    if (TextUtils.isEmpty(path)) {
                        Log.i(TAG, "process(), type = " + type + ", downloading...");
                        pendingPages.add(page);
                        continue;
                    }
                    renderPage(page, renamed);
                    super.publishProgress(++completed);
                    break;
                case 30:
                case 40:
                case 70:
                    path = page.getVectorPath();
                    if (TextUtils.isEmpty(path)) {
                        Log.i(TAG, "process(), type = " + type + ", downloading...");
                        pendingPages.add(page);
                        continue;
                    }
                    // The vector file is saved as it is, so the renamed flag has no effect for
                    // these types.
                    GalleryUtil.saveFile(ApplicationDelegate.getContext(), path);
                    super.publishProgress(++completed);
                    break;
                case 0:
                    renderPage(page, renamed);
                    super.publishProgress(++completed);
                    break;
            }
        }
    }

    private boolean isPending(Page page) {
        // The empty check runs without the lock as a quick exit. The locked scan then matches
        // pages by equals.
        if (pendingPages == null || pendingPages.isEmpty()) {
            return false;
        }

        synchronized (pendingPages) {
            for (final Page p : pendingPages) {
                if (p != null && p.equals(page)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean renderPage(Page page, boolean renamed) {
        // The name is "IMG_" followed by the page extension and the current time in milliseconds,
        // so repeated exports of the same page get distinct names.
        String filename = String.format("IMG_%s_%s",
                BinderFileUtil.getExtension(page), System.currentTimeMillis());
        // When the renderer returns null, nothing is saved and false is returned.
        Bitmap bitmap = PageHelper.renderPage(session, page, renamed);
        if (bitmap == null) {
            return false;
        }
        saveBitmap(bitmap, filename);
        return true;
    }

    /**
     * Counts the same type set that processPages handles: 0, 10, 30, 40, 50 and 70. A null list
     * counts as 0, so no dialog or listeners are set up.
     */
    private int countPages() {
        int count = 0;

        if (pages == null) {
            return count;
        }

        for (final Page page : pages) {
            int type = page.getPageType();
            if (type == 10
                    || type == 40
                    || type == 70
                    || type == 30
                    || type == 50
                    || type == 0) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Success and failure both advance the bar and drop the page from the queue, so either outcome
     * lets the polling loop in doInBackground end.
     */
    private void onPageDone(Page page) {
        super.publishProgress(++completed);
        removePending(page);
    }

    private void onPageFailed(Page page) {
        super.publishProgress(++completed);
        removePending(page);
    }

    /**
     * Removes only the first matching entry, then stops.
     */
    private void removePending(Page page) {
        if (pendingPages == null) {
            return;
        }

        synchronized (pendingPages) {
            Iterator<Page> i = pendingPages.iterator();
            while (i.hasNext()) {
                Page item = i.next();
                if (item != null && item.equals(page)) {
                    i.remove();
                    return;
                }
            }
        }
    }

    @Override
    protected Void doInBackground(Boolean... params) {
        // With no argument nothing is exported, but onPostExecute still runs and shows the
        // completion toast.
        if (params == null || params.length == 0) {
            return null;
        }

        processPages(params[0]);

        try {
            // Busy-waits in 500 ms steps until the listener callbacks have emptied the queue.
            // There is no timeout, so an unfinished download keeps the task here.
            while (!pendingPages.isEmpty()) {
                Thread.sleep(500);
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "Interrupted e={}", e);
            Thread.currentThread().interrupt();
        }

        Log.d(TAG, "doInBackground(), exit");

        // Publishes the full total so the bar ends at its maximum even if the per-page counts fell
        // short.
        super.publishProgress(total);

        return null;
    }

    @Override
    protected void onPreExecute() {
        Log.i(TAG, "onPreExecute()");
        // onPreExecute runs on the UI thread before doInBackground, so listeners are attached
        // before processPages queues anything.
        total = countPages();
        Log.d(TAG, "onPreExecute(), total processing: " + total);
        if (total > 0) {
            showProgress(total);
            attachListeners();
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        Log.i(TAG, "onPostExecute()");
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // The toast appears whenever the task ends normally, including when there were no pages to
        // export.
        UiUtils.showLongToast(context, StringRes.export_completed);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (values == null || values.length <= 0) {
            return;
        }
        // The value is the completed count, not a page index; it sets the bar position directly.
        final int index = values[0];
        if (progressDialog != null) {
            progressDialog.setProgress(index);
        }
    }

}
