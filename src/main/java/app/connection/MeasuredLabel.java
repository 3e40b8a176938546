package app.connection;

import java.util.Locale;

/**
 * A selectable label with an optional offset in millimeters.
 */
public final class MeasuredLabel {
 public final String label;
 public final double millimeters;
 public final boolean preset;

 public MeasuredLabel(String label, double millimeters, boolean preset) {
  this.label = label;
  this.millimeters = millimeters;
  this.preset = preset;
 }

  @Override
  public final String toString() {
   // If no measurement, return just label
   if (millimeters == 0.0) {
    return label;
   }

   // Format to one decimal place
   String formatted = String.format(Locale.US, "%.1f", millimeters);

   // Locale.US keeps the decimal point a dot: 12.34 becomes "Label (12.3 mm)".
   return label + " (" + formatted + " mm)";
  }

 }
