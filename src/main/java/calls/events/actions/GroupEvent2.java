/*
 * Same shape as ConversationEvent: a DefaultTitleFactory subclass holding one final Group2
 * reference.
 */
package calls.events.actions;

import com.fenvotor.saltim.db.Group2;

public final class GroupEvent2 extends DefaultTitleFactory {
    public final Group2 conversation;

    public GroupEvent2(Group2 conversation) {
        this.conversation = conversation;
    }
}
