/*
 * Declares the host for sharing content in a meeting: files, images, video, links, web notes,
 * whiteboards and locations can be shared, a share can be quit or ended, and the host exposes its
 * sharing fragment, annotator and current page. Operations report their results asynchronously
 * through MeetCallback, while annotation and sharing events go out through an AnnotationListener
 * set with setListener.
 */
package app.talvavia;

import android.graphics.RectF;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import app.chat.settings.ChatActionHandler;

import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.DefaultEntity;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityTree;
import com.belrazo.meetsdk.TalvaViaComponent;
import com.belrazo.meetsdk.MeetCallback;

import meet.page.SharingPageFragment;

import java.util.List;
import java.util.Map;

/**
 * AnnotationListener callbacks identify their source as a TalvaViaComponent, the supertype of this
 * interface.
 */
public interface AnnotationHostView extends TalvaViaComponent {
    /**
     * Page fragment listeners are added and removed in pairs with the method below.
     */
    void addPageListener(final SharingPageFragment sharePageFragment);

    void removePageListener(final SharingPageFragment sharePageFragment);

    interface AnnotationListener {
        void onRefresh();

        void onAnnotationAdded(TalvaViaComponent fragment);

        void onAnnotationDeleted(TalvaViaComponent fragment);

        void onAnnotationUpdated(TalvaViaComponent fragment, Object annotation);

        void onAnnotationChanged(TalvaViaComponent fragment, Object annotation);

        /**
         * Selection reports whether an annotation is selected, together with its bounding box.
         */
        void onAnnotationSelected(TalvaViaComponent fragment, boolean selected, RectF boundingBox);

        void onAnnotationRemoved(TalvaViaComponent fragment);

        /**
         * A drawn element carries its bounding box, its element type and whether it needs saving.
         */
        void onAnnotationDrawn(TalvaViaComponent fragment, RectF boundingBox, annotation.ElementType2 eType, boolean needSave);

        void onSharingPrepared(TalvaViaComponent fragment);
    }

    interface CompletionListener {
        void onComplete();
    }

    void setHostListener(ChatActionHandler mChatActionHandler);

    /**
     * Readiness comes back as a Boolean through the callback rather than as a return value.
     */
    void isReady(MeetCallback<Boolean> callback);

    void addFiles(String mFolderId, List<Document2> mFileList, MeetCallback<Void> callback);

    void close(MeetCallback<Void> callback);

    void uploadImage(Uri mImageUri, String type, MeetCallback<Void> callback);

    void shareVideoFile(Uri uri, String title, MeetCallback<Void> callback);

    void shareUrlFile(String webUrl, String title, MeetCallback<Void> callback);

    void shareExistedFile(MeetCallback<Void> callback);

    void startShareWithPage(Page page, MeetCallback<Void> callback);

    void shareFile(String filePath, MeetCallback<Void> callback);

    void shareFile(Uri uri, MeetCallback<Void> callback);

    void shareFileForAgent(DefaultEntity agent, EntityTree agentFile, MeetCallback<Void> callback);

    void shareBinderFiles(String binderName, List<Document2> binderFiles, MeetCallback<Void> callback);

    void shareWebNote(String filePath, String fileName, MeetCallback<Void> callback);

    void shareWhiteBoardWithFileName(long width, long height, String title, MeetCallback<Void> callback);

    /**
     * Coordinates are passed as long values, alongside a display address and extra string
     * properties.
     */
    void shareGeoLocation(String filePath, String fileName, long lat, long lng, String address, Map<String, String> properties, MeetCallback<Void> callback);

    void quitShare(MeetCallback<Void> callback);

    void endShare(MeetCallback<Void> callback);

    void deleteCurrentPage(MeetCallback<Boolean> callback);

    Fragment createSharingFragment();

    /**
     * The annotator returned is the AnnotationTool, which is itself an SDK MeetAnnotator.
     */
    AnnotationTool getAnnotator();

    Page getSharingPage();

    /**
     * Sharing events from the shared page: laser moves and the sharing life cycle.
     */
    void onLaserPointerMoved(String id, long locationX, long locationY);

    void onSharingStarted();

    void onSharingPrepared();

    void onSharingCleared();

    void onSharingFinished();

    void setListener(AnnotationListener listener);
}
