/*
 * Groups the message-related event and request types as static nested classes of one holder. Types
 * implementing the empty MessageAction interface can be handled through that one type; the rest
 * are plain value carriers. SendMessageRequest is the largest: its builder collects the commonly
 * set fields and fills the remainder with null or false when build() is called, and
 * hasAttachment() inspects the resulting attachmentInfo. Most carriers hold a single final
 * reference set in their constructor, while AttachmentUpload.uploaded and
 * ConversationUpdate.conversation stay writable.
 */
package calls.events.actions;

import android.net.Uri;

import com.fenvotor.saltim.attachments.AttachmentEx;

import java.util.ArrayList;
import java.util.Arrays;

import media.AttachmentInfo;

public final class MessageRequests {

    /**
     * Declares no methods; it only marks which classes count as message actions, such as the chat
     * and conversation actions below and LongHolder and StringHolder.
     */
    public interface MessageAction {
    }

    /**
     * Two final strings set together; unlike NamedAction it does not implement MessageAction.
     */
    public static final class NamedPair {
        public final String first, second;

        public NamedPair(String first, String second) {
            this.first = first;
            this.second = second;
        }
    }

    /**
     * Immutable snapshot of what is needed to send one message; no argument is validated, so any
     * reference field may be null.
     */
    public static final class SendMessageRequest {
        public final String body, sender, senderName, channelName, attachmentName, subject,
                localPath, mimeType, replyThreadId, icnType;
        /**
         * Stored as passed, so the list stays shared with whoever built it.
         */
        public final ArrayList<String> recipients;
        public final AttachmentEx attachmentEx;
        public final AttachmentInfo attachmentInfo;
        /**
         * Always null: the constructor has no parameter for it and assigns null.
         */
        public final byte[] attachmentData;
        public final Uri attachmentUri;
        public final Long existingMessageId;
        /**
         * isGroupEvent is always false, since the constructor sets it to a constant; the other
         * three come from arguments.
         */
        public final boolean isGroupEvent, forwarded, isIcn, critical;
        /**
         * Boxed, so it can be null, which is what build() passes.
         */
        public final Integer priority;

        /**
         * Parameters follow a long positional order that build() must match exactly; several
         * neighbouring ones share a type (String or boolean), so swapping two still compiles.
         */
        public SendMessageRequest(ArrayList<String> recipients, String body,
                                  AttachmentEx attachmentEx, AttachmentInfo attachmentInfo,
                                  String localPath, Uri attachmentUri, String mimeType,
                                  String attachmentName,
                                  Long existingMessageId, boolean forwarded, String sender,
                                  String senderName, String channelName, String replyThreadId,
                                  boolean isIcn, String icnType, String subject,
                                  boolean critical, Integer priority
        ) {
            this.recipients = recipients;
            this.body = body;
            this.attachmentEx = attachmentEx;
            this.attachmentInfo = attachmentInfo;
            this.localPath = localPath;
            this.attachmentData = null;
            this.attachmentUri = attachmentUri;
            this.mimeType = mimeType;
            this.replyThreadId = replyThreadId;
            this.existingMessageId = existingMessageId;
            this.isGroupEvent = false;
            this.forwarded = forwarded;
            this.sender = sender;
            this.senderName = senderName;
            this.channelName = channelName;
            this.attachmentName = attachmentName;
            this.isIcn = isIcn;
            this.icnType = icnType;
            this.subject = subject;
            this.critical = critical;
            this.priority = priority;
        }

        /**
         * True only when attachmentInfo is non-null and its contents are non-empty; requests made
         * by build() always give false because build() passes null for attachmentInfo.
         */
        public boolean hasAttachment() {
            return attachmentInfo != null && !attachmentInfo.contents.isEmpty();
        }

        /**
         * Mutable builder for the common case: callers set its public fields directly, then call
         * build().
         */
        public static final class SendMessageBuilder {
            public String body;
            public String localPath;
            public String sender;
            public String senderName;
            public String channelName;
            public String attachmentName;
            public ArrayList<String> recipients;
            public AttachmentEx attachmentEx;
            public Uri attachmentUri;
            public String mimeType;

            public boolean forwarded;
            public String replyThreadId;

            /**
             * Maps the builder's fields into the constructor's positional slots; attachmentInfo,
             * existingMessageId, icnType, subject and priority become null, and isIcn and critical
             * false. For example, a builder with body "hi" and one recipient yields a request
             * whose hasAttachment() and isGroupEvent are both false.
             */
            public SendMessageRequest build() {
                return new SendMessageRequest(recipients, body, attachmentEx, null,
                        localPath, attachmentUri, mimeType, attachmentName, null, forwarded,
                        sender, senderName, channelName, replyThreadId, false, null, null,
                        false, null);
            }

            public void addRecipient(String recipient) {
                recipients = new ArrayList<>();
                recipients.add(recipient);
            }

            /**
             * Lists the builder's own fields, with recipients under the key to, and for fields it
             * lacks prints the fixed values build() supplies; Arrays.toString on a null array
             * yields the text null.
             */
            @Override
            public String toString() {
                return "SendMessageBuilder{" +
                        "body='" + body + '\'' +
                        ", localPath='" + localPath + '\'' +
                        ", sender='" + sender + '\'' +
                        ", senderName='" + senderName + '\'' +
                        ", channelName='" + channelName + '\'' +
                        ", attachmentName='" + attachmentName + '\'' +
                        ", to=" + recipients +
                        ", attachmentEx=" + attachmentEx +
                        ", attachmentData=" + Arrays.toString((byte[]) null) +
                        ", attachmentUri=" + attachmentUri +
                        ", mimeType='" + mimeType + '\'' +
                        ", existingMessageId=" + null +
                        ", isGroupEvent=" + false +
                        ", forwarded=" + forwarded +
                        ", replyThreadId='" + replyThreadId + '\'' +
                        ", isIcn=" + false +
                        ", icnType='" + null + '\'' +
                        ", critical=" + false +
                        '}';
            }
        }
    }

    /**
     * Carries a single file name, final after construction.
     */
    public static final class FileRequest {
        public final String fileName;

        public FileRequest(String fileName) {
            this.fileName = fileName;
        }
    }

    /**
     * Wraps one BroadcastMessage; not a MessageAction, unlike the chat delete, edit, react and
     * message actions below.
     */
    public static final class ChatForwardAction {

        public final com.fenvotor.saltim.db.BroadcastMessage chat;

        public ChatForwardAction(com.fenvotor.saltim.db.BroadcastMessage chat) {
            this.chat = chat;
        }
    }

    /**
     * Describes one attachment to upload for a BroadcastMessage: URI, name, MIME type and caption
     * are final, while uploaded starts false and is the only field a holder can change.
     */
    public static final class AttachmentUpload {
        public final com.fenvotor.saltim.db.BroadcastMessage chat;

        public final Uri uri;
        public final String name, mimeType, caption;
        /**
         * Starts false; nothing in this class sets it to true.
         */
        public boolean uploaded = false;

        public AttachmentUpload(com.fenvotor.saltim.db.BroadcastMessage chat, Uri uri, String name,
                                String mimeType, String caption) {
            this.chat = chat;
            this.uri = uri;
            this.name = name;
            this.mimeType = mimeType;
            this.caption = caption;
        }
    }

    /**
     * One of four parallel MessageAction wrappers around a BroadcastMessage; only the class type
     * tells the delete, edit, react and message cases apart.
     */
    public static final class ChatDeleteAction implements MessageAction {

        public final com.fenvotor.saltim.db.BroadcastMessage chat;


        public ChatDeleteAction(com.fenvotor.saltim.db.BroadcastMessage chat) {
            this.chat = chat;
        }
    }

    public static final class ChatEditAction implements MessageAction {

        public final com.fenvotor.saltim.db.BroadcastMessage chat;

        public ChatEditAction(com.fenvotor.saltim.db.BroadcastMessage chat) {
            this.chat = chat;
        }
    }

    public static final class ChatReactAction implements MessageAction {

        public final com.fenvotor.saltim.db.BroadcastMessage chat;

        public ChatReactAction(com.fenvotor.saltim.db.BroadcastMessage chat) {
            this.chat = chat;
        }
    }

    public static final class ChatMessageAction implements MessageAction {

        public final com.fenvotor.saltim.db.BroadcastMessage chat;

        public ChatMessageAction(com.fenvotor.saltim.db.BroadcastMessage chat) {
            this.chat = chat;
        }
    }

    /**
     * The only conversation action whose reference is writable; the no-argument constructor leaves
     * it null for a caller to assign.
     */
    public static final class ConversationUpdate implements MessageAction {
        public com.fenvotor.saltim.db.Message2 conversation;

        public ConversationUpdate(com.fenvotor.saltim.db.Message2 conversation) {
            this.conversation = conversation;
        }

        public ConversationUpdate() {
        }
    }

    /**
     * Pairs a body string with a Message2; does not implement MessageAction.
     */
    public static final class ForwardRequest {

        public final String body;
        public final com.fenvotor.saltim.db.Message2 conversation;

        public ForwardRequest(String body, com.fenvotor.saltim.db.Message2 conversation) {
            this.body = body;
            this.conversation = conversation;
        }
    }

    /**
     * SyncMarker, ResetAction and ClearMarker carry no fields and implement no interface, so only
     * their types carry meaning.
     */
    public static final class SyncMarker {

        public SyncMarker() {
        }
    }

    public static final class ResetAction {

        public ResetAction() {
        }
    }

    public static final class ClearMarker {

        public ClearMarker() {
        }
    }

    /**
     * The one data-free class here that does implement MessageAction.
     */
    public static final class NoOpAction implements MessageAction {

        public NoOpAction() {
        }
    }

    public static final class TextMessage implements MessageAction {
        public final String text;

        public TextMessage(String text) {
            this.text = text;
        }
    }

    public static final class ReactionRequest implements MessageAction {
        public final String reaction;

        public ReactionRequest(String reaction) {
            this.reaction = reaction;
        }
    }

    public static final class GroupRequest implements MessageAction {
        public final String groupName;

        public GroupRequest(String groupName) {
            this.groupName = groupName;
        }
    }

    /**
     * Same two-string shape as NamedPair, but usable wherever a MessageAction is expected.
     */
    public static final class NamedAction implements MessageAction {
        public final String first, second;

        public NamedAction(String first, String second) {
            this.first = first;
            this.second = second;
        }
    }

    /**
     * ConversationRead, Delete, Archive, Mute and Open share one shape, a final Message2 set in
     * the constructor; only their types distinguish them.
     */
    public static final class ConversationRead implements MessageAction {
        public final com.fenvotor.saltim.db.Message2 conversation;

        public ConversationRead(com.fenvotor.saltim.db.Message2 conversation) {
            this.conversation = conversation;
        }
    }

    public static final class ConversationDelete implements MessageAction {
        public final com.fenvotor.saltim.db.Message2 conversation;

        public ConversationDelete(com.fenvotor.saltim.db.Message2 conversation) {
            this.conversation = conversation;
        }
    }

    public static final class ConversationArchive implements MessageAction {
        public final com.fenvotor.saltim.db.Message2 conversation;

        public ConversationArchive(com.fenvotor.saltim.db.Message2 conversation) {
            this.conversation = conversation;
        }
    }

    public static final class ConversationMute implements MessageAction {
        public final com.fenvotor.saltim.db.Message2 conversation;

        public ConversationMute(com.fenvotor.saltim.db.Message2 conversation) {
            this.conversation = conversation;
        }
    }

    public static final class ConversationOpen implements MessageAction {

        public final com.fenvotor.saltim.db.Message2 conversation;

        public ConversationOpen(com.fenvotor.saltim.db.Message2 conversation) {
            this.conversation = conversation;
        }
    }

    /**
     * Posted when the user starts editing message; GroupConversationActivity puts its body back in
     * the compose field. message may be null.
     */
    public static final class EditingEvent {
        public final com.fenvotor.saltim.db.Message2 message;

        public EditingEvent(com.fenvotor.saltim.db.Message2 message) {
            this.message = message;
        }
    }

    /**
     * A group message that arrived from another of the user's devices.
     */
    public static final class IncomingEvent {
        public final com.fenvotor.saltim.db.Message2 message;

        public IncomingEvent(com.fenvotor.saltim.db.Message2 message) {
            this.message = message;
        }
    }

    /**
     * Carries no data; the group screen refreshes its group on it.
     */
    public static final class MessageEventTwo {

        public MessageEventTwo() {
        }
    }

    /**
     * A message was put in the send queue. message may be null.
     */
    public static final class MessageQueued {
        public final com.fenvotor.saltim.db.Message2 message;

        public MessageQueued(com.fenvotor.saltim.db.Message2 message) {
            this.message = message;
        }
    }

}
