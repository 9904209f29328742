/*
 * Carries a recipient string and two booleans; toString renders all three on one line, with
 * purgeGroup false until a caller sets it.
 */
package calls.events.actions;

public final class BurnRequest {
    public final String to;
    public final boolean onlyMine;
    public boolean purgeGroup;

    public BurnRequest(String to, int flags) {
        this.to = to;
        onlyMine = true;
    }

    @Override
    public String toString() {
        return "BurnConversation{" +
                "to='" + to + '\'' +
                ", purgeGroup=" + purgeGroup +
                ", onlyMine=" + onlyMine +
                '}';
    }
}
