package app.dialog;

/**
 * Hands the TCP dialog the picker that opened it, so a save can reload the picker's list.
 */
public final class ActivityRef {
    public final Object owner;

    public ActivityRef(Object owner) {
        this.owner = owner;
    }
}
