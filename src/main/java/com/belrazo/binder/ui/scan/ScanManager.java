/*
 * Keeps the list of scanned page images for a document-scanning screen, saves each page as a PNG
 * in a "scan" folder, and exports the list to a PDF. Decoding captured photos, cropping pages and
 * analysing camera preview frames all run on one worker thread. Each is fed by a message that
 * carries a small request holder. Results come back through the handler made on the constructing
 * thread, where the page list is changed and the listeners are called. The preview analysis turns
 * each frame into a portrait bitmap and finds the page corners; once the page has stayed well
 * placed for 1.5 seconds, it crops and saves the page. onCleared stops the worker and deletes the
 * saved pages.
 */
package com.belrazo.binder.ui.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.pdf.PdfDocument;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSIllegalArgumentException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Size;

import androidx.lifecycle.ViewModel;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.pqpo.smartcropperlib.SmartCropper;

import app.ApplicationDelegate;

import app.resources.StringRes;

public class ScanManager extends ViewModel {
    private static final String TAG = "b";

    /**
     * Status codes passed to PreviewListener.onScanned; 0 is sent when no usable page outline was
     * found or the frame could not be converted.
     */
    final static int STATUS_IDLE = 0;
    final static int STATUS_OBJECT_TOO_SMALL = 2;
    final static int STATUS_PERSPECTIVE_ERROR = 3;
    // the page is captured once this status has lasted 1.5 seconds
    final static int STATUS_PREPARE_TO_CAPTURE = 4;
    /**
     * Message codes routed by workerCallback on the worker thread; WHAT_DECODE, WHAT_CROP and
     * WHAT_SCAN messages carry their request holder in msg.obj.
     */
    private static final int WHAT_DECODE = 0x1110;
    private static final int WHAT_CROP = 0x1111;
    private static final int WHAT_SCAN = 0x1116;
    private static final int WHAT_INIT_DIRECTORY = 0x1109;
    /**
     * Absolute paths of the saved page PNGs in page order. Pages are added only from runnables
     * posted to handler, and exportPdf writes them in this order.
     */
    private final List<String> pages = new ArrayList<>();
    /**
     * Every page file and the exported PDF are written here; plain files already in it are deleted
     * at construction.
     */
    private final File scanDir = new File(new File(ApplicationDelegate.getBinderDataPath()),
            "scan");
    private final Handler workerHandler;
    /**
     * Runs only on the worker thread, so decodes, crops and preview scans are handled one at a
     * time in arrival order. Returning false passes unknown codes on to the Handler's own
     * handleMessage.
     */
    private final Handler.Callback workerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_DECODE:
                    DecodeRequest decodeRequest = (DecodeRequest) msg.obj;
                    addPage(decodeRequest.data, decodeRequest.callback);
                    return true;
                case WHAT_CROP:
                    CropRequest cropRequest = (CropRequest) msg.obj;
                    cropPage(cropRequest.bitmap, cropRequest.points, cropRequest.file,
                            cropRequest.callback);
                    return true;
                case WHAT_SCAN:
                    ScanRequest scanRequest = (ScanRequest) msg.obj;
                    scanner.scan(scanRequest.data, scanRequest.size, scanRequest.previewSize,
                            scanRequest.rotation, scanRequest.listener);
                    return true;
                case WHAT_INIT_DIRECTORY:
                    initScanDirectory();
                    return true;
                default:
                    return false;
            }
        }
    };
    /**
     * Bound to the looper of the thread that constructs the manager; every callback and listener
     * call from worker results is posted here, so they run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Holds RenderScript state that is used only from the worker thread and released there in
     * onCleared.
     */
    private final PreviewScanner scanner = new PreviewScanner();
    /**
     * Only stored and read back through setFlashMode and getFilterMode; nothing in this class acts
     * on it.
     */
    private int filterMode = 3;
    /**
     * Read only through isAutoMode; scanPreview queues frames whatever its value.
     */
    private boolean scanEnabled = true;
    private PageListener pageListener;
    private PdfListener pdfListener;
    /**
     * Null until setTitle or getTitle fills it; exportPdf names the PDF file after it.
     */
    private String title;

    public ScanManager() {
        // A dedicated looper thread keeps image work off the constructing thread; it lives until
        // onCleared quits its looper.
        HandlerThread workerThread = new HandlerThread("DocScanWorkerThread");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper(), workerCallback);
        // The directory is cleared once directly below, before the constructor returns, and once
        // more when the worker reaches this message.
        workerHandler.obtainMessage(WHAT_INIT_DIRECTORY).sendToTarget();
        initScanDirectory();
    }

    /**
     * Second resolution; createPageFile adds a suffix when a page of the same second exists.
     */
    private static String currentTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.getDefault());
        return sdf.format(new Date());
    }

    /**
     * Deletes plain files left in the scan directory but leaves subdirectories, or creates the
     * directory if it is missing. Errors are only logged, so construction does not fail here.
     */
    private void initScanDirectory() {
        try {
            if (scanDir.exists()) {
                File[] files = scanDir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return !pathname.isDirectory();
                    }
                });
                if (null != files) {
                    for (File f : files) {
                        boolean delete = f.delete();
                        Log.d(TAG, "initDir file is delete ={}", delete);
                    }

                }
            } else {
                scanDir.mkdirs();
            }
        } catch (Exception e) {
            Log.w(TAG, "Initialize scan directory error caught!", e);
        }
    }

    /**
     * Picks an unused file name without creating the file; returns null only when the directory is
     * missing and cannot be made.
     */
    private File createPageFile() {
        boolean success = scanDir.exists();
        if (!success) {
            success = scanDir.mkdirs();
        }

        if (success) {
            String base = currentTimestamp();
            File file = new File(scanDir, base + ".png");
            // On a clash within the same second, this tries base_1.png, then base_2.png, and so on
            // until a name is free. Only the worker thread reaches this through savePage, so two
            // saves don't race for one name.
            for (int i = 1; file.exists(); ++i) {
                file = new File(scanDir, base + "_" + i + ".png");
            }
            return file;
        } else {
            return null;
        }
    }

    /**
     * Deletes every listed page file, logging failures, then empties the list; called on teardown.
     */
    private void clearPages() {
        for (String filename : pages) {
            File file = new File(filename);
            if (file.exists()) {
                try {
                    boolean delete = file.delete();
                    Log.d(TAG, "remove pages file is delete ={}", delete);
                } catch (Exception e) {
                    Log.w(TAG, "removePage, delete file({}) failed!", filename);
                }
            }
        }
        pages.clear();
    }

    /**
     * Returns the shrink factor, never below 1: height is divided by 1440 and width by 1080.
     * scaleAndRotate passes the long side as width, e.g. 4000x3000 gives max(3000/1440≈2.08,
     * 4000/1080≈3.70) = 3.70, which brings the long side to 1080.
     */
    private static float computeScale(int width, int height) {
        float s0 = height * 1.0f / 1440;
        float s1 = width * 1.0f / 1080;
        return Math.max(1.0f, Math.max(s0, s1));
    }

    /**
     * Runs on the worker thread and writes the cropped page over an existing file. The file is
     * deleted first and rewritten only when delete returns true, so a missing file or a failed
     * delete reports false. The page list keeps the same path, so only onPageCropped is signalled.
     */
    private void cropPage(final Bitmap src, final Point[] points, final File file,
            final ResultCallback callback) {
        boolean result;
        try {
            Bitmap bitmap = SmartCropper.crop(src, points);
            result = file.delete();
            if (result) {
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    result = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    if (result) {
                        fos.flush();
                    }
                } finally {
                    fos.close();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "crop page failed!", e);
            result = false;
        }

        final boolean finalResult = result;
        // Posted so that the callback and listener run on the handler thread, with the callback
        // always first.
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(finalResult);
                if (finalResult && pageListener != null) {
                    pageListener.onPageCropped(file.getAbsolutePath());
                }
            }
        });
    }

    /**
     * Shrinks the bitmap so its long side is at most 1080 pixels, never enlarging it, then turns
     * it 90 degrees when it is wider than tall, so the result is portrait. Example: a 4000x3000
     * frame becomes 1080x810, then 810x1080.
     */
    private static Bitmap scaleAndRotate(Bitmap bitmap) {
        Size original;
        // original always holds (long side, short side), so computeScale sees the same numbers for
        // portrait and landscape input.
        if (bitmap.getWidth() > bitmap.getHeight()) {
            original = new Size(bitmap.getWidth(), bitmap.getHeight());
        } else {
            original = new Size(bitmap.getHeight(), bitmap.getWidth());
        }
        float scale = computeScale(original.getWidth(), original.getHeight());
        float inverse = 1.0f / scale;
        inverse = inverse > 1.0f ? 1.0f : inverse;
        Matrix matrix = new Matrix();
        matrix.setScale(inverse, inverse);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(),
                matrix, false);
        if (bitmap.getWidth() > bitmap.getHeight()) {
            matrix = new Matrix();
            matrix.setRotate(90f);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(),
                    matrix, false);
        }
        return bitmap;
    }

    /**
     * Runs on the worker thread for savePicture: decodes the compressed photo bytes at full size,
     * normalizes the image to a portrait page, and saves it as a new PNG.
     */
    private void addPage(byte[] data, final ResultCallback callback) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        bitmap = scaleAndRotate(bitmap);
        final File file = savePage(bitmap);

        // The path joins pages on the handler thread before the callback and onPageAdded run, so
        // both already see the new page in getPages.
        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean result = file != null;
                if (result) {
                    pages.add(file.getAbsolutePath());
                }
                callback.onResult(result);
                if (result && pageListener != null) {
                    pageListener.onPageAdded(file.getAbsolutePath());
                }
            }
        });
    }

    /**
     * Returns null when the file can't be created or writing fails.
     */
    private File savePage(Bitmap bitmap) {
        File file = createPageFile();
        if (file != null) {
            try {
                FileOutputStream fos = new FileOutputStream(file);
                boolean result;
                try {
                    // PNG is lossless, so the quality value of 100 has no effect. The stream is
                    // flushed only after a successful compress and is closed either way.
                    result = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    if (result) {
                        fos.flush();
                    }
                } finally {
                    fos.close();
                }
                if (result) {
                    Log.d(TAG, "new page write to " + file.getAbsolutePath());
                } else {
                    Log.w(TAG, "write new page to file failed!");
                    file = null;
                }
            } catch (Exception ex) {
                Log.w(TAG, "write new page to file failed!", ex);
                file = null;
            }
        } else {
            Log.w(TAG, "create file for new page failed!");
        }
        return file;
    }

    /**
     * Runs on the calling thread, not the worker. It decodes each listed page in order, adds it as
     * one PDF page numbered from 1, and writes the document to scanDir under the current title.
     * onPdfCreated is called only after a successful write; the document is closed in every case.
     */
    void exportPdf() {
        PdfDocument document = new PdfDocument();
        Paint paint = new Paint();
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);

        // Sizes each page at 160/densityDpi of the bitmap's pixels. Example: at densityDpi 480 the
        // factor is 1/3, so an 810x1080 page becomes a 270x360 PDF page, and the same matrix draws
        // the bitmap shrunk to fill it exactly.
        float scale = 160f / ApplicationDelegate.getContext().getResources()
                .getDisplayMetrics().densityDpi;
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        int pageNumber = 1;
        for (String filename : pages) {
            Bitmap bitmap = BitmapFactory.decodeFile(filename);
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
                    (int) (bitmap.getWidth() * scale),
                    (int) (bitmap.getHeight() * scale), pageNumber).create();
            PdfDocument.Page page = document.startPage(pageInfo);
            page.getCanvas().drawBitmap(bitmap, matrix, paint);
            document.finishPage(page);
            ++pageNumber;
        }

        // The title field is read directly, not through getTitle.
        final File output = new File(scanDir, title + ".pdf");
        try {
            FileOutputStream fos = new FileOutputStream(output);
            try {
                document.writeTo(fos);
            } finally {
                fos.close();
            }
            Log.d(TAG, "PDF document created at " + output.getAbsolutePath());
            PdfListener listener = pdfListener;
            if (listener != null) {
                listener.onPdfCreated(output.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.w(TAG, "create PDF document failed!", e);
        } finally {
            document.close();
        }
    }

    /**
     * Builds the default title once, from the scan_document_title string, a space, and the current
     * date and time formatted with fixed flags plus the time-format flag from AndroidUtils. Later
     * calls return the cached or set title.
     */
    String getTitle() {
        if (TextUtils.isEmpty(title)) {
            Context context = ApplicationDelegate.getInstance().getApplication();
            int flags = 0x80000 | 0x00010 | 0x00004 | 0x00001
                    | AndroidUtils.getTimeFormatFlag(context);
            title = context.getString(StringRes.scan_document_title) + " "
                    + DateUtils.formatDateTime(context, System.currentTimeMillis(), flags);
        }
        return title;
    }

    int getFilterMode() {
        return filterMode;
    }

    /**
     * Returns the live list, not a copy, so callers see later additions and removals, and any
     * change they make reaches exportPdf.
     */
    List<String> getPages() {
        return pages;
    }

    boolean isAutoMode() {
        return scanEnabled;
    }

    /**
     * Stores the value that getFilterMode returns; nothing else here reads it.
     */
    void setFlashMode(int filterMode) {
        this.filterMode = filterMode;
    }

    /**
     * Queues a crop of the bitmap to the given corner points onto the worker. filename needs to
     * name an existing page file, because cropPage writes only after deleting it.
     */
    void queueCrop(Bitmap data, Point[] points, final String filename,
            final ResultCallback callback) {
        CropRequest request = new CropRequest();
        request.bitmap = data;
        request.points = points;
        request.file = new File(filename);
        request.callback = callback;
        workerHandler.obtainMessage(WHAT_CROP, request).sendToTarget();
    }

    void setPageListener(PageListener l) {
        pageListener = l;
    }

    void setPdfListener(PdfListener l) {
        pdfListener = l;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Requests still queued on the worker are dropped; the scanner is released there after
        // any running request.
        workerHandler.removeCallbacksAndMessages(null);
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                scanner.release();
            }
        });
        // quitSafely still runs messages already queued, so the release posted above executes
        // before the worker looper stops.
        workerHandler.getLooper().quitSafely();
        // Deletes the page files on this thread; the exported PDF is not in pages and is left in
        // place.
        clearPages();
    }

    /**
     * The listener hears only about paths that were in the list, but the file is deleted whenever
     * it exists, listed or not.
     */
    void removePage(String filename) {
        if (pages.remove(filename) && pageListener != null) {
            pageListener.onPageRemoved(filename);
        }

        File file = new File(filename);
        if (file.exists()) {
            try {
                boolean delete = file.delete();
                Log.d(TAG, "file is Deleted ={}", delete);
            } catch (Exception e) {
                Log.w(TAG, "removePage, delete file({}) failed!", filename);
            }
        }
    }

    void setAutoMode(boolean enabled) {
        scanEnabled = enabled;
    }

    /**
     * Hands one camera preview frame to the worker. Frames are analysed in order, one at a time,
     * and the listener is answered on the handler thread.
     */
    void scanPreview(byte[] data, Size imageSize, Size previewSize, int rotation,
            PreviewListener listener) {
        ScanRequest request = new ScanRequest();
        request.data = data;
        request.size = imageSize;
        request.previewSize = previewSize;
        request.rotation = rotation;
        request.listener = listener;
        workerHandler.obtainMessage(WHAT_SCAN, request).sendToTarget();
    }

    /**
     * Queues a captured photo's compressed bytes to be decoded and saved as a new page; the
     * callback reports whether the file was written.
     */
    void savePicture(byte[] data, final ResultCallback callback) {
        DecodeRequest request = new DecodeRequest();
        request.data = data;
        request.callback = callback;
        workerHandler.obtainMessage(WHAT_DECODE, request).sendToTarget();
    }

    /**
     * exportPdf runs on its caller's thread, so this only tells the listener; it stops and deletes
     * nothing.
     */
    void cancelPdf() {
        if (pdfListener != null) {
            pdfListener.onCanceled();
        }
    }

    /** The scan screen's name for cancelPdf. */
    void cancel() {
        cancelPdf();
    }

    void setTitle(String title) {
        this.title = title;
    }

    /**
     * Called once per request, on the handler thread, with whether the page file was written.
     */
    interface ResultCallback {
        void onResult(boolean success);
    }

    /**
     * onScanned receives the status code, the corner points in preview coordinates (null with
     * STATUS_IDLE), and whether a capture is starting; onPageSaved follows each capture.
     */
    interface PreviewListener {
        void onScanned(int status, Point points[], boolean capturing);

        void onPageSaved(boolean success);
    }

    interface PdfListener {
        void onPdfCreated(String path);

        void onCanceled();
    }

    /**
     * added and cropped arrive on the handler thread after the list is updated; removed arrives on
     * the thread calling removePage.
     */
    interface PageListener {
        void onPageAdded(String path);

        void onPageRemoved(String path);

        void onPageCropped(String path);
    }

    /**
     * Argument holders carried in msg.obj from the queueing methods to workerCallback.
     */
    private static class DecodeRequest {
        byte[] data;
        ResultCallback callback;
    }

    private static class CropRequest {
        Bitmap bitmap;
        Point[] points;
        File file;
        ResultCallback callback;
    }

    private static class ScanRequest {
        byte[] data;
        Size size;
        Size previewSize;
        int rotation;
        PreviewListener listener;
    }

    /**
     * Per-frame page detector used only on the worker thread. lastDetectTime is Long.MAX_VALUE
     * while no well-placed page is being tracked, and otherwise holds the time the current run of
     * good frames began; any rejected frame or a capture resets it.
     */
    private class PreviewScanner {
        private RenderScript rs = RenderScript.create(ApplicationDelegate.getContext());
        private ScriptIntrinsicYuvToRGB yuvToRgb =
                ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));
        private Allocation inputAlloc;
        private Allocation outputAlloc;
        /**
         * Byte length of the frame the allocations were built for; 0 forces allocation on the
         * first frame.
         */
        private int lastDataLength = 0;
        private int frameCount = 0;
        private long lastDetectTime = Long.MAX_VALUE;

        /**
         * Frees the allocations and the script before the RenderScript context that owns them.
         */
        private void release() {
            if (inputAlloc != null) {
                inputAlloc.destroy();
            }
            if (outputAlloc != null) {
                outputAlloc.destroy();
            }
            yuvToRgb.destroy();
            rs.destroy();
        }

        private double distance(Point a, Point b) {
            return Math.sqrt(Math.pow((double) a.x - b.x, 2) + Math.pow((double) a.y - b.y, 2));
        }

        /**
         * z component of (p1-p0) x (p2-p1); its sign tells which way the outline turns at p1.
         */
        private int crossProduct(Point p0, Point p1, Point p2) {
            return (p1.x - p0.x) * (p2.y - p1.y) - (p1.y - p0.y) * (p2.x - p1.x);
        }

        /**
         * Reuses the allocations while frames keep the same byte length; a change rebuilds a 1D
         * byte input of data.length and a 2D RGBA output of imageSize. Returns the portrait bitmap
         * from scaleAndRotate, or null when RenderScript rejects the input.
         */
        private Bitmap yuvToBitmap(byte[] data, Size imageSize) {
            if (lastDataLength != data.length) {
                Type.Builder builder = new Type.Builder(rs, Element.U8(rs));
                builder.setX(data.length);
                inputAlloc = Allocation.createTyped(rs, builder.create(), Allocation.USAGE_SCRIPT);
                builder = new Type.Builder(rs, Element.RGBA_8888(rs));
                builder.setX(imageSize.getWidth());
                builder.setY(imageSize.getHeight());
                outputAlloc = Allocation.createTyped(rs, builder.create(), Allocation.USAGE_SCRIPT);
                lastDataLength = data.length;
            }
            Bitmap bitmap = Bitmap.createBitmap(imageSize.getWidth(), imageSize.getHeight(),
                    Bitmap.Config.ARGB_8888);
            try {
                inputAlloc.copyFrom(data);
                yuvToRgb.setInput(inputAlloc);
                yuvToRgb.forEach(outputAlloc);
                outputAlloc.copyTo(bitmap);
                return scaleAndRotate(bitmap);
            } catch (RSIllegalArgumentException e) {
                Log.e(TAG, "PreviewScanner.data2Bitmap failed!", e);
            }
            return null;
        }

        private void scan(byte[] data, Size imageSize, Size previewSize, int rotation,
                final PreviewListener listener) {
            // Detected corners come back in bitmap pixels. They are scaled to preview coordinates
            // for the size and perspective checks and for the listener, while the crop below uses
            // the bitmap coordinates.
            Bitmap bitmap = yuvToBitmap(data, imageSize);
            if (bitmap == null) {
                Log.w(TAG, "PreviewScanner.scan: create bitmap failed!");
                lastDetectTime = Long.MAX_VALUE;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onScanned(STATUS_IDLE, null, false);
                    }
                });
                return;
            }

            Size size = new Size(bitmap.getWidth(), bitmap.getHeight());
            Point[] crop = SmartCropper.scan(bitmap);
            if (isValidCropPoints(crop, size)) {
                Point[] view = scalePoints(crop, size, previewSize);
                Log.d(TAG, "Crop:{}, view:{}", Arrays.toString(crop), Arrays.toString(view));
                int status;
                boolean capturing = false;
                if (isSmallArea(view, previewSize)) {
                    Log.d(TAG, "PreviewScanner.scan: doc is not large enough!");
                    status = STATUS_OBJECT_TOO_SMALL;
                    lastDetectTime = Long.MAX_VALUE;
                } else if (isImproperPerspective(view, previewSize)) {
                    Log.d(TAG, "PreviewScanner.scan: improper perspective!");
                    status = STATUS_PERSPECTIVE_ERROR;
                    lastDetectTime = Long.MAX_VALUE;
                } else {
                    // Example: the first good frame at 10000 ms starts the timer. A frame at 11000
                    // ms (diff 1000) only reports the status, and one at 11600 ms (diff 1600) sets
                    // capturing. Any rejected frame in between restarts the wait.
                    long currentTime = SystemClock.elapsedRealtime();
                    if (lastDetectTime == Long.MAX_VALUE) {
                        lastDetectTime = currentTime;
                    }
                    long diff = currentTime - lastDetectTime;
                    if (diff >= 1500) {
                        status = STATUS_PREPARE_TO_CAPTURE;
                        capturing = true;
                    } else {
                        status = STATUS_PREPARE_TO_CAPTURE;
                    }
                }

                final int finalStatus = status;
                final Point[] finalPoints = view;
                final boolean finalCapturing = capturing;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onScanned(finalStatus, finalPoints, finalCapturing);
                    }
                });
                // Without a capture the frame ends here. With one, the listener first gets
                // capturing=true, and then the page is cut from this same preview bitmap and
                // saved.
                if (!capturing) {
                    return;
                }
            } else {
                Log.d(TAG, "PreviewScanner.scan: invalid crop points({}) scanned!",
                        Arrays.toString(crop));
                lastDetectTime = Long.MAX_VALUE;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onScanned(STATUS_IDLE, null, false);
                    }
                });
                return;
            }
            bitmap = SmartCropper.crop(bitmap, crop);
            final File file = savePage(bitmap);
            // Reset so the next frames must again stay well placed for 1.5 seconds before another
            // capture.
            lastDetectTime = Long.MAX_VALUE;
            // onPageSaved runs after the path is added and onPageAdded has fired; a failed save
            // reports false and leaves the list unchanged.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (file != null) {
                        pages.add(file.getAbsolutePath());
                        if (pageListener != null) {
                            pageListener.onPageAdded(file.getAbsolutePath());
                        }
                    }
                    listener.onPageSaved(file != null);
                }
            });
        }

        /**
         * Walks every triple of consecutive corners, wrapping around, and records which turn signs
         * appear; a zero cross product counts as negative. Convex means every turn goes the same
         * way, e.g. (0,0),(10,0),(10,10),(0,10) gives +100 at each corner. The corners must be in
         * order around the outline.
         */
        private boolean isConvex(Point[] crop) {
            int crossPos = 0;
            int crossNeg = 0;
            for (int i = 0; i < crop.length; ++i) {
                Point p0 = crop[i];
                Point p1 = crop[(i + 1) % crop.length];
                Point p2 = crop[(i + 2) % crop.length];
                int crossProduct = crossProduct(p0, p1, p2);
                if (crossProduct > 0) {
                    crossPos = 1;
                } else {
                    crossNeg = 1;
                }
            }
            return crossPos != crossNeg;
        }

        /**
         * For a parallelogram the two diagonals share a midpoint. The outline is rejected when
         * those midpoints lie more than 10 percent of the preview width apart, e.g. over 108
         * pixels for a width of 1080; the midpoints use integer division.
         */
        private boolean isImproperPerspective(Point[] crop, Size imageSize) {
            Point ct1 = new Point((crop[0].x + crop[2].x) / 2, (crop[0].y + crop[2].y) / 2);
            Point ct2 = new Point((crop[1].x + crop[3].x) / 2, (crop[1].y + crop[3].y) / 2);
            double dist = distance(ct1, ct2);
            return dist > imageSize.getWidth() * 0.1f;
        }

        /**
         * Applies the larger of the two axis ratios to both axes, with no offset. Example: from
         * 1080x1440 to 720x1280 the ratios are 0.667 and 0.889, so every coordinate is multiplied
         * by 0.889 and truncated.
         */
        private Point[] scalePoints(Point[] crop, Size originSize, Size viewSize) {
            float scaleX = viewSize.getWidth() * 1.0f / originSize.getWidth();
            float scaleY = viewSize.getHeight() * 1.0f / originSize.getHeight();
            float scale = Math.max(scaleX, scaleY);
            Point[] points = new Point[crop.length];
            for (int i = 0; i < crop.length; ++i) {
                points[i] = new Point((int) (crop[i].x * scale), (int) (crop[i].y * scale));
            }
            return points;
        }

        /**
         * The outline counts as too small only when both diagonals are under 70 percent of the
         * preview diagonal. For a 1080x1920 preview that diagonal is about 2202.9, so the limit is
         * about 1542.
         */
        private boolean isSmallArea(Point[] crop, Size imageSize) {
            double d0 = distance(crop[0], crop[2]);
            double d1 = distance(crop[1], crop[3]);
            double max = Math.sqrt(
                    Math.pow(imageSize.getWidth(), 2) + Math.pow(imageSize.getHeight(), 2));
            final double MIN = max * 0.7;
            boolean result = d0 < MIN && d1 < MIN;
            if (result) {
                Log.d(TAG, "PreviewScanner.isSmallArea: d01={}, d13={}, MIN={}",
                        d0, d1, MIN);
            }
            return result;
        }

        /**
         * Indexes 0 to 3 are compared, so the detector's result needs four points. Null corners
         * are rejected, as is a result whose four corners all sit within 8 pixels of image
         * corners, any two corners closer than 8 pixels, or a concave outline.
         */
        private boolean isValidCropPoints(Point[] crop, Size imageSize) {
            // null point
            for (Point point : crop) {
                if (point == null) {
                    Log.d(TAG, "PreviewScanner.isValidCropPoints: null point found!");
                    return false;
                }
            }
            // all points close to the image corners
            Point[] border = new Point[4];
            border[0] = new Point(0, 0);
            border[1] = new Point((int) imageSize.getWidth(), 0);
            border[2] = new Point((int) imageSize.getWidth(), (int) imageSize.getHeight());
            border[3] = new Point(0, (int) imageSize.getHeight());
            int count = 0;
            for (Point point : crop) {
                // Starting at the image height caps the search; only distances under 8 count
                // anyway.
                double dist = (double) imageSize.getHeight();
                for (int i = 0; i < border.length; ++i) {
                    dist = Math.min(dist, distance(point, border[i]));
                }
                if (dist < 8) {
                    ++count;
                }
            }
            // The result is rejected only when all four corners match, so a page touching one to
            // three image corners still passes.
            if (count == 4) {
                Log.d(TAG, "PreviewScanner.isValidCropPoints: four crop points are near the " +
                        "border!");
                return false;
            }
            // two crop points are too near together
            for (int i = 0; i < 4; ++i) {
                Point p0 = crop[i];
                for (int j = i + 1; j < 4; ++j) {
                    Point p1 = crop[j];
                    double dist = distance(p0, p1);
                    if (dist < 8) {
                        Log.d(TAG, "PreviewScanner.isValidCropPoints: too near crop points " +
                                "found!");
                        return false;
                    }
                }
            }
            // concave quadrangle
            if (!isConvex(crop)) {
                Log.d(TAG, "PreviewScanner.isValidCropPoints: concave quadrangle scanned!");
                return false;
            }

            return true;
        }
    }
}
