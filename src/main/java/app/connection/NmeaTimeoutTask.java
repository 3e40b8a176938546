package app.connection;

import android.util.Log;

/**
 * @class NmeaTimeoutTask
 * @brief Handler task for an NMEA timeout that only logs it.
 * <p>
 * Enforcement:
 * - Do not perform UI work here; the controlling logic lives in the dialog/Activity.
 */
public final class NmeaTimeoutTask implements Runnable {

    /**
     * @brief Logs the timeout and takes no other action.
     */
    @Override
    public void run() {
        // Posting this task changes no connection or dialog state; only the log line results.
        Log.d("ConnectionManager", "NMEA timeout detected by TcpService - ignoring, dialog will handle");
    }
}
