/*
 * Logs an error at error level: the caller's prefix followed by the throwable's message.
 */
package app.util;

import android.util.Log;

public final class LogHelper {

    private LogHelper() {
    }

    public static void logError(Throwable e, StringBuilder builder, String tag) {
        builder.append(e.getMessage());
        Log.e(tag, builder.toString());
    }
}
