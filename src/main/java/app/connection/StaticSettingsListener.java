package app.connection;

public interface StaticSettingsListener {
 /**
  * All static settings arrive together in one callback.
  */
 void onStaticSettingsSet(String antennaReferencePoint, int correctionMode,
                          boolean useExpertMode, boolean useMsmStatic, double arpHeight);
}
