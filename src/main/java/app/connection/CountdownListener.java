package app.connection;

public interface CountdownListener {
    /**
     * Receives the countdown setup: duration in seconds, antenna name, two flags and height in
     * metres.
     */
    void onCountdownSet(int durationSec, String antennaName, boolean proEnabled, boolean nogaroEnabled, double heightM);
}
