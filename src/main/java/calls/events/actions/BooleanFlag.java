/*
 * Immutable holder for a single boolean, fixed when constructed.
 */
package calls.events.actions;

public final class BooleanFlag {
    public final boolean enabled;

    public BooleanFlag(boolean enabled) {
        this.enabled = enabled;
    }
}
