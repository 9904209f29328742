package calls.events.actions;

/**
 * Base of the data-less actions (ClearAction, DismissAction, CancelAction). It declares nothing, so
 * subscribers tell the actions apart by type.
 */
public abstract class BaseAction {
}
