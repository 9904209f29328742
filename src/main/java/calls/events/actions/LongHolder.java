/*
 * A MessageAction holding a text or a timestamp; each one-argument constructor sets just one,
 * leaving the other null or zero.
 */
package calls.events.actions;

public final class LongHolder implements MessageRequests.MessageAction {
    public String text;
    public long timestamp;

    public LongHolder(long timestamp) {
        this.timestamp = timestamp;
    }

    public LongHolder(String text) {
        this.text = text;
    }

    public LongHolder() {
    }
}
