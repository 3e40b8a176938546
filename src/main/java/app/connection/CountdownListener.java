package app.connection;

public interface CountdownListener {
    /**
     * Receives the countdown setup: duration in seconds, point name pattern, sound and vibration
     * flags and height in metres.
     */
    void onCountdownSet(int durationSec, String pointPattern, boolean soundOn, boolean vibrationOn, double heightM);
}
