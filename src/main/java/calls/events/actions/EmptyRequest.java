/*
 * A BaseRequest whose protected constructor always passes null to the superclass.
 */
package calls.events.actions;

public final class EmptyRequest extends BaseRequest {
    protected EmptyRequest() {
        super(null);
    }
}
