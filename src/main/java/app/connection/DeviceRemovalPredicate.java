/*
 * Predicate selecting saved devices equal, by SavedDevice.equals, to one target device and logging
 * each match, suited to Collection.removeIf.
 */
package app.connection;

import android.util.Log;

import java.util.function.Predicate;

public final class DeviceRemovalPredicate implements Predicate<SavedDevice> {
    public final SavedDevice deviceToRemove;

    public DeviceRemovalPredicate(SavedDevice deviceToRemove) {
        this.deviceToRemove = deviceToRemove;
    }

    @Override
    public final boolean test(SavedDevice savedDevice) {
        boolean matches = savedDevice.equals(this.deviceToRemove);
        if (matches) {
            Log.d("DeviceManager", "Removing: ".concat(savedDevice.describe()));
        }
        return matches;
    }

}
