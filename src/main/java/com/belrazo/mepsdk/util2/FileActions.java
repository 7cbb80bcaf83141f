/*
 * Builds relative share links for binder pages and files and hands them to a ShareCallback; it
 * also queues downloads with the system DownloadManager. Each public share method pulls the pages
 * and a resource out of a feed entity, document, page or signature file and passes them to
 * dispatchShare. dispatchShare picks a whole-file link, a single-page link, a multi-page PDF link,
 * or a dialog that lets the user choose. Links are built from sequence numbers, and a null
 * callback means nothing is reported.
 */
package com.belrazo.mepsdk.util2;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.util.SparseIntArray;
import android.widget.ArrayAdapter;

import app.ApplicationDelegate;
import app.files.AttachmentProvider;
import app.resources.StringRes;
import app.res.StyleIds;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.util.Log;
import dialog.AlertDialogBuilder;

import java.util.Arrays;
import java.util.List;

public class FileActions {
    private static final String TAG = "v";

    /**
     * Called synchronously, either from the share methods or from the chooser dialog's click
     * handler, once a link string has been built.
     */
    public static interface ShareCallback {
        /**
         * @param pagesShareLink Share link for the pages
         * @param pages          The pages to be sharing
         * @param isOnePage      Whether it is one page or multiple pages
         */
        void onPagesLinkReady(String pagesShareLink, List<Page> pages, boolean isOnePage);

        /**
         * @param filesShareLink Share link for the document
         * @param file           The file to be sharing
         */
        void onFileLinkReady(String filesShareLink, Resource file);
    }

    /**
     * Replace the characters not allowed in a file name with '_', and the dots in the base
     * name with '_', keeping the last extension
     */
    private static String sanitizeFileName(String fileName) {
        // Slash, colon, double quote, percent, asterisk, question mark, angle brackets, pipe,
        // space, backslash, form feed, newline, carriage return and tab each become '_'.
        String sanitized = fileName.replaceAll("[/:\"%*?<>| \\\\\f\n\r\t]", "_");

        int index = sanitized.lastIndexOf(".");
        // A name with no dot, or with its last dot at position 0 such as ".env", is returned with
        // only the replacements above.
        if (index <= 0) {
            return sanitized;
        }

        // A trailing dot is dropped and the earlier dots become '_': "a.b." gives "a_b".
        if (index == sanitized.length() - 1) {
            return sanitized.substring(0, index).replace('.', '_');
        }
        // Example: "my report.v2.pdf" gives "my_report_v2.pdf"; only the last dot survives, as the
        // extension separator.
        return new StringBuilder()
                .append(sanitized.substring(0, index).replace('.', '_'))
                .append(".")
                .append(sanitized.substring(index + 1))
                .toString();
    }

    /**
     * A null uri shows an error toast with the unsanitized name; otherwise the file is saved to
     * the public Downloads folder under the sanitized name.
     */
    public static void download2(Context context, Uri uri, String fileName) {
        if (uri == null) {
            Log.e(TAG, "download(), invalid path");
            UiUtils.showErrorToast(context, context.getString(StringRes.downloadFailedFile, fileName));
            return;
        }

        // When storage is not ready the method only logs, and no toast is shown.
        if (!UiUtils.isDownloadStorageReady(context)) {
            Log.e(TAG, "download(), sd card is not exist");
            return;
        }

        String sanitizedName = sanitizeFileName(fileName);
        DownloadManager manager = (DownloadManager) context.getSystemService(
                Context.DOWNLOAD_SERVICE);
        try {
            // DownloadManager.Request accepts only http and https URIs and throws
            // IllegalArgumentException otherwise; the exception lands in the catch below, which
            // shows the failure toast.
            DownloadManager.Request request = new DownloadManager.Request(uri);
            // The file of {@code sanitizedName} will be downloaded to the public Downloads folder
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS
                    , sanitizedName);
            request.setTitle(sanitizedName);
            request.setDescription(ApplicationDelegate.getStringById(StringRes.downloadDescription));
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setAllowedNetworkTypes(
                    DownloadManager.Request.NETWORK_MOBILE
                            | DownloadManager.Request.NETWORK_WIFI);

            // The MIME type is looked up from the lowercased sanitized name, so "Photo.JPG" is
            // looked up as "photo.jpg".
            String mimeType = MimeTypeUtils.getMimeType(sanitizedName.toLowerCase());
            Log.d(TAG, "download: mimeType={}", mimeType);
            request.setMimeType(mimeType);
            manager.enqueue(request);

            // This toast confirms only that the request was queued, not that the download
            // finished.
            UiUtils.showLongToast(context, StringRes.downloadStarted);
        } catch (IllegalArgumentException iae) {
            UiUtils.showLongToast(context, StringRes.downloadFailed);
            iae.printStackTrace();
        }
    }

    public static void shareEntity(final Context context, final AttachmentProvider provider,
                                   final BinderFeed entity, final ShareCallback callback) {
        if (entity == null) {
            return;
        }
        // The resource is chosen in order: the original resource, then the resource, then the
        // original resource of the entity's file. It may still be null, and dispatchShare handles
        // that case. The pages always come from the entity.
        List<Page> pages = entity.getPages();
        Resource file = entity.getOriginalResource();
        if (file == null) {
            file = entity.getResource();
        }
        if (file == null) {
            Document2 doc = entity.getFile();
            if (doc != null) {
                file = doc.getOriginalResource();
            }
        }
        // Feed entities never force the PDF and always allow the chooser dialog.
        dispatchShare(context, pages, file, provider, callback, false, true);
    }

    public static void shareFile(final Context context, final AttachmentProvider provider,
                                 final Document2 file, final ShareCallback callback) {
        shareFileWithFlag(context, provider, file, true, callback);
    }

    public static void shareFileWithFlag(final Context context, final AttachmentProvider provider,
                                 final Document2 file, boolean withShareOption,
                                         final ShareCallback callback) {
        // With a null document nothing happens and the callback is not called.
        if (file == null) {
            return;
        }
        List<Page> pages = file.getPages();
        Resource file2 = file.getOriginalResource();
        boolean onlySharePdfAvailable = false;
        // A pending signature file that has a converted PDF is shared as that PDF only. Every
        // signature file skips the chooser, even when the caller asked for it.
        if (file instanceof SignatureFile) {
            SignatureFile sigFile = (SignatureFile) file;
            if (sigFile.isPending() && sigFile.getConvertedPdfResource() != null) {
                file2 = sigFile.getConvertedPdfResource();
                onlySharePdfAvailable = true;
            }
            // No share option dialog for signature files
            withShareOption = false;
        }
        dispatchShare(context, pages, file2, provider, callback, onlySharePdfAvailable, withShareOption);
    }

    public static void shareDocument(final Context context, final AttachmentProvider provider,
                                     final Page page, final ShareCallback callback) {
        // Always allows the chooser, subject to the signature-file override.
        shareDocumentWithFlag(context, provider, page, true, callback);
    }

    public static void shareDocumentWithFlag(final Context context, final AttachmentProvider provider,
                                     final Page page, boolean withShareOption, final ShareCallback callback) {
        if (page == null) {
            return;
        }
        // The page's document goes through the same path; a page with no document stops at the
        // null check in shareFileWithFlag.
        final Document2 file = page.getFile();
        shareFileWithFlag(context, provider, file, withShareOption, callback);
    }

    public static void shareSignature(final Context context, final AttachmentProvider provider,
                                      final SignatureFile file, final ShareCallback callback) {
        if (file == null) {
            return;
        }
        // Always shares getConvertedPdfWithCocResource as a whole file and ignores the pages. If
        // that resource is null, shareWholeFile returns without calling back.
        dispatchShare(context, file.getPages(), file.getConvertedPdfWithCocResource(), provider, callback, true, false);
    }

    public static void downloadWithFallback(Context context, String url, String fileName) {
        Uri uri = Uri.parse(url);
        // Uri.parse and the Request constructor sit outside the try block, so an unsupported URL's
        // IllegalArgumentException reaches the caller. The file name is used as given, without
        // sanitizing.
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        try {
            try {
                // If the first enqueue throws SecurityException, the same request is queued again
                // with the plain visible-notification setting.
                downloadManager.enqueue(request);
            } catch (SecurityException e) {
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                downloadManager.enqueue(request);
            }
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from either enqueue opens the app details screen for the
            // downloads provider package; the download is not retried.
            openAppSettings(context, "com.android.providers.downloads");
        }
    }

    /**
     * Returns false when starting the settings screen throws. FLAG_ACTIVITY_NEW_TASK lets the
     * start work from a context that is not an Activity.
     */
    private static boolean openAppSettings(Context context, String packageName) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.parse("package:" + packageName);
            intent.setData(uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Decision order: a forced PDF is shared whole. With pages present, a first page of type 0
     * sends every page as one PDF link; annotated pages with options allowed open the chooser;
     * otherwise the file is shared whole if present, else one page or all pages. Without pages the
     * file is shared whole, and a null file reports nothing.
     */
    private static void dispatchShare(Context context, List<Page> pages, Resource file, AttachmentProvider provider, ShareCallback callback, boolean onlySharePdfAvailable, boolean withShareOption) {
        if (onlySharePdfAvailable) {
            shareWholeFile(file, callback);
        } else if (pages != null && pages.size() > 0) {
            // Only the first page's type is checked; type 0 produces a page-list link even when a
            // file resource exists.
            if (pages.get(0).getPageType() == 0) {
                shareMultiplePages(pages, callback);
            } else if (PageHelper.anyHasAnnotations(provider, pages) && withShareOption) {
                showShareChooser(context, pages, file, callback);
            } else {
                if (file != null) {
                    shareWholeFile(file, callback);
                } else {
                    if (pages.size() == 1) {
                        shareSinglePage(pages.get(0), callback);
                    } else {
                        shareMultiplePages(pages, callback);
                    }
                }
            }
        } else {
            shareWholeFile(file, callback);
        }
    }

    private static void showShareChooser(Context context, List<Page> pages, Resource file, ShareCallback callback) {
        // The dialog offers two actions keyed 101 (share pages) and 102 (share original file), and
        // the click handler compares adapter.getItemId(position) against those keys.
        AlertDialogBuilder builder = new AlertDialogBuilder(context, StyleIds.shareDialog);

        final SparseIntArray items = new SparseIntArray();
        items.put(101, StringRes.sharePages);
        items.put(102, StringRes.shareOriginalFile);
        ArrayAdapter adapter = AndroidUtils.createAdapter(context, items);
        builder.setListAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        int action = (int)adapter.getItemId(position);
                        if (action == 101) {
                            shareMultiplePages(pages, callback);
                        } else if (action == 102) {
                            // With no file resource, the original-file choice falls back to page
                            // links in the same way as dispatchShare.
                            if (file != null) {
                                shareWholeFile(file, callback);
                            } else {
                                if (pages.size() == 1) {
                                    shareSinglePage(pages.get(0), callback);
                                } else {
                                    shareMultiplePages(pages, callback);
                                }
                            }
                        }
                    }
                }
        );

        // Cancel only dismisses the dialog; the callback is never called.
        builder.setNegativeButton(StringRes.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.showDialog();
    }

    private static void shareSinglePage(Page page, ShareCallback callback) {
        if (page == null) {
            return;
        }
        // The link has the form "/sequence/id?d=": sequence 7 with background 3 gives "/7/3?d=",
        // reported with a one-element list and isOnePage true.
        int pageType = page.getPageType();
        String pagesShareLink;
        if (pageType == 30
                || pageType == 70
                || pageType == 20) {
            // These page types are shared by their vector instead of the background
            pagesShareLink = "/" + page.getSequence() + "/" + page.getVector() + "?d=";
        } else {
            pagesShareLink = "/" + page.getSequence() + "/" + page.getBackground() + "?d=";
        }

        if (callback != null) {
            List<Page> pages = Arrays.asList(page);
            callback.onPagesLinkReady(pagesShareLink, pages, true);
        }
    }

    private static void shareWholeFile(Resource file, ShareCallback callback) {
        if (file == null) {
            return;
        }
        // Example: sequence 42 gives "/42?d=".
        String filesShareLink = "/" + file.getSequence() + "?d=";
        if (callback != null) {
            callback.onFileLinkReady(filesShareLink, file);
        }
    }

    private static void shareMultiplePages(List<Page> pages, ShareCallback callback) {
        if (pages == null) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        // Joins the sequences with commas: pages 3, 4 and 9 give
        // "/download?d=&type=pdf&pages=3,4,9".
        for (int i = 0; i < pages.size(); i++) {
            builder.append(pages.get(i).getSequence());
            builder.append(",");
        }
        String pageSeqs = builder.toString();
        // Drops the trailing comma, so the list must not be empty: with no pages, substring(0, -1)
        // would throw. dispatchShare and the chooser reach here only with at least one page.
        pageSeqs = pageSeqs.substring(0, pageSeqs.length() - 1);
        String pagesShareLink =  "/download?d=&type=pdf&pages=" + pageSeqs;
        if (callback != null) {
            callback.onPagesLinkReady(pagesShareLink, pages, false);
        }
    }

}
