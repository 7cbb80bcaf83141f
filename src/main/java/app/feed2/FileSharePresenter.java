/*
 * Presenter base that shares, opens, emails and deletes binder files through fileInteractor3,
 * which initInteractor creates and cleanup clears. shareFile and fetchPublicViewUrlForShare build
 * a link from the domain, the binder object id, the given binder id and the tail of the returned
 * download URL, then show it on the view. openPublicView requests a page's public URLs and
 * remembers that page in pendingFiles. A later ActionResult with code 112 and link type 1 emails
 * the remembered page to the collected addresses and then clears pendingFiles. getAttachments
 * answers AttachmentProvider queries through attachmentInteractor.
 */
package app.feed2;

import app.ApplicationDelegate;
import app.feature.FeatureConfigHolder;
import app.feed.model.ActionResult;
import app.files.AttachmentProvider;
import app.livechat.MEPClientDelegate;

import android.text.TextUtils;

import binder.file.BinderFileView;

import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Element2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.interactor.BinderContentInteractor2;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor5;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.binder.model.interactor.RecordingUrlRequest;
import com.belrazo.mepsdk.contact2.ContactInfo;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * An abstract class which provides methods sharing files, etc.
 *
 * @param <T> the model type
 */
public abstract class FileSharePresenter<T extends EntityBase> extends BinderPresenter<BinderFileView, T> implements BinderContentInteractor2.BinderFilesListener, AttachmentProvider {
    private static final String TAG = "a";
    protected BinderContentInteractor2 fileInteractor3;


    /**
     * Set by a successful openPublicView and cleared when the email request ends, whether it
     * succeeds or fails. While null, a link-email event sends nothing.
     */
    private List<Page> pendingFiles = null;
    /** Shared by getAttachments calls: each subscribeElements drops the list request of the call before. */
    private final BinderInteractor5 attachmentInteractor = new PageProfileInteractorImpl();

    /**
     * share the first of the given files by its public view url
     */
    public void shareFile(final String binderId, final List<Page> files, boolean keepName) {

        if(files == null || files.isEmpty()) return;

        // Only the first page decides the name, but the whole list goes to getPublicViewUrl.
        final Page binderPage = files.get(0);
        final Document2 file = binderPage.getFile();
        String fileName = file != null ? file.getName() : "";
        if(TextUtils.isEmpty(fileName)) {
            fileName = String.valueOf(binderPage.getSequence());
        }

        if(binderPage.getPageType() == 70) {
            fileName += ".mp4";
        }

        // The name is cut at its first dot. A file named report.v2.docx becomes report.pdf, and a
        // nameless page with sequence 7 and page type 70 becomes 7.mp4 and then 7.pdf.
        if(!keepName) {
            if(fileName.contains(".")) {
                fileName = fileName.substring(0, fileName.indexOf("."));
            }

            fileName += ".pdf";
        }

        final String finalName = fileName;

        if(view != null) {
            view.showProgress();
        }
        // The file list argument is null here, so the request rests on the pages alone.
        fileInteractor3.getPublicViewUrl(null, files, new RecordingUrlRequest() {
            @Override
            public void onSuccess(String url, String thumbnail, String downloadUrl) {
                Log.d(TAG, "requestPublicViewUrl viewUrl {} pictureUrl {} downloadUrl {}", url, thumbnail, downloadUrl);

                final String viewPublicUrl = ApplicationDelegate.getInstance().getDomainUrl() + "/board/" + binderObject.getObjectId() + binderId;
                // Keeps the download URL from its last "&t=" on. For a download URL of
                // x?id=1&t=abc, the link ends with &t=abc after the board path.
                String viewUrl = viewPublicUrl + downloadUrl.substring(downloadUrl.lastIndexOf("&t="), downloadUrl.length());

                if(view != null) {
                    view.hideProgress();
                    view.showPublicFileUrl(viewUrl, finalName, file);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", errorCode, errorMessage);

                if(view != null) {
                    view.hideProgress();
                    view.showDownloadError(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * Open the given page in a public view.
     *
     * @param binderPage The page to open.
     */
    public void openPublicView(final Page binderPage) {
        if(view != null) {
            view.showProgress();
        }

        List<Document2> files = null;
        List<Page> pages = null;
        // GIF images are requested by their file and other pages by the page itself; the other
        // list stays null.
        if(binderPage.isGifImage()) {
            files = Arrays.asList(binderPage.getFile());
        } else {
            pages = Arrays.asList(binderPage);
        }

        fileInteractor3.getPublicViewUrl(files, pages, new RecordingUrlRequest() {
            @Override
            public void onSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                if(view != null) {
                    view.hideProgress();
                    view.showPublicPageUrl(binderPage, viewUrl, pictureUrl, downloadUrl);
                }

                // Stored only after success; a failed request leaves any earlier pendingFiles in
                // place.
                pendingFiles = Arrays.asList(binderPage);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if(view != null) {
                    view.hideProgress();
                    view.showCopyError(errorCode, errorMsg);
                }
            }
        });
    }

    public void fetchPublicViewUrlForShare(final String binderId, final Resource file) {
        if (file == null) return;

        final String fileName = file.getFullFileName();

        // Uses binderInteractor instead of fileInteractor3. When binderInteractor is null, nothing
        // happens, and no progress is shown.
        if(binderInteractor != null)
        {
            if(view != null) {
                view.showProgress();
            }
            binderInteractor.fetchPublicViewUrl(file, new RecordingUrlRequest() {
                @Override
                public void onSuccess(String url, String vscreenUrl, String downloadUrl) {
                    Log.d(TAG, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}", url, vscreenUrl, downloadUrl);

                    final String viewPublicUrl = ApplicationDelegate.getInstance().getDomainUrl() + "/board/" + binderObject.getObjectId() + binderId;
                    String viewUrl = viewPublicUrl + downloadUrl.substring(downloadUrl.lastIndexOf("&t="), downloadUrl.length());

                    if (view != null) {
                        view.showPublicFileUrl(
                                viewUrl,
                                fileName,
                                file.getResourceFile());
                        view.hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "fetchPublicViewUrlForShare errorCode = {}, message = {}", errorCode, errorMessage);
                    if (view != null) {
                        view.showDownloadError(errorCode, errorMessage);
                        view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void onOfflineChanged(boolean offline) {
        // A fresh fileInteractor3 is created each time the offline state changes, after the base
        // class has reacted.
        super.onOfflineChanged(offline);
        // init interactor
        initInteractor();
    }

    /**
     * delete the given file
     */
    public void deleteFile(Document2 file) {
        // A null file is logged and ignored; the outcome of the delete is only logged and never
        // shown on the view.
        if(file == null) {
            Log.w(TAG, "< file> cannot be null!");
            return;
        }

        fileInteractor3.deleteFiles(Arrays.asList(file), new Callback<Void>() {
            @Override
            public void onSuccess(Void entity) {
                Log.e(TAG, "deleteFile(), success!");
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                Log.e(TAG, "deleteFile(), errorCode={}, message={}", errorCode, errorMessage);
            }
        });
    }

    @Override
    public void cleanup() {
        super.cleanup();
        // Clears the listeners that getAttachments registered on the shared attachmentInteractor.
        attachmentInteractor.clearListeners();
        // After cleanup, fileInteractor3 is null until initInteractor runs again. The share,
        // delete and email calls need it.
        if (this.fileInteractor3 != null) {
            this.fileInteractor3.clearState();
            this.fileInteractor3 = null;
        }
    }

    public abstract void bindItem(T t);

    @Override
    public List<Element2> getAttachments(Page page) {
        // The AtomicReference only serves as a holder the anonymous callback can write into.
        final AtomicReference<List<Element2>> result = new AtomicReference<>(new ArrayList<>());
        // Points the shared interactor at this page without a separate listener object.
        attachmentInteractor.registerListener(page, null);
        attachmentInteractor.subscribeElements(new Callback<List<Element2>>() {
            @Override
            public void onSuccess(List<Element2> entity) {
                result.set(entity);
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                Log.e(TAG, "subscribeElements(), errorCode={}, message={}", errorCode, errorMessage);
            }
        });

        // subscribeElements sends its request as synchronous, so the callback has run: this page's list,
        // or an empty one if the request failed.
        return result.get();
    }

    /**
     * @return always false: the error is not handled here.
     */

    public boolean handleError(final int errorCode, String message) {
        FeatureConfigHolder.getNotifyConfig();
        return false;
    }

    public void initInteractor() {
        // Binds the new interactor to binderObject, with this presenter as its files listener, and
        // sets the chat content handler as its copier.
        fileInteractor3 = new BinderFileFolderInteractor();
        fileInteractor3.initializeWithDefaults(binderObject, this, null);
        fileInteractor3.setCopier(MEPClientDelegate.getChatContentHandler());
    }

    @Override
    @Subscribe
    public void onSubscribeEvent(ActionResult actionResult) {
        if (actionResult.getCode() == 112) {
            // The link type is read from the extras under email_public_link_type, and only type 1
            // sends an email here.
            int linkType = actionResult.getExtras().getInt("email_public_link_type");

            // The payload is cast without a check to a ContactInfo list; a null payload gives an
            // empty address list.
            List<ContactInfo> receiverList = (List<ContactInfo>) actionResult.getPayload();
            List<String> emails = new ArrayList<>();
            if (receiverList != null) {
                for(ContactInfo contactInfo : receiverList) {
                    emails.add(contactInfo.getEmail());
                }
            }

            if (linkType == 1) {
                if (pendingFiles == null) {
                    return;
                }

                // Sends the remembered pages to the collected addresses. Because pendingFiles is
                // cleared on both outcomes, each openPublicView allows one such email.
                fileInteractor3.emailPublicViewUrl(null, null, pendingFiles, emails, null, new Callback<Void>() {
                    @Override
                    public void onSuccess(Void entity) {
                        Log.d(TAG, "emailPublicViewUrl onCompleted");
                        pendingFiles = null;
                    }

                    @Override
                    public void onError3(int errorCode, String errorMessage) {
                        Log.e(TAG, "emailPublicViewUrl errorCode = {}, message = {}", errorCode, errorMessage);
                        pendingFiles = null;
                    }
                });
            }
        }

        // Reached for every event except a link-type-1 email event with no pending page, which
        // returns earlier.
        super.onSubscribeEvent(actionResult);
    }

    /**
     * By default no link is handled here.
     */
    public boolean onLinkAction(String link, String deeplink, String data) {
        return false;
    }
}
