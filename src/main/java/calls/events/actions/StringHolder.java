/*
 * A MessageAction with one mutable string; the no-argument constructor leaves it null.
 */
package calls.events.actions;

public final class StringHolder implements MessageRequests.MessageAction {
    public String value;

    public StringHolder(String value) {
        this.value = value;
    }

    public StringHolder() {
    }
}
