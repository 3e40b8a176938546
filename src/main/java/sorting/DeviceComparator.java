/*
 * Sorts saved devices by their lastUsed value in descending order, so the device with the largest
 * value comes first.
 */
package sorting;

import app.connection.SavedDevice;

import java.util.Comparator;

/**
 * Orders saved devices most recently used first.
 */
public final class DeviceComparator implements Comparator<SavedDevice> {
    public final int kind;

    public DeviceComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(SavedDevice a, SavedDevice b) {
        return Long.compare(b.lastUsed, a.lastUsed);
    }
}
