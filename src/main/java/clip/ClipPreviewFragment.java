/*
 * Shows a recorded video clip before it is sent. The fragment reads the clip path, length, name,
 * target entity and folder from its arguments in onCreate. In onViewCreated it probes the file for
 * duration, dimensions and a frame, writes background and thumbnail JPEGs next to it, and fills
 * the thumbnail and info views. A presenter is built only when an entity argument is present; it
 * is attached once the views are ready, detached in onDestroyView and cleaned up in onDestroy.
 * Play opens the file through a content Uri, while cancel and consumeBackPress delete the clip
 * file.
 */
package clip;

import app.ApplicationDelegate;
import app.binder.controller.ChatController;
import app.binder.support.SharedCache;
import app.chat.settings.ChatConfig;
import app.contact.vcard.AsyncMessageTask;
import app.pdf.form.MediaInfo;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseActivity;
import app.ui.BaseFragment2;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.mepsdk.alerts.AlertDialogFragment;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.util2.BitmapUtils;
import com.belrazo.mepsdk.util2.FileUris;
import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import java.io.File;
import java.io.IOException;

/**
 * Subclasses supply the send action. This class handles play, cancel and back, and implements the
 * view callbacks the presenter reports into.
 */
public abstract class ClipPreviewFragment extends BaseFragment2 implements ClipPreviewView, View.OnClickListener, BaseActivity.BackPressHandler {
    private static final String TAG36 = "a";
    /**
     * Set only when the entity argument unwraps to an EntityVO, and then it carries just that
     * object id.
     */
    private BinderEntity entity = null;
    private ChatController chatController;
    protected ClipPreviewPresenter presenter;
    /**
     * readArguments always creates this, so it is non-null after onCreate even when there are no
     * arguments.
     */
    protected MediaInfo mediaInfo;
    /**
     * Stays null unless the folder argument unwraps to a BinderFolderVO; it is then passed to
     * createClip as the target folder.
     */
    protected Folder folder = null;

    private ImageView thumbnailView;
    private TextView infoText;
    private Button sendButton;
    private Button cancelButton;
    private ChatConfig chatSession;

    /**
     * Called on cancel and on back. A failed delete is only printed and is never reported to the
     * user.
     */
    private void deleteClipFile() {
        if (mediaInfo != null) {
            if (!TextUtils.isEmpty(mediaInfo.getPath())) {
                Log.i(TAG36, "deleting clip: {}", mediaInfo.getPath());
                try {
                    FileUtilsCompat.forceDelete(new File(mediaInfo.getPath()));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Must run before onViewCreated, which reads mediaInfo and attaches the presenter built here.
     * Missing keys fall back to a zero length and an empty name and path.
     */
    private void readArguments() {
        mediaInfo = new MediaInfo();
        Bundle bundle = super.getArguments();
        if (bundle != null) {
            mediaInfo.setLength(bundle.getLong("duration", 0));
            mediaInfo.setName(bundle.getString("recordName", ""));
            mediaInfo.setPath(bundle.getString("path", ""));
            // Only the object id of the unwrapped EntityVO is copied into a fresh BinderEntity.
            Object object = Parcels.unwrap(bundle.getParcelable("entity"));
            if (object instanceof EntityVO) {
                entity = new BinderEntity();
                entity.setObjectId(((EntityVO) object).getObjectId());
            }
            object = Parcels.unwrap(bundle.getParcelable("folder"));
            if (object != null && object instanceof BinderFolderVO) {
                folder = ((BinderFolderVO) object).toBinderFolder();
            }
        }
        // Without an entity no presenter is created, so presenter attach, send and cleanup are all
        // skipped.
        if (entity != null) {
            presenter = new ClipPreviewPresenterImpl();
            presenter.initialize(entity);
            // The controller is looked up in the shared cache under the board id with the key
            // ChatController and may be absent, in which case chatSession stays null.
            ChatController controller = (ChatController) SharedCache.getInstance().get(entity.getUserBoard().getBoardId(), "ChatController");
            chatController = controller;
            if (controller != null) {
                chatSession = controller.getConfig();
            }
        }
    }

    /**
     * Extraction must come before updateViews, because it fills the length and thumbnail path that
     * the views display.
     */
    private void refreshClip() {
        extractClipMetadata(mediaInfo);
        updateViews();
    }

    private void updateViews() {
        // isDetached keeps this from writing into the views of a fragment that is no longer
        // attached.
        if (mediaInfo == null || isDetached()) {
            return;
        }

        thumbnailView.setImageDrawable(Drawable.createFromPath(mediaInfo.getThumbnailPath()));

        String fileSize = null;
        if (!TextUtils.isEmpty(mediaInfo.getPath())) {
            File file = new File(mediaInfo.getPath());
            if (file.exists()) {
                fileSize = FileUtilsCompat.byteCountToDisplaySize(FileUtilsCompat.sizeOf(file));
            }
        }

        // When the path is empty or the file is missing, the size shows as 0, so the text reads
        // the elapsed time followed by " | 0".
        if (TextUtils.isEmpty(fileSize)) {
            fileSize = "0";
        }
        // The elapsed time comes from mediaInfo's length, which extraction may have replaced with
        // the file's own duration.
        infoText.setText(String.format("%s | %s",
                AndroidUtils.formatElapsedTime(mediaInfo.getLength()), fileSize));
    }

    /**
     * Fills the length, width, height, background path and thumbnail path of clipInfo from the
     * file itself. An empty path or a missing file leaves clipInfo unchanged, and any exception
     * from the retriever is logged while the fields set so far are kept.
     */
    private void extractClipMetadata(MediaInfo clipInfo) {
        if (TextUtils.isEmpty(clipInfo.getPath())) {
            return;
        }
        File file = new File(clipInfo.getPath());
        if (!file.exists()) {
            return;
        }
        File parentDir = file.getParentFile();

        MediaMetadataRetriever extractor = new MediaMetadataRetriever();
        try {
            extractor.setDataSource(clipInfo.getPath());
            // Duration metadata is in milliseconds. A null or non-numeric value makes parseLong
            // throw, and then the length from the arguments is kept.
            String duration = extractor.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            try {
                clipInfo.setLength(Long.parseLong(duration));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // Try the frame at 0.5s first, then fall back to other frames
            Bitmap bitmap = extractor.getFrameAtTime(500 * 1000);
            if (bitmap == null) {
                // A negative time lets the retriever return any frame it considers representative.
                // The no-argument call is the last resort.
                bitmap = extractor.getFrameAtTime(-500 * 1000);
                if (bitmap == null) {
                    bitmap = extractor.getFrameAtTime();
                }
            }
            // Images are written only when some frame was obtained; otherwise the background and
            // thumbnail paths stay as they were.
            if (bitmap != null) {
                String str_width = extractor.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                try {
                    // A null width string makes parseInt throw NumberFormatException, and the
                    // width becomes 1024; height falls back the same way.
                    clipInfo.setWidth(Integer.parseInt(str_width));
                } catch (NumberFormatException e) {
                    clipInfo.setWidth(1024);
                }
                String str_height = extractor.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                try {
                    clipInfo.setHeight(Integer.parseInt(str_height));
                } catch (NumberFormatException e) {
                    clipInfo.setHeight(1024);
                }
                // Both images share the current-millisecond prefix and sit in the clip's own
                // directory.
                String filePrefix = String.valueOf(System.currentTimeMillis());
                File videoBackgroundFile = new File(parentDir, filePrefix + "background.jpg");
                // The background is saved at the size scaleToFit returns for a 1024 by 1024 bound
                // and the thumbnail at the size for 380 by 336; 85 and 90 go to the save helpers
                // as given.
                int[] size = AsyncMessageTask.scaleToFit(clipInfo.getWidth(), clipInfo.getHeight(),
                        1024, 1024);
                String path = BitmapUtils.saveScaledJpeg(bitmap, videoBackgroundFile,
                        size[0], size[1], 85);
                clipInfo.setBackgroundPath(path);
                File videoThumbFile = new File(file.getParentFile(), filePrefix + "thumbnail.jpg");
                size = AsyncMessageTask.scaleToFit(clipInfo.getWidth(), clipInfo.getHeight(),
                        380, 336);
                String thumbPath = BitmapUtils.saveThumbnailJpeg(bitmap, videoThumbFile,
                        size[0], size[1], 90);
                clipInfo.setThumbnailPath(thumbPath);
            }
        } catch (Exception e) {
            Log.e(TAG36, "createRecord()", e);
        } finally {
            try {
                // From Android Q the retriever is AutoCloseable and close is used, while earlier
                // versions offer only release. Doing this in finally frees the retriever on every
                // path, including exceptions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    extractor.close();
                } else {
                    extractor.release();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean consumeBackPress() {
        deleteClipFile();
        return false;
    }

    @Override
    public void dismiss() {
        // Finishes the hosting activity as a whole. The presenter calls this after a successful
        // upload, and cancel calls it directly.
        UiUtils.finishActivity(getActivity());
    }

    @Override
    public void showError(int errorCode, String errorMessage) {
        AndroidUtils.showUploadError(getContext(), errorCode, errorMessage);
    }

    @Override
    public void shareToBinder(Document2 clip) {
        // Opens the uploaded document in the page view for the entity, and does nothing when
        // either of them is missing.
        if (entity != null && clip != null)
            Navigator.navigateToPageView(getActivity(), entity, clip, true);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == ViewIds.btn_play) {
            // The file is handed to the player as a provider Uri built from its path.
            if (!TextUtils.isEmpty(mediaInfo.getPath())) {
                UiUtils.playMediaUri(ApplicationDelegate.getContext(), FileUris.getProviderUri(
                        ApplicationDelegate.getContext(), new File(mediaInfo.getPath())));
            }
        } else if (id == ViewIds.btn_cancel) {
            // The file is deleted before the activity finishes.
            deleteClipFile();
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read here so that mediaInfo and the presenter exist before onViewCreated
        // runs.
        readArguments();
        String message = null;
        if (getArguments() != null) {
            message = getArguments().getString("message");
        }
        // An optional message argument is shown as a dialog with an OK button, tagged
        // dialog_message.
        if (message != null && !message.isEmpty()) {
            AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
            builder.setMessage(message);
            builder.setPositiveButton(StringRes.ok, this);
            super.showDialog3(builder.create(), "dialog_message");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is stored in the inherited rootView field as well as returned.
        rootView = inflater.inflate(LayoutRes.fragment_clip_preview, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
    }

    @Override
    public void onDestroyView() {
        // The view is detached before the views are torn down, so later presenter callbacks skip
        // UI work; onDestroy then cleans up the presenter.
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(ViewIds.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity may be null once the fragment is detached, so the toolbar forwards a
                // back press only when an activity exists.
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        thumbnailView = view.findViewById(ViewIds.iv_thumbnail);
        infoText = view.findViewById(ViewIds.tv_info);
        view.findViewById(ViewIds.btn_play).setOnClickListener(this);
        sendButton = view.findViewById(ViewIds.btn_send);
        sendButton.setOnClickListener(this);
        cancelButton = view.findViewById(ViewIds.btn_cancel);
        cancelButton.setOnClickListener(this);

        // Probes the file synchronously before the presenter is attached, so the views show the
        // clip metadata first.
        refreshClip();
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

}
