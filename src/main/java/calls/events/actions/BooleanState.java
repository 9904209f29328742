/*
 * Holds one boolean that, unlike BooleanFlag, stays writable after construction.
 */
package calls.events.actions;

public final class BooleanState {
    public boolean active = false;

    public BooleanState(boolean active) {
        this.active = active;
    }
}
