package app.connection;

/**
 * Transport kinds, each with the label shown to users; TCP is labelled "Network".
 */
public enum DeviceType {
 BLUETOOTH("Bluetooth"),
 USB("USB"),
 TCP("Network");

 public final String label;

 DeviceType(String label) {
  this.label = label;
 }
}
