package app.invites;

import conversations.ConversationListFragment;

/**
 * The component is cast to this to inject a ConversationListFragment (the calls tab).
 */
public interface ConversationListFragmentInjector {
    void inject(ConversationListFragment target);
}
