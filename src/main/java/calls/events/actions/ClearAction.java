/*
 * Has no fields or methods; its class alone is what callers match on.
 */
package calls.events.actions;

public final class ClearAction extends BaseAction {

}
