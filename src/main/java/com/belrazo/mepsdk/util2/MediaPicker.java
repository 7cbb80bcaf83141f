/*
 * Turns a finished picker or camera activity result into a Message for AsyncMessageTask, then
 * passes the task's result to a Callback. handleActivityResult dispatches on the request code:
 * most codes wrap the send in the listener given to AndroidUtils.showConfirmIfBound, while code 8
 * sends at once. Each sender builds a Message with what 1011 and an arg1 that differs per source,
 * carrying the picker Intent in its Bundle or a file path in a Payload. sendMessageAsync runs the
 * task and, on completion, dismisses the ProgressHelper progress before calling back. The camera
 * senders first move a fixed capture file to a timestamped name under the binder data path.
 */
package com.belrazo.mepsdk.util2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.ApplicationDelegate;

import app.contact.vcard.AsyncMessageTask;
import com.belrazo.mepsdk.alerts.ProgressHelper;

/**
 * Handles the results returned by media pickers.
 */
public class MediaPicker {
    private static final String logTag = "b0";

    /**
     * Receives the Message the task hands to onPostExecute. A null callback is allowed, and the
     * result is then dropped.
     */
    public interface Callback {
        void onResult(Message msg);
    }

    public static File getCacheDirectory() {
        return ApplicationDelegate.getContext().getCacheDir();
    }

    /**
     * Appends ".jpg" to the id, so "abc" names abc.jpg in the app cache directory. Only a File
     * path is built; nothing is written. A null or empty id throws IllegalArgumentException.
     */
    public static File createCacheImageFile(String uniqueId) {
        if (TextUtils.isEmpty(uniqueId)) {
            throw new IllegalArgumentException("base name must be non-empty.");
        }
        uniqueId += ".jpg";
        return new File(getCacheDirectory(), uniqueId);
    }

    /**
     * A new task is built for each message. dismiss2 runs on every completion, whether or not a
     * progress was shown; only code 12 shows one here.
     */
    private static void sendMessageAsync(Context context, Message msg, final Callback callback) {
        AsyncMessageTask task = new AsyncMessageTask(context) {
            @Override
            protected void onPostExecute(Message result) {
                ProgressHelper.dismiss2();
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        };
        task.execute(msg);
    }

    /**
     * Passes no popup flag, binder or folder to showConfirmIfBound.
     */
    public static void onActivityResult(Context context, Callback callback, int requestCode, int resultCode, Intent data) {
        handleActivityResult(context, callback, requestCode, resultCode, data, false, null, null);
    }

    public static void handleActivityResult(Context context, Callback callback, int requestCode, int resultCode, Intent data,
                                            boolean bShowPopup, UserBinder binder, Folder folder) {
        // For a result that is not OK, nothing is sent and the callback never runs. Code 6
        // additionally turns user interaction off; other codes return silently.
        if (resultCode != Activity.RESULT_OK) {
            switch (requestCode) {
                case 6: {
                    ApplicationDelegate.getInstance().setUserInteractionEnabled(false);
                    break;
                }
                default: {
                    break;
                }
            }
            return;
        }

        switch (requestCode) {
            case 3:
                // For these codes the send runs only inside the listener handed to
                // showConfirmIfBound, never directly from this method.
                AndroidUtils.showConfirmIfBound(context, bShowPopup, binder, folder,
                        (dialog, which) -> sendTakePhotoRequest(context, data, callback));
                break;
            case 2:
                AndroidUtils.showConfirmIfBound(context, bShowPopup, binder, folder,
                        (dialog, which) -> sendGalleryRequest(context, data, callback));
                break;
            case 8:
                sendInsertPictureRequest(context, data, callback);
                break;
            case 10:
                AndroidUtils.showConfirmIfBound(context, bShowPopup, binder, folder, (dialog, which) -> sendDocumentRequest(context, data, callback));
                break;
            case 12:
                AndroidUtils.showConfirmIfBound(context, bShowPopup, binder, folder,
                        (dialog, which) -> {
                            // The progress shown here is dismissed by sendMessageAsync when the
                            // task finishes.
                            ProgressHelper.showProgress(context, false);
                            sendPickPhotosRequest(context, data, callback);
                        });
                break;
            case 5:
                AndroidUtils.showConfirmIfBound(context, bShowPopup, binder, folder,
                        (dialog, which) ->sendPickRequest(context, data, callback));
                break;
            case 6:
                AndroidUtils.showConfirmIfBound(context, bShowPopup, binder, folder, (dialog, which) -> sendTakeVideoRequest(context, data, callback));
                break;
            default:
                break;
        }
    }

    /**
     * A null Intent returns without sending, so the callback never runs. The Payload stays empty
     * and the Intent goes in the Bundle under "data".
     */
    public static void sendDocumentRequest(Context context, Intent data, Callback callback) {
        if (data == null) {
            return;
        }
        Message msg = Message.obtain(null, 1011);
        msg.arg1 = 8;
        AsyncMessageTask.Payload payload = new AsyncMessageTask.Payload();
        msg.obj = payload;
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", data);
        msg.setData(bundle);
        sendMessageAsync(context, msg, callback);
    }

    private static void sendInsertPictureRequest(Context context, Intent data, Callback callback) {
        if (data == null) {
            return;
        }

        // Besides a non-null Intent, this path needs the Intent's data URI. Without it, the event
        // is logged and nothing is sent.
        Uri selectedImage = data.getData();
        if (selectedImage == null) {
            Log.e(logTag, "onInsertPictureRequest(), it does not work well on some devices.");
            return;
        }

        Message msg = Message.obtain(null, 1011);
        msg.arg1 = 7;
        AsyncMessageTask.Payload payload = new AsyncMessageTask.Payload();
        msg.obj = payload;
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", data);
        msg.setData(bundle);
        sendMessageAsync(context, msg, callback);
    }

    /**
     * Unlike the document and insert-picture paths, there is no null check: a null Intent is put
     * under "data" as-is and the message is still sent.
     */
    private static void sendGalleryRequest(Context context, Intent data, Callback callback) {
        Message msg = Message.obtain(null, 1011);
        msg.arg1 = 6;
        AsyncMessageTask.Payload payload = new AsyncMessageTask.Payload();
        msg.obj = payload;
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", data);
        msg.setData(bundle);
        sendMessageAsync(context, msg, callback);
    }

    /**
     * Each URI from FileUtils.getUris becomes its own Intent carrying that URI as data. No Payload
     * is attached, so msg.obj stays null. A null Intent still sends an empty list, so the callback
     * still runs.
     */
    private static void sendPickPhotosRequest(Context context, Intent data, Callback callback) {
        Message msg = Message.obtain(null, 1011);
        msg.arg1 = 2;

        Bundle bundle = new Bundle();
        // we need to convert URI that supported by SAF to old Intent
        ArrayList<Intent> intentList = new ArrayList<>();
        if (data != null) {
            List<Uri> uriList = FileUtils.getUris(data);
            Log.d(logTag, "onPickPhotosViaSAFRequest(), uriList={}", uriList);
            for (Uri uri: uriList) {
                Intent intent = new Intent();
                intent.setData(uri);
                intentList.add(intent);
            }
        }
        // Stored with putSerializable as a list. A reader of "data" for arg1 2 gets a list of
        // Intents, not the single Parcelable Intent the other senders store under the same key.
        bundle.putSerializable("data", intentList);
        bundle.putBoolean("original_size", true);
        msg.setData(bundle);
        sendMessageAsync(context, msg, callback);
    }

    /**
     * No Payload is attached, so msg.obj is null and only the Bundle carries the picker Intent.
     */
    private static void sendPickRequest(Context context, Intent data, Callback callback) {
        Message msg = Message.obtain(null, 1011);
        msg.arg1 = 4;
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", data);
        msg.setData(bundle);
        sendMessageAsync(context, msg, callback);
    }

    /**
     * Moves the fixed taken_picture.jpg to an IMG_ name with a millisecond timestamp, and passes
     * that path in the Payload. No Bundle is set. If the move throws IOException, the trace is
     * printed, filePath is left unset and the message is still sent.
     */
    private static void sendTakePhotoRequest(Context context, Intent data, Callback callback) {
        Log.d(logTag, "onTakePhotoRequest()");
        Message msg = Message.obtain(null, 1011);
        msg.arg1 = 1;
        AsyncMessageTask.Payload payload = new AsyncMessageTask.Payload();

        File file = new File(ApplicationDelegate.getBinderDataPath(), "taken_picture.jpg");
        // SimpleDateFormat here uses the default locale and time zone, so the name reflects local
        // time.
        String fileName = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date()) + ".jpg";
        File newFile = new File(ApplicationDelegate.getBinderDataPath(), fileName);

        try {
            FileUtilsCompat.moveFile(file, newFile);
            payload.filePath = newFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        msg.obj = payload;
        sendMessageAsync(context, msg, callback);
    }

    /**
     * User interaction is disabled first, on every call. Any failure in moving the file or
     * building the intent is printed, user interaction is enabled again and nothing is sent, so
     * the callback never runs.
     */
    private static void sendTakeVideoRequest(Context context, Intent data, Callback callback) {
        ApplicationDelegate.getInstance().setUserInteractionEnabled(false);
        File file = new File(ApplicationDelegate.getBinderDataPath(), "taken_video.mp4");

        String fileName = "VID_" + new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date()) + ".mp4";
        File newFile = new File(ApplicationDelegate.getBinderDataPath(), fileName);

        Message msg = Message.obtain(null, 1011);
        msg.arg1 = 5;
        AsyncMessageTask.Payload payload = new AsyncMessageTask.Payload();
        Bundle bundle = new Bundle();

        try {
            FileUtilsCompat.moveFile(file, newFile);
            payload.filePath = newFile.getAbsolutePath();
            // Intent.parseUri on a plain file: URI string returns a view Intent whose data is that
            // URI; this becomes the "data" entry the task receives.
            Intent intent = Intent.parseUri(newFile.toURI().toString(), 0);
            bundle.putParcelable("data", intent);
            msg.setData(bundle);
            msg.obj = payload;
            sendMessageAsync(context, msg, callback);
        } catch (Exception e) {
            // parseUri also throws URISyntaxException
            e.printStackTrace();
            ApplicationDelegate.getInstance().setUserInteractionEnabled(true);
        }
    }
}
