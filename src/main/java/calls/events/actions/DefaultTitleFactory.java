package calls.events.actions;

/**
 * Base of the group and list update events (ConversationEvent, GroupEvent2, MessageEvent,
 * ListEvent). It declares nothing.
 */
public abstract class DefaultTitleFactory {
}
