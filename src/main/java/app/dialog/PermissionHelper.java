/*
 * Maps each integer request code to a set of runtime permissions, asks the system only for the
 * ones not yet held, and runs the caller's callback either at once or after the result comes back.
 * A request that must wait stores its callback in a static map keyed by request code. The host's
 * own onRequestPermissionsResult has to forward to this helper, which removes that entry and runs
 * the callback only if every result is a grant. The map is shared by every helper instance and by
 * the static request methods, so two pending requests with the same code overwrite each other.
 */
package app.dialog;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runtime permissions by request code. Each code the screens use stands for a set of
 * permissions (see {@link #permissionsFor}); a request runs its callback at once when they are
 * all held, and otherwise asks the system and runs it once the host's onRequestPermissionsResult
 * reports them all granted. A refusal drops the callback.
 *
 * @param <T> the activity or fragment whose permission results reach this helper
 */
public class PermissionHelper<T> {

    /** Runs once the permissions of requestCode are held. */
    public interface PermissionCallback {
        /**
         * The code is handed back so one callback object can serve several request codes.
         */
        void onPermissionGranted(int requestCode);
    }

    /**
     * An entry is put just before the system is asked and removed when the result arrives. A
     * second request with the same code replaces the first callback before its result comes back.
     */
    private static final Map<Integer, PermissionCallback> PENDING = new HashMap<>();

    /**
     * An Activity or a Fragment, as the factories allow. It decides which requestPermissions path
     * is taken and where openAppSettings gets its Context.
     */
    private final T host;

    private PermissionHelper(T host) {
        this.host = host;
    }

    public static <A extends Activity> PermissionHelper<A> forActivity(A activity) {
        return new PermissionHelper<>(activity);
    }

    public static <A extends Activity> PermissionHelper<A> forAppCompatActivity(A activity) {
        return new PermissionHelper<>(activity);
    }

    /**
     * With a fragment host, requestPermissionsForCode asks through the fragment, so the result
     * reaches the fragment's onRequestPermissionsResult, which must forward it here.
     */
    public static <F extends Fragment> PermissionHelper<F> forDialog(F fragment) {
        return new PermissionHelper<>(fragment);
    }

    /** The permissions a request code stands for. */
    static String[] permissionsFor(int requestCode) {
        // True from API 33 up, where storage reads use the media permissions below instead of
        // READ_EXTERNAL_STORAGE.
        boolean media = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
        String storage = Manifest.permission.READ_EXTERNAL_STORAGE;
        switch (requestCode) {
            case 20130:
                return new String[]{Manifest.permission.READ_CONTACTS};
            case 20140:
            case 20171:
                return new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
            case 20150:
                // From API 33 this is an empty array, so no permission is missing and the callback
                // runs at once without a dialog.
                return media ? new String[0] : new String[]{storage};
            case 20151:
                // For example, API 33 asks READ_MEDIA_IMAGES while API 32 asks
                // READ_EXTERNAL_STORAGE.
                return new String[]{media ? Manifest.permission.READ_MEDIA_IMAGES : storage};
            case 20152:
                return new String[]{media ? Manifest.permission.READ_MEDIA_VIDEO : storage};
            case 20160:
                // WRITE_EXTERNAL_STORAGE is only asked up to API 28; later levels get an empty
                // array and an immediate callback.
                return Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                        ? new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE} : new String[0];
            case 20170:
            case 20210:
            case 20290:
                return new String[]{Manifest.permission.CAMERA};
            case 20180:
                // Both location permissions are asked, and the callback needs both granted.
                return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            case 20190:
                return new String[]{Manifest.permission.RECORD_AUDIO};
            case 20300:
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? new String[]{Manifest.permission.POST_NOTIFICATIONS} : new String[0];
            default:
                // Any code not listed gives no permissions, so a request with it calls back
                // immediately.
                return new String[0];
        }
    }

    /**
     * With no permissions passed the loop never runs and the result is true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermission(Activity activity, int requestCode, PermissionCallback callback) {
        requestPermissions(activity, permissionsFor(requestCode), requestCode, callback);
    }

    public static void requestPermissions(Activity activity, int requestCode, PermissionCallback callback) {
        requestPermissions(activity, permissionsFor(requestCode), requestCode, callback);
    }

    public static void requestContactsPermission(Context context, int requestCode, PermissionCallback callback) {
        // The context must be an Activity or the cast throws ClassCastException. READ_CONTACTS is
        // asked whatever requestCode is.
        requestPermissions((Activity) context, new String[]{Manifest.permission.READ_CONTACTS}, requestCode, callback);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode, PermissionCallback callback) {
        // Only missing permissions are asked, so the dialog never lists ones already held.
        String[] missing = missing(activity, permissions);
        if (missing.length == 0) {
            callback.onPermissionGranted(requestCode);
            return;
        }
        // Stored before asking, so the result handler can find the callback by code.
        PENDING.put(requestCode, callback);
        ActivityCompat.requestPermissions(activity, missing, requestCode);
    }

    /**
     * Keeps the input order of the permissions that are not granted.
     */
    private static String[] missing(Context context, String[] permissions) {
        List<String> result = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                result.add(permission);
            }
        }
        return result.toArray(new String[0]);
    }

    /**
     * Asks through the host: a fragment host receives the result in its own
     * onRequestPermissionsResult, an activity host in the activity's.
     */
    @SuppressWarnings("deprecation")
    public void requestPermissionsForCode(Activity activity, int requestCode, PermissionCallback callback) {
        String[] missing = missing(activity, permissionsFor(requestCode));
        if (missing.length == 0) {
            callback.onPermissionGranted(requestCode);
            return;
        }
        PENDING.put(requestCode, callback);
        // The fragment route is used only when the host is a Fragment; the activity argument then
        // serves just for the permission check.
        if (host instanceof Fragment) {
            ((Fragment) host).requestPermissions(missing, requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, missing, requestCode);
        }
    }

    /** Runs the waiting callback of requestCode when every permission was granted. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Removed first, so a callback runs at most once and a refusal also clears its entry.
        PermissionCallback callback = PENDING.remove(requestCode);
        if (callback == null) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        // An empty result, as when the dialog is dismissed, runs nothing. For example, asking
        // CAMERA and RECORD_AUDIO and getting back two GRANTED entries runs the callback, while
        // [GRANTED, DENIED] already returned in the loop.
        if (grantResults.length > 0 && grantResults.length == permissions.length) {
            callback.onPermissionGranted(requestCode);
        }
    }

    /** Opens this app's page in the system settings, where the user can grant a refused permission. */
    public void openAppSettings() {
        // A fragment that is not attached gives a null context, and the method then does nothing.
        Context context = host instanceof Fragment ? ((Fragment) host).getContext() : (Context) host;
        if (context == null) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI picks this app's own details page.
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        // Needed because the context may not be an Activity, and Android requires a new task for
        // starts from other contexts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
