package media;

import java.util.ArrayList;
import java.util.List;

/**
 * Details a send request can carry beside its body. contents lists the attachment parts; a request whose
 * info has none carries no attachment.
 */
public class AttachmentInfo {
    public final List<String> contents = new ArrayList<>();
}
