/*
 * A BaseRequest whose tag goes to the superclass, plus final start and end integers.
 */
package calls.events.actions;

public final class TaggedRequest extends BaseRequest {
    public final int start, end;

    public TaggedRequest(String tag, int start, int end) {
        super(tag);
        this.start = start;
        this.end = end;
    }
}
