/*
 * Two immutable strings, first and second, set together in the constructor.
 */
package calls.events.actions;

public final class NamePair {
    public final String first, second;

    public NamePair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
