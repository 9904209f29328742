package calls.events.actions;

/**
 * Base of the transfer progress requests. packetId names the message packet the request is about;
 * subscribers compare it with their bound message.
 */
public abstract class BaseRequest {
    public final String packetId;

    protected BaseRequest(String packetId) {
        this.packetId = packetId;
    }
}
