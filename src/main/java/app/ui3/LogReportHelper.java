/*
 * Builds a plain-text header with product name, version, build number, device model and OS
 * release, and emails it with the app logs through LogExporter under a timestamped subject. The
 * title is passed along unchanged and is null when sendLogs is used.
 */
package app.ui3;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import app.ApplicationDelegate;
import app.resources.StringRes;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.util2.LogExporter;

import java.text.SimpleDateFormat;

public class LogReportHelper {
    public static void sendLogs(Activity activity) {
        sendLogsWithTitle(activity, null);
    }

    public static void sendLogsWithTitle(Activity activity, String title) {
        String appVersion = "";
        String productBuild = "";
        PackageManager packageManager = activity.getPackageManager();
        // A failed package lookup leaves both values empty, so the fallbacks below fill them.
        try {
            PackageInfo info = packageManager.getPackageInfo(activity.getPackageName(), 0);
            appVersion = info.versionName;

            productBuild = AndroidUtils.getBuildNumber(activity);
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }

        // The fallbacks also cover a lookup that succeeds but yields an empty value.
        if(TextUtils.isEmpty(appVersion)) {
            appVersion = "9.6.2";
        }

        if(TextUtils.isEmpty(productBuild)) {
            productBuild = String.valueOf(240927);
        }
        // The pattern gives month-day-year with milliseconds, formatted in the default time zone
        // and locale.
        String timeStampText =
                new SimpleDateFormat("MM-dd-yyyy HH:mm:ss.SSS").format(System.currentTimeMillis());
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("Product Name: [%s]\n", ApplicationDelegate.getStringById(StringRes.product_name)));
        sb.append(String.format("Product Version: [%s]\n", appVersion));
        sb.append(String.format("Product Build Number: [%s]\n", productBuild));
        sb.append(String.format("Device: [%s]\n",Build.MODEL));
        sb.append(String.format("OS Version: [%s]\n",Build.VERSION.RELEASE));
        LogExporter.emailLogs(activity, "Examplesoft Production Logs At: "+timeStampText,
                sb.toString(), title);
    }
}
