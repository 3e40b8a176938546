package app.connection;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * @class TimestampLogger
 * @brief Append lightweight timestamped event lines to an in-memory log.
 * <p>
 * Details:
 * - Stores lines of the form "EVENT,timestamp,extra,value" with a UTC timestamp.
 * <p>
 * Notes:
 * - No UI work; callers read {@code entries}.
 */
public final class TimestampLogger {
    /**
     * Grows by one line per logEntry call; nothing here removes lines.
     */
    public final ArrayList<String> entries = new ArrayList<>();
    public final boolean stopAndGo;
    public double instrumentHeight;
    public final String pointName;
    public final Date startTime;

    /**
     * @param timestampFileName name of the raw data file
     */
    public TimestampLogger(String timestampFileName, boolean stopAndGo, double instrumentHeight, String pointName, Date startTime) {
        this.stopAndGo = stopAndGo;
        this.instrumentHeight = instrumentHeight;
        this.pointName = pointName;
        this.startTime = startTime;
    }

    /**
     * @brief Record an event line with the current UTC time.
     *
     * Format: EVENT_NAME,yyyy/MM/dd HH:mm:ss.SSS,extra_info,value
     */
    public final void logEntry(String event, String extra) {
        // Built per call; SimpleDateFormat is not thread-safe, so no instance is shared between
        // calls.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String timestamp = sdf.format(new Date());

        // Locale.US keeps a '.' decimal point so the value never adds an extra comma to the line;
        // value 1.5 prints as "1.50".
        String logEntry = String.format(Locale.US, "%s,%s,%s,%.2f", event, timestamp, extra, instrumentHeight);
        entries.add(logEntry);

        Log.d("TimestampLogger", "Logged: " + logEntry);
    }
}
