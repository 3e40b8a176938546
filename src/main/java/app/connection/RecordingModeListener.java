package app.connection;

/**
 * Callbacks for the selected recording mode.
 */
public interface RecordingModeListener {
 /**
  * An implementation receives one of these calls when the user picks a recording mode.
  */
 void onStaticRecordingSelected();
 void onStopAndGoRecordingSelected();
}
