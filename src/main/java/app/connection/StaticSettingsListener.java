/*
 * Receives the chosen static-recording settings, including duration in seconds and instrument
 * height.
 */
package app.connection;

public interface StaticSettingsListener {
 void onStaticSettingsSet(String sessionName, int durationSeconds,
                          boolean soundFeedback, boolean vibrationFeedback, double instrumentHeight);
}
