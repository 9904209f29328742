/*
 * Carries one boolean, set once in the constructor and read-only afterwards.
 */
package calls.events.actions;

public final class FlagHolder {
    public final boolean enabled;

    public FlagHolder(boolean enabled) {
        this.enabled = enabled;
    }
}
