/*
 * Builds and starts intents for taking a photo or video and for square-cropping an image. Photo
 * and video capture write into fixed files under the binder data path, exposed through FileUris
 * provider URIs, so each new capture overwrites the last. The photo methods grant read and write
 * access on the output URI to every activity that can handle the capture intent, and they also set
 * the grant flags on the intent. Crops go to a fixed file named cropped in the app cache, at most
 * 400 by 400 pixels.
 */
package com.belrazo.mepsdk.util2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.List;

import app.ApplicationDelegate;

public class CameraIntents {
    public static String cameraPath;

    public static Intent createCaptureIntent() {
        Context context = ApplicationDelegate.getContext();
        File photo = new File(ApplicationDelegate.getBinderDataPath(), "taken_picture.jpg");
        Uri uri = FileUris.getProviderUri(ApplicationDelegate.getContext(), photo);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Each package that can handle the capture gets an explicit grant on the output URI, so
        // whichever camera app the user picks can write the photo there.
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;

            context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return cameraIntent;
    }

    /**
     * Same as createCaptureIntent, but the photo goes to the caller's file.
     */
    public static Intent createCaptureIntentForFile(File file) {
        Context context = ApplicationDelegate.getContext();
        Uri uri = FileUris.getProviderUri(ApplicationDelegate.getContext(), file);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return cameraIntent;
    }

    public static void cropImageFromPath(Context context, Fragment fragment, String path) {
        // The path is wrapped as a file URI, not a provider URI, before cropping.
        Uri originalFilename = Uri.fromFile(new File(path));
        cropImage(context, fragment, originalFilename);
    }

    public static void cropImage(Context context, Fragment fragment, Uri originalFilename) {
        // Every crop writes to the same cache file, so a new crop replaces the previous result.
        File outputFile = new File(context.getCacheDir(), "cropped");
        Uri outputFilename = Uri.fromFile(outputFile);
        // The library starts crops only from support-library fragments, so the androidx fragment
        // starts the crop intent itself, as the library would.
        fragment.startActivityForResult(Crop.of(originalFilename, outputFilename)
                .asSquare()
                .withMaxSize(400, 400).getIntent(context), Crop.REQUEST_CROP);
    }

    /**
     * Builds the same photo capture intent as createCaptureIntent and starts it from the fragment,
     * so the result arrives in that fragment with requestCode.
     */
    public static void startCaptureActivity(Fragment fragment, int requestCode) {
        Context context = ApplicationDelegate.getContext();
        File photo = new File(ApplicationDelegate.getBinderDataPath(), "taken_picture.jpg");
        Uri uri = FileUris.getProviderUri(ApplicationDelegate.getContext(), photo);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        fragment.startActivityForResult(cameraIntent, requestCode);
    }

    public static boolean isIntentResolvable(Context ctx, String intentName) {
        PackageManager manager = ctx.getPackageManager();
        Intent intent = new Intent(intentName);
        List<ResolveInfo> list = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // True when at least one activity matches with MATCH_DEFAULT_ONLY, that is, an activity
        // that declares the default category and so can be started by an implicit intent.
        if (list.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    public static Intent getCropIntent(Context context, Fragment fragment, Uri originalFileName){
        File outputFile = new File(context.getCacheDir(), "cropped");
        Uri outputFilename = Uri.fromFile(outputFile);
        // Uses the same crop settings as cropImage, but returns the intent for the caller to
        // start.
        Intent intent = Crop.of(originalFileName, outputFilename)
                .asSquare()
                .withMaxSize(400, 400).getIntent(context);
        return intent;
    }

    public static void startVideoCapture(Fragment fragment, int requestCode) {
        // A null fragment, or a device with no video capture app, makes this return without
        // starting anything.
        if (fragment == null) {
            return;
        }

        boolean resolvable = isIntentResolvable(ApplicationDelegate.getContext(), MediaStore.ACTION_VIDEO_CAPTURE);
        if (!resolvable) return;

        File video = new File(ApplicationDelegate.getBinderDataPath(), "taken_video.mp4");
        Uri uri = FileUris.getProviderUri(ApplicationDelegate.getContext(), video);
        Intent videoCaptureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        videoCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // The size limit is added only when positive; 0 or less leaves this intent without a
        // limit.
        long clientMaxBodySize = UserCapUtil.getClientMaxBodySize();
        if (clientMaxBodySize > 0) {
            videoCaptureIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, clientMaxBodySize);
        }
        fragment.startActivityForResult(videoCaptureIntent, requestCode);
        // User interaction is re-enabled right after the capture activity is started, not when it
        // returns.
        ApplicationDelegate.getInstance().setUserInteractionEnabled(true);
    }
}
