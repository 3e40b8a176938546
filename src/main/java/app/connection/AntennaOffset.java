/*
 * Immutable named antenna offset in millimetres with a preset flag, whose text form hides a zero
 * offset.
 */
package app.connection;

import java.util.Locale;

public final class AntennaOffset {
    public final String name;
    public final double offset;
    public final boolean preset;

    public AntennaOffset(String name, double offset, boolean preset) {
        this.name = name;
        this.offset = offset;
        this.preset = preset;
    }

    @Override
    public final String toString() {
        // A zero offset shows the bare name; otherwise, e.g., name Base with 12.34 gives Base
        // (12.3 mm).
        if (offset == 0.0d) {
            return name;
        }
        return String.format(Locale.US, "%s (%.1f mm)", name, offset);
    }
}
