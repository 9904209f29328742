/*
 * Holds contacts as a List, though the constructor only accepts an ArrayList, stored without
 * copying.
 */
package calls.events.actions;

import com.fenvotor.saltim.db.Contact;

import java.util.ArrayList;
import java.util.List;

public final class MemberList {
    public final List<Contact> members;

    public MemberList(ArrayList<Contact> members) {
        this.members = members;
    }
}
