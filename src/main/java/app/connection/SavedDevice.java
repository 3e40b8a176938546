/*
 * Persistable record of a remembered device, identified by its type plus a normalized identifier.
 * The factory methods normalize input: Bluetooth MACs are upper-cased, TCP hosts are lower-cased
 * and trimmed with the port appended, and USB IDs become hex VID:PID. They also stamp lastUsed
 * with the current time and start the record unfavorited. toJson and fromJson carry all six fields
 * under fixed keys and return null on failure. Most methods log to the "SavedDevice" tag.
 */
package app.connection;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data class representing a saved device entry with type-specific information.
 */
public final class SavedDevice {

 public final DeviceType type;
 public final String identifier;
 public final String name;
 public final String details;
 /**
  * The only mutable field, changed through setLastUsed; equality never depends on it.
  */
 public long lastUsed;

 public final boolean favorite;

 public SavedDevice(DeviceType type, String identifier, String displayName,
                          String details, long lastUsed, boolean isFavorite) {
  this.type = type;
  this.identifier = identifier;
  this.name = displayName;
  this.details = details;
  this.lastUsed = lastUsed;
  this.favorite = isFavorite;

  Log.d("SavedDevice", "Created SavedDevice: " + displayName +
          " (Type: " + type + ", ID: " + identifier + ")");
 }

 public static SavedDevice createBluetooth(String macAddress, String deviceName) {
  // Upper-casing makes MACs that differ only in letter case equal; a null MAC becomes an empty
  // identifier.
  String normalizedMac = (macAddress != null) ? macAddress.toUpperCase() : "";
  Log.d("SavedDevice", "Creating Bluetooth device - MAC: " + normalizedMac + ", Name: " + deviceName);
  return new SavedDevice(
          DeviceType.BLUETOOTH,
          normalizedMac,
          (deviceName != null && !deviceName.trim().isEmpty()) ?
                  deviceName : "Unknown Bluetooth Device",
          "MAC: " + normalizedMac,
          System.currentTimeMillis(),
          false
  );
 }

 public static SavedDevice createTcp(String host, int port, String customName) {
  String normalizedHost = (host != null) ? host.toLowerCase().trim() : "";
  // For example, " Host.Local " with port 5000 gives the identifier "host.local:5000".
  String identifier = normalizedHost + ":" + port;
  Log.d("SavedDevice", "Creating TCP device - Host: " + normalizedHost + ", Port: " + port + ", Name: " + customName);
  return new SavedDevice(
          DeviceType.TCP,
          identifier,
          (customName != null && !customName.trim().isEmpty()) ?
                  customName : identifier,
          "Host: " + normalizedHost + ", Port: " + port,
          System.currentTimeMillis(),
          false
  );
 }

 public static SavedDevice createUsb(int vendorId, int productId, String deviceName) {
  // Four uppercase hex digits each, e.g. 4292 and 60000 give "10C4:EA60"; IDs above 0xFFFF print
  // more digits.
  String identifier = String.format("%04X:%04X", vendorId, productId);
  Log.d("SavedDevice", "Creating USB device - VID:PID: " + identifier + ", Name: " + deviceName);
  return new SavedDevice(
          DeviceType.USB,
          identifier,
          (deviceName != null && !deviceName.trim().isEmpty()) ?
                  deviceName : "USB Device",
          "VID:PID " + identifier,
          System.currentTimeMillis(),
          false
  );
 }

 @Override
 public final boolean equals(Object obj) {
  if (this == obj) return true;
  if (obj == null || getClass() != obj.getClass()) return false;

  SavedDevice that = (SavedDevice) obj;
  // Only type and identifier decide equality; name, details, lastUsed and favorite are ignored. A
  // null identifier never matches another object.
  boolean equal = type == that.type &&
          identifier != null && identifier.equals(that.identifier);

  Log.d("SavedDevice", "equals() comparing " + this.name + " (" + this.type + ":" + this.identifier +
          ") with " + that.name + " (" + that.type + ":" + that.identifier + ") = " + equal);
  return equal;
 }

 @Override
 public final int hashCode() {
  int result = type.hashCode();
  // Combines the same two fields as equals, so equal records hash alike.
  result = 31 * result + (identifier != null ? identifier.hashCode() : 0);
  Log.d("SavedDevice", "hashCode() for " + this.name + " = " + result);
  return result;
 }

 public final JSONObject toJson() {
  try {
   JSONObject json = new JSONObject();
   json.put("type", type.name());
   json.put("identifier", identifier);
   json.put("displayName", name);
   json.put("details", details);
   json.put("lastUsed", lastUsed);
   json.put("isFavorite", favorite);

   Log.d("SavedDevice", "toJson() for " + name + " successful");
   return json;
  } catch (JSONException e) {
   Log.e("SavedDevice", "Error serializing device to JSON: " + name, e);
   return null;
  }
 }

 public static SavedDevice fromJson(JSONObject json) {
  try {
   // An unknown type name makes valueOf throw IllegalArgumentException, caught below. A missing
   // required key throws JSONException. Only isFavorite is optional and defaults to false.
   DeviceType type = DeviceType.valueOf(json.getString("type"));
   SavedDevice device = new SavedDevice(
           type,
           json.getString("identifier"),
           json.getString("displayName"),
           json.getString("details"),
           json.getLong("lastUsed"),
           json.optBoolean("isFavorite", false)
   );
   Log.d("SavedDevice", "fromJson() created device: " + device.describe());
   return device;
  } catch (JSONException e) {
   Log.e("SavedDevice", "Error deserializing device from JSON", e);
   return null;
  } catch (IllegalArgumentException e) {
   Log.e("SavedDevice", "Invalid device type in JSON", e);
   return null;
  }
 }

 public final String describe() {
  return String.format("SavedDevice{type=%s, identifier='%s', displayName='%s', details='%s', lastUsed=%d, isFavorite=%s}",
          type, identifier, name, details, lastUsed, favorite);
 }

 public final void setLastUsed(long lastUsed) {
  this.lastUsed = lastUsed;
  Log.d("SavedDevice", "Updated lastUsed for " + this.name + " to " + lastUsed);
 }

 public final String getHost() {
  if (type == DeviceType.TCP && identifier != null && identifier.contains(":")) {
   // Returns the text before the first colon, e.g. "host.local" from "host.local:5000".
   String host = identifier.split(":")[0];
   Log.d("SavedDevice", "getTcpHost() returning: " + host);
   return host;
  }
  Log.w("SavedDevice", "getTcpHost() called on non-TCP device or invalid identifier: " + identifier);
  return null;
 }

 public final int getPort() {
  if (type == DeviceType.TCP && identifier != null && identifier.contains(":")) {
   try {
    String[] parts = identifier.split(":");
    // parts[1] is the text between the first and second colon.
    if (parts.length >= 2) {
     int port = Integer.parseInt(parts[1]);
     Log.d("SavedDevice", "getTcpPort() returning: " + port);
     return port;
    }
   } catch (NumberFormatException e) {
    Log.e("SavedDevice", "Error parsing TCP port from identifier: " + identifier, e);
   }
  }
  Log.w("SavedDevice", "getTcpPort() called on non-TCP device or invalid identifier: " + identifier);
  // 0 covers non-TCP records, a missing colon and a non-numeric port alike.
  return 0;
 }

 @Override
 public final String toString() {
  // For example, "Base (Network - host.local:5000)".
  return name + " (" + type.label + " - " + identifier + ")";
 }
}
