/*
 * Plain mutable record of countdown timing, pulse, retry and running state.
 */
package app.connection;

public final class CountdownSettings {
    public int durationSeconds;
    public int remainingSeconds;
    public int intervalMs;
    public int pulseCount;
    public int retries;
    public boolean running;
}
