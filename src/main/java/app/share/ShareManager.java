/*
 * Keeps one process-wide ShareManager that drives sharing and exporting for the item that was last
 * set. Callers set activity, session and item first, then call showShareOptions or checkAndExport.
 * Dialog choices lead to shareLink, exportPages (a PageExportTask) or exportItem (a
 * FileDownloadTask or BinderFileDownloadTask). The task references are kept so release can cancel
 * them. The manager is also the FileOpenCallback for the download tasks and logs finished
 * downloads in onFinished. Menu entries are keyed by numeric ids: 101 and 102 pick link or export,
 * 103 and 104 pick with or without annotations, 105 and 106 select the export path, and 107 to 109
 * are link actions.
 */
package app.share;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.widget.ArrayAdapter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.BroadcastActions;
import app.files.AttachmentProvider;
import app.flags.FlagManager;
import app.resources.ChatFeature;
import app.resources.StringRes;
import app.ui2.RadioChoiceDialog;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.util2.BinderFileUtil;
import com.belrazo.mepsdk.util2.PageHelper;
import com.belrazo.mepsdk.util2.PostActivityUtil;

import dialog.AlertDialogBuilder;
import util.FileNames;

import java.util.Arrays;
import java.util.List;

/**
 * T is not constrained, so every method tests item with instanceof. Types that match no branch are
 * ignored.
 */
public class ShareManager<T> implements FileOpenCallback {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built object to
     * other threads.
     */
    private volatile static ShareManager instance;

    private Activity activity;
    private AttachmentProvider session;

    private T item;

    private PageExportTask pageTask;
    private BinderFileDownloadTask downloadTask;
    private FileDownloadTask fileTask;

    private ShareManager() {
    }

    /**
     * The lock is taken only while instance is still null, so later calls return without
     * synchronizing.
     */
    public static ShareManager getInstance() {
        if (instance == null) {
            synchronized (ShareManager.class) {
                if (instance == null) {
                    instance = new ShareManager();
                }
            }
        }
        return instance;
    }

    /**
     * Logs a download once a task started with this callback ends, unless it was cancelled.
     * BinderFeed resolves to its first page's file, Page to its file, and SignatureFile and
     * Document2 to themselves. A Resource resolves no Document2, so file stays null.
     */
    @Override
    public void onFinished(boolean cancelled) {
        Document2 file = null;
        if (item == null) {
            return;
        }
        if (item instanceof Resource) {
            // do nothing
        } else if (item instanceof BinderFeed) {
            Page page = ((BinderFeed) item).getFirstPage();
            if (page != null) {
                file = page.getFile();
            }
        } else if (item instanceof Page) {
            file = ((Page) item).getFile();
        } else if (item instanceof SignatureFile) {
            file = (SignatureFile) item;
        } else if (item instanceof Document2) {
            file = (Document2) item;
        }

        // Cancelled downloads are not logged. For a Resource, or a feed without a first page, file
        // is still null when it is passed on.
        if (!cancelled) {
            PostActivityUtil.logFileDownloaded(file);
        }
    }

    /**
     * Clearing activity makes later dialog and export calls return early. Each running task is
     * cancelled with interruption and then forgotten. Session and item are kept.
     */
    public void release() {
        activity = null;
        if (pageTask != null) {
            pageTask.cancel(true);
            pageTask = null;
        }
        if (downloadTask != null) {
            downloadTask.cancel(true);
            downloadTask = null;
        }
        if (fileTask != null) {
            fileTask.cancel(true);
            fileTask = null;
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setSession(AttachmentProvider session) {
        this.session = session;
    }

    /**
     * The runtime type of item decides which branch every other method takes.
     */
    public void setItem(T item) {
        this.item = item;
    }

    /**
     * The type argument records which export follows the choice: 105 leads to exportPages and 106
     * to exportItem. "With annotations" (103) passes rendering true. For example, showMenu(105)
     * followed by tapping 104 runs exportPages(false).
     */
    private void showMenu(final int type) {
        if (activity == null) {
            return;
        }
        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        SparseIntArray items = new SparseIntArray();
        items.put(103, StringRes.with_annotations);
        items.put(104, StringRes.without_annotations);
        final ArrayAdapter<String> adapter = AndroidUtils.createAdapter(activity, items);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int idx) {
                // The adapter item id is the key put into the SparseIntArray above, not the list
                // position.
                int item = (int) adapter.getItemId(idx);
                if (item == 103) {
                    if (type == 105) {
                        exportPages(true);
                    } else if (type == 106) {
                        exportItem(true);
                    }
                } else if (item == 104) {
                    if (type == 105) {
                        exportPages(false);
                    } else if (type == 106) {
                        exportItem(false);
                    }
                }
            }
        });
        builder.setNegativeButton(StringRes.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * An empty link does nothing. With the direct-share flag on, the link goes straight to the
     * system share sheet; otherwise the copy, email and share menu is shown.
     */
    private void shareLink(String link, int type) {
        if (TextUtils.isEmpty(link)) {
            return;
        }
        if (FlagManager.getInstance().isEnabled(ChatFeature.SHARE_LINK_DIRECTLY)) {
            TextShare.shareText(link);
        } else {
            showLinkOptions(link, type);
        }
    }

    /**
     * A List item offers only the link entry and ignores showExport. A single item can also offer
     * export, which leads to the annotation menu (106) when showMenu is set, or otherwise to
     * exportItem(false). No dialog appears when there are no entries.
     */
    public void showShareOptions(
            boolean showExport, final boolean showMenu, final String link, final int linkType) {
        if (activity == null) {
            return;
        }
        if (item instanceof List) {
            AlertDialogBuilder shareTypeAlertBuilder = new AlertDialogBuilder(activity);
            shareTypeAlertBuilder.setTitle(StringRes.share);
            SparseIntArray items = new SparseIntArray();
            if (!TextUtils.isEmpty(link)) {
                items.put(101, StringRes.share_link);
            }
            final ArrayAdapter<String> adapter = AndroidUtils.createAdapter(activity, items);
            shareTypeAlertBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int position) {
                    final int item = (int) adapter.getItemId(position);
                    if (item == 101) {
                        shareLink(link, linkType);
                    }
                }
            });

            shareTypeAlertBuilder.setNegativeButton(StringRes.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            // With an empty link the list dialog would have no entries, so it is not shown.
            if (items.size() > 0) {
                shareTypeAlertBuilder.show();
            }
        } else {
            AlertDialogBuilder builder = new AlertDialogBuilder(activity);
            builder.setTitle(StringRes.share);
            SparseIntArray items = new SparseIntArray();
            if (!TextUtils.isEmpty(link)) {
                items.put(101, StringRes.share_link);
            }
            if (showExport) {
                items.put(102, StringRes.export);
            }
            final ArrayAdapter<String> adapter = AndroidUtils.createAdapter(activity, items);
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int position) {
                    final int item = (int) adapter.getItemId(position);
                    if (item == 101) {
                        shareLink(link, linkType);
                    } else if (item == 102) {
                        if (showMenu) {
                            showMenu(106);
                        } else {
                            exportItem(false);
                        }
                    }
                }
            });

            builder.setNegativeButton(StringRes.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            if (items.size() > 0) {
                builder.show();
            }
        }
    }

    /**
     * Copy (107) and share via apps (109) are always offered. Email (108) appears only when its
     * feature flag is on.
     */
    public void showLinkOptions(final String link, final int linkType) {
        if (activity == null) {
            return;
        }
        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        builder.setTitle(StringRes.share_link);
        SparseIntArray items = new SparseIntArray();
        items.put(107, StringRes.copy_link);
        if (FlagManager.getInstance().isEnabled(ChatFeature.EMAIL_LINK_SHARING)) {
            items.put(108, StringRes.email_link);
        }
        items.put(109, StringRes.share_via_apps);
        final ArrayAdapter<String> adapter = AndroidUtils.createAdapter(activity, items);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                switch ((int) adapter.getItemId(position)) {
                    case 107:
                        TextShare.copyText(link);
                        break;
                    case 108: {
                        // The broadcast is local, so only receivers in this app registered for
                        // ACTION_INVITE get the link, its type and the invite type.
                        Intent intent = new Intent(BroadcastActions.ACTION_INVITE);
                        intent.putExtra("invite_type", 9);
                        intent.putExtra("email_public_link_type", linkType);
                        intent.putExtra("email_public_link_url", link);
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                        break;
                    }
                    case 109:
                        TextShare.shareText(link);
                        break;
                }
            }
        });

        builder.setNegativeButton(StringRes.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * The annotation menu appears only if there is something extra to render: attachments on a
     * feed's first page, replies on a Document2, or annotations on a Page. Otherwise a plain
     * export runs. session is used without a null check, so it must be set first. Other item types
     * do nothing.
     */
    public void checkAndExport() {
        if (item instanceof BinderFeed) {
            Page mgoPage = ((BinderFeed) item).getFirstPage();
            // session must be non-null here. A feed with attachments on its first page gets the
            // annotation menu, which leads back to exportPages.
            if (mgoPage != null && session.getAttachments(mgoPage).size() > 0) {
                showMenu(105);
            } else {
                exportPages(false);
            }
        } else if (item instanceof Document2) {
            if (BinderFileUtil.hasReplies(session, (Document2) item)) {
                showMenu(105);
            } else {
                exportPages(false);
            }
        } else if (item instanceof Page) {
            if (PageHelper.hasAnnotations(session, (Page) item)) {
                showMenu(105);
            } else {
                exportPages(false);
            }
        }
    }

    /**
     * Builds one PageExportTask per call over the item's pages; a lone Page becomes a one-element
     * list. rendering becomes the task's Boolean argument. pageTask is overwritten, so release
     * cancels only the most recent export.
     */
    private void exportPages(boolean rendering) {
        if (activity == null) {
            return;
        }
        if (item == null) {
            return;
        }
        if (item instanceof BinderFeed) {
            pageTask = new PageExportTask(activity, session, ((BinderFeed) item).getPages());
            pageTask.execute(rendering);
        } else if (item instanceof Document2) {
            List<Page> pages = ((Document2) item).getPages();
            pageTask = new PageExportTask(activity, session, pages);
            pageTask.execute(rendering);
        } else if (item instanceof Page) {
            List<Page> pages = Arrays.asList((Page) item);
            pageTask = new PageExportTask(activity, session, pages);
            pageTask.execute(rendering);
        }
    }

    /**
     * Picks a download by item type. A Resource is fetched directly, a feed or page exports its
     * page, a SignatureFile picks one of its PDF resources, and a Document2 uses its original
     * resource or else its first page. SignatureFile is assignable to Document2, as onFinished
     * shows, so its branch must stay before the Document2 branch.
     */
    private void exportItem(boolean rendering) {
        if (activity == null) {
            return;
        }
        if (item == null) {
            return;
        }
        if (item instanceof Resource) {
            fileTask = new FileDownloadTask(activity, (Resource) item, rendering, this);
            fileTask.execute();
        } else if (item instanceof BinderFeed) {
            Page page = ((BinderFeed) item).getFirstPage();
            if (page != null) {
                downloadTask = new BinderFileDownloadTask(activity, session, page, this);
                downloadTask.execute(rendering);
            }
        } else if (item instanceof Page) {
            downloadTask = new BinderFileDownloadTask(activity, session, (Page) item, this);
            downloadTask.execute(rendering);
        } else if (item instanceof SignatureFile) {
            // With a preview, the user picks between the converted PDF and the
            // getConvertedPdfWithCocResource variant. Both are saved under the sanitized display
            // name plus ".pdf". A choice whose resource is null does nothing.
            if (BinderFileUtil.hasSignaturePreview((SignatureFile) item)) {
                RadioChoiceDialog choiceDialog = new RadioChoiceDialog(activity);
                choiceDialog.setListener(new RadioChoiceDialog.SelectionListener() {
                    @Override
                    public void onFirstSelected() {
                        Resource psItem = ((SignatureFile) item).getConvertedPdfResource();
                        if (psItem != null) {
                            fileTask = new FileDownloadTask(activity, psItem, rendering, ShareManager.this);
                            String fileName = FileNames.sanitize(((SignatureFile) item).getDisplayName()) + ".pdf";
                            fileTask.setFileName(fileName);
                            fileTask.execute();
                        }
                    }

                    @Override
                    public void onSecondSelected() {
                        Resource psItem = ((SignatureFile) item).getConvertedPdfWithCocResource();
                        if (psItem != null) {
                            fileTask = new FileDownloadTask(activity, psItem, rendering, ShareManager.this);
                            String fileName = FileNames.sanitize(((SignatureFile) item).getDisplayName()) + ".pdf";
                            fileTask.setFileName(fileName);
                            fileTask.execute();
                        }
                    }
                });
                choiceDialog.show();
            } else {
                // Without a preview, the converted PDF is used, or the original resource when no
                // converted PDF exists. If neither exists, nothing is exported.
                Resource psItem = ((SignatureFile) item).getConvertedPdfResource();
                if (psItem == null) {
                    psItem = ((SignatureFile) item).getOriginalResource();
                }
                if (psItem != null) {
                    fileTask = new FileDownloadTask(activity, psItem, rendering, ShareManager.this);
                    String fileName;
                    SignatureFile signatureFile = (SignatureFile) item;
                    // A pending file that has a converted PDF is named after its display name with
                    // ".pdf". Otherwise the name comes from psItem.getFileExtension().
                    if (signatureFile.isPending() && signatureFile.getConvertedPdfResource() != null) {
                        // for pending signature file, if the converted pdf item exists, export as pdf
                        fileName = FileNames.sanitize(((SignatureFile) item).getDisplayName()) + ".pdf";
                    } else {
                        fileName = psItem.getFileExtension();
                    }
                    fileTask.setFileName(fileName);
                    fileTask.execute();
                }
            }
        } else if (item instanceof Document2) {
            Resource psItem = ((Document2) item).getOriginalResource();
            if (psItem != null) {
                fileTask = new FileDownloadTask(activity, psItem, rendering, ShareManager.this);
                fileTask.execute();
            } else {
                // no original resource, export it from the first binder page
                Page page = ((Document2) item).getFirstPage();
                downloadTask = new BinderFileDownloadTask(activity, session, page, this);
                downloadTask.execute(rendering);
            }
        }
    }
}
