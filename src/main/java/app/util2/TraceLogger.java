/*
 * Forwards tagged messages to MXTracer's native log output at info, error or warning level, with
 * one static method per level.
 */
package app.util2;

import com.belrazo.mxtracer.MXLogLevel;
import com.belrazo.mxtracer.MXTracer;

public class TraceLogger {
    public static void logInfo(String tag, String message) {
        MXTracer.outputNativeLog(tag, MXLogLevel.Info, message);
    }

    public static void logError(String tag, String message) {
        MXTracer.outputNativeLog(tag, MXLogLevel.Error, message);
    }

    public static void logWarn(String tag, String message) {
        MXTracer.outputNativeLog(tag, MXLogLevel.Warn, message);
    }

}
