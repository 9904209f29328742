/*
 * Carries a name and a list of strings; the list is stored as passed, not copied.
 */
package calls.events.actions;

import java.util.List;

public final class ListEvent extends DefaultTitleFactory {
    public final String name;
    public final List<String> items;

    public ListEvent(String name, List<String> items) {
        this.name = name;
        this.items = items;
    }
}
