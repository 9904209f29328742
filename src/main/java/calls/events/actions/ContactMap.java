/*
 * Holds a string-keyed map of contacts; the constructor swaps the default HashMap for the caller's
 * own map.
 */
package calls.events.actions;

import java.util.HashMap;
import java.util.Map;

import contacts.ContactEntry;

public final class ContactMap {
    public Map<String, ContactEntry> contacts = new HashMap<>();

    public ContactMap(Map<String, ContactEntry> contacts) {
        this.contacts = contacts;
    }
}
