/*
 * Supplies EventBus with a prebuilt table from each subscriber class to the handler methods it
 * declares, so registration can find handlers without scanning the class by reflection. The static
 * block fills one shared HashMap through putIndex, one SimpleSubscriberInfo per class. Each
 * SimpleSubscriberInfo lists method name, event type, thread mode and, where given, priority and
 * sticky flag. EventBus passes a class to getSubscriberInfo during register and gets back that
 * class's entry or null. The map must be assigned before the first putIndex call. Each listed name
 * must match a method on that class whose parameter is the listed event type, since EventBus
 * resolves the method by name and parameter type.
 */
package app.dimens;

import app.invites.AddressBookFragment;
import app.invites.BaseContactFragment;
import app.invites.ContactSelectionHandler;
import app.invites.DocumentFragment;
import app.invites.InviteFormFragment;
import app.invites.MessagesFragment;
import app.invites.PendingInvitesFragment;
import app.invites.SettingsFragment;

import app.common.BackupBuildFailedEvent;
import app.common.BackupBuildProgressEvent;
import app.common.BackupUploadFailedEvent;
import app.common.BackupUploadProgressEvent;
import app.common.ErrorWrapper;
import app.common.RestoreDownloadFailedEvent;
import app.common.RestoreDownloadProgressEvent;
import app.common.RestoreDownloadSuccessEvent;
import app.common.RestoreProgressEvent;
import app.common.RestoreSuccessEvent;
import app.common.StabilityMarker;

import app.conversation.viewholder.AudioMessageViewHolder;
import app.conversation.viewholder.FileMessageViewHolder;
import app.conversation.viewholder.ImageMessageViewHolder;
import app.conversation.viewholder.VideoMessageViewHolder;

import app.broadcast.BroadcastMessageAdapter;

import app.misc.EmailInviteFragment;
import app.misc.FoundInviterEvent;
import app.misc.GuestRevokeEvent;
import app.misc.GuestUpdateEvent;
import app.misc.InviteStateEvent;
import app.misc.InviteSuccessEvent;
import app.misc.SmsInviteFragment;

import app.notification.NotificationPackageMarker;

import app.xmpp.support.ConnectionManager;
import app.xmpp.support.ConnectionSubscriber;
import app.xmpp.support.MessageProcessor;
import app.xmpp.support.ReadReceiptSubscriber;

import ui.profile.ProfileFragment;

import conversations.ConversationListFragment;

import profile.ProfileUpdatedEvent;

import events.LastActiveEvent;

import ee.CallStateChangedEvent;
import callstate.CallStateEvent;
import callstate.CallStatusUIReceiver;
import callstate.CameraSwitchedEvent;
import callstate.GsmInterruptEvent;
import callstate.HoldStateChangedEvent;
import callstate.LocalVideoTrackEvent;
import callstate.MuteStateChangedEvent;
import callstate.RemoteMediaStreamEvent;
import callstate.RemoteVideoEnabledEvent;
import callstate.VideoToggledEvent;

import calls.events.actions.AppSettingsUpdatedEvent;
import calls.events.actions.AvatarUpdatedEvent;
import calls.events.actions.BooleanFlag;
import calls.events.actions.BottomNavEvent;
import calls.events.actions.ChatMessageInfo;
import calls.events.actions.CallCancelledOnErrorEvent;
import calls.events.actions.CallEndedEvent;
import calls.events.actions.CallHoldRequestEvent;
import calls.events.actions.ChannelUpdatedEvent;
import calls.events.actions.ChatStateEvent;
import calls.events.actions.ClearAction;
import calls.events.actions.ConferenceAcceptEvent;
import calls.events.actions.ConferenceCreateRequest;
import calls.events.actions.ConferenceDeclineEvent;
import calls.events.actions.ConferenceDestroyedEvent;
import calls.events.actions.ConferenceJoinRequest;
import calls.events.actions.ConferenceLeaveRequest;
import calls.events.actions.ConferenceMessageEvent;
import calls.events.actions.ConferenceMuteRequest;
import calls.events.actions.ConferenceRoomEvent;
import calls.events.actions.ConferenceStartedEvent;
import calls.events.actions.ConferenceStateEvent;
import calls.events.actions.ConnectionCheckEvent;
import calls.events.actions.ConnectionLostEvent;
import calls.events.actions.ConnectionRestrictedEvent;
import calls.events.actions.ConnectionStateEvent;
import calls.events.actions.ContactJidHolder;
import calls.events.actions.ContactMap;
import calls.events.actions.ContactSyncEvent;
import calls.events.actions.ConversationEvent;
import calls.events.actions.ConversationsClearedEvent;
import calls.events.actions.ConversationsSyncEvent;
import calls.events.actions.DismissAction;
import calls.events.actions.DownloadCompleteEvent;
import calls.events.actions.EmptyRequest;
import calls.events.actions.ErrorEvent;
import calls.events.actions.FlagHolder;
import calls.events.actions.ForegroundStartEvent;
import calls.events.actions.ForegroundStopEvent;
import calls.events.actions.GoBackgroundEvent;
import calls.events.actions.GoLiveEvent;
import calls.events.actions.GroupEvent;
import calls.events.actions.GroupEvent2;
import calls.events.actions.GroupNameUpdateFailedEvent;
import calls.events.actions.GroupUpdateCompleteEvent;
import calls.events.actions.GroupUpdatedEvent;
import calls.events.actions.HangupEvent;
import calls.events.actions.JidEvent;
import calls.events.actions.ListEvent;
import calls.events.actions.LongHolder;
import calls.events.actions.MPopDeviceAddedEvent;
import calls.events.actions.MemberList;
import calls.events.actions.MediaRemovedEvent;
import calls.events.actions.EmptyMarker;
import calls.events.actions.MessageCorrelation;
import calls.events.actions.MessageEvent;
import calls.events.actions.MessageRequests;
import calls.events.actions.MuteRequestEvent;
import calls.events.actions.NotificationRefreshEvent;
import calls.events.actions.NotifyEvent;
import calls.events.actions.PacketSentEvent;
import calls.events.actions.PinSetupEvent;
import calls.events.actions.PresenceChangeEvent;
import calls.events.actions.PresenceEvent;
import calls.events.actions.ReconnectRequest;
import calls.events.actions.ReconnectingEvent;
import calls.events.actions.IxrolixEvent;
import calls.events.actions.ResetRequest;
import calls.events.actions.RoomDestroyedEvent;
import calls.events.actions.StringHolder;
import calls.events.actions.SyncCompleteEvent;
import calls.events.actions.SyncEvent;
import calls.events.actions.SyncRequestEvent;
import calls.events.actions.TabsUpdatedEvent;
import calls.events.actions.TaggedRequest;
import calls.events.actions.TerminateEvent;
import calls.events.actions.ThemeChangedEvent;
import calls.events.actions.TimerChangedEvent;
import calls.events.actions.TimerErrorEvent;
import calls.events.actions.UnreadCountEvent;
import calls.events.actions.UpdateEvent;
import calls.events.actions.UserAnsweredCallEvent;
import calls.events.actions.UserRejectedEvent;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

import java.util.HashMap;

import com.fenvotor.saltim.SaltIMApplication;
import com.fenvotor.saltim.attachments.AttachmentEvents;
import com.fenvotor.saltim.calls.ui.activity.CallActivity;
import com.fenvotor.saltim.calls.ui.activity.CallDetailActivity;
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity;
import com.fenvotor.saltim.conversation.ui.activity.GroupConversationActivity;
import com.fenvotor.saltim.conversation.ui.activity.SingleConversationActivity;
import com.fenvotor.saltim.messaging.ui.forward.ForwardContactSelectorActivity;
import com.fenvotor.saltim.services.backup.BackupService;
import com.fenvotor.saltim.services.backup.RestoreBackupService;
import com.fenvotor.saltim.ui.activities.BaseActivity;
import com.fenvotor.saltim.ui.activities.BroadcastChannelActivity;
import com.fenvotor.saltim.ui.activities.BroadcastInfoActivity;
import com.fenvotor.saltim.ui.activities.CaptureActivity;
import com.fenvotor.saltim.ui.activities.ConferenceCallActivity;
import com.fenvotor.saltim.ui.activities.ContactInfoActivity;
import com.fenvotor.saltim.ui.activities.FindMessageByIDActivity;
import com.fenvotor.saltim.ui.activities.GroupInfoActivity;
import com.fenvotor.saltim.ui.activities.MessageInfoActivity;
import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity;
import com.fenvotor.saltim.ui.activities.SendFileActivity;
import com.fenvotor.saltim.ui.activities.ViewImageActivity;
import com.fenvotor.saltim.ui.activities.ViewVideoActivity;
import com.fenvotor.saltim.ui.activities.backup.BackupActivity;
import com.fenvotor.saltim.ui.activities.backup.RestoreBackupActivity;
import com.fenvotor.saltim.ui.editgroupinfo.EditGroupActivity;
import com.fenvotor.saltim.ui.main.MainActivity;
import com.fenvotor.saltim.ui.mpop.adddevice.MPopAddDeviceFragment;
import com.fenvotor.saltim.voip.CallManager;
import com.fenvotor.saltim.voip.ConferenceManager;

/** Index of the event subscriber methods, keyed by subscriber class. */
public final class EventSubscriberIndex implements SubscriberInfoIndex {
    /**
     * The map reference is final but its contents are not. putIndex is public, so entries can be
     * added or replaced after class initialization. Values go in as SimpleSubscriberInfo and come
     * back out of getSubscriberInfo() as SubscriberInfo.
     */
    public static final HashMap<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

    static {
        // Assigned before any putIndex call below, because putIndex writes into this map. Moving
        // this line after the first putIndex would hit a null map, and class initialization would
        // fail.
        SUBSCRIBER_INDEX = new HashMap<>();

        // Three MessageRequests actions here carry priority 1 with sticky off, so EventBus places
        // these handlers ahead of priority-0 subscribers of the same types. ChatReactAction runs
        // on the posting thread, while ChatDeleteAction and ChatMessageAction go to the main
        // thread. The three-argument entries default to priority 0 and no sticky delivery.
        putIndex(new SimpleSubscriberInfo(BroadcastChannelActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventMainThread", ChannelUpdatedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", GroupEvent2.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", ConversationEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", MessageRequests.ChatReactAction.class, ThreadMode.POSTING, 1, false),
            new SubscriberMethodInfo("onEvent", MessageRequests.ChatDeleteAction.class, ThreadMode.MAIN, 1, false),
            new SubscriberMethodInfo("onEvent", MessageRequests.ChatMessageAction.class, ThreadMode.MAIN, 1, false),
            new SubscriberMethodInfo("onEventMainThread", MessageEvent.class, ThreadMode.MAIN),
        }));

        // Both handlers run on the main thread. AvatarUpdatedEvent is also listed for
        // ProfileFragment below, so one post reaches every registered instance of both classes.
        putIndex(new SimpleSubscriberInfo(SettingsFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventMainThread", AvatarUpdatedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", AppSettingsUpdatedEvent.class, ThreadMode.MAIN),
        }));

        // Four entries are sticky: TerminateEvent, RoomDestroyedEvent, ContactMap and
        // CallStateChangedEvent. For each, EventBus hands over the last event posted with
        // postSticky, if one is held, as part of register, and then every later post.
        // ConferenceDestroyedEvent, GsmInterruptEvent and UserRejectedEvent are not sticky, so
        // only posts made after registration arrive.
        putIndex(new SimpleSubscriberInfo(ConferenceCallActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventMainThread", TerminateEvent.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onEventMainThread", RoomDestroyedEvent.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onEventMainThread", ConferenceDestroyedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", GsmInterruptEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", ContactMap.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onEventMainThread", CallStateChangedEvent.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onEventUserRejected", UserRejectedEvent.class, ThreadMode.MAIN),
        }));

        // ClearAction is also listed for CaptureActivity, MainActivity,
        // AbstractConversationActivity, GroupInfoActivity, ConversationListFragment,
        // ContactInfoActivity and ConferenceManager. One post therefore reaches every registered
        // instance of each of them.
        putIndex(new SimpleSubscriberInfo(CallDetailActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventMainThread", ClearAction.class, ThreadMode.MAIN),
        }));

        // Every entry uses the two-argument form, so each runs on the posting thread at priority 0
        // and is not sticky. VideoToggledEvent appears twice, under onEvent and
        // onLocalVideoToggled. The method names differ, so EventBus keeps a subscription for each,
        // and one post calls both. RemoteMediaStreamEvent reaches this class on the posting thread
        // and CallActivity on the main thread.
        putIndex(new SimpleSubscriberInfo(CallManager.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", DismissAction.class),
            new SubscriberMethodInfo("onEvent", CallHoldRequestEvent.class),
            new SubscriberMethodInfo("onEvent", CallEndedEvent.class),
            new SubscriberMethodInfo("onEvent", HangupEvent.class),
            new SubscriberMethodInfo("onEvent", BooleanFlag.class),
            new SubscriberMethodInfo("onEvent", VideoToggledEvent.class),
            new SubscriberMethodInfo("onEvent", FlagHolder.class),
            new SubscriberMethodInfo("onEvent", MuteRequestEvent.class),
            new SubscriberMethodInfo("onRemoteMediaStreamReceived", RemoteMediaStreamEvent.class),
            new SubscriberMethodInfo("onLocalVideoToggled", VideoToggledEvent.class),
            new SubscriberMethodInfo("onRemoteVideoToggled", RemoteVideoEnabledEvent.class),
            new SubscriberMethodInfo("onStartForeground", ForegroundStartEvent.class),
            new SubscriberMethodInfo("onStopForeground", ForegroundStopEvent.class),
        }));

        // Same single ClearAction entry as CallDetailActivity. Each class needs its own listing
        // because getSubscriberInfo matches the exact class.
        putIndex(new SimpleSubscriberInfo(CaptureActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventMainThread", ClearAction.class, ThreadMode.MAIN),
        }));

        // BACKGROUND handlers run on EventBus's background thread when the post comes from the
        // main thread, and on the posting thread otherwise. That background thread delivers queued
        // events one after another. NamedPair uses ASYNC, which always hands the call to a pooled
        // thread, so that handler may run at the same time as the others.
        putIndex(new SimpleSubscriberInfo(ConnectionSubscriber.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onResendBroadcastEvent", MessageRequests.ChatForwardAction.class, ThreadMode.BACKGROUND),
            new SubscriberMethodInfo("onSendBroadcastEvent", MessageRequests.AttachmentUpload.class, ThreadMode.BACKGROUND),
            new SubscriberMethodInfo("onEventBackgroundThread", MessageRequests.SendMessageRequest.class, ThreadMode.BACKGROUND),
            new SubscriberMethodInfo("onEventBackgroundThread", MessageRequests.FileRequest.class, ThreadMode.BACKGROUND),
            new SubscriberMethodInfo("onEventAsync", MessageRequests.NamedPair.class, ThreadMode.ASYNC),
        }));

        // These handlers take the same five event types as BackupService below, under matching
        // names except onBuildBackupFailed. When both are registered, both receive each post.
        // onUploadSuccessful is keyed by the imported app.common.StabilityMarker, not by
        // app.misc.StabilityMarker, which the invite screens use.
        putIndex(new SimpleSubscriberInfo(BackupActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onBuildProgressUpdated", BackupBuildProgressEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onUploadProgressUpdated", BackupUploadProgressEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onUploadSuccessful", StabilityMarker.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onBuildBackupFailed", BackupBuildFailedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onUploadFailed", BackupUploadFailedEvent.class, ThreadMode.MAIN),
        }));

        // Shares MessageCorrelation, ChatMessageInfo, EmptyRequest, TaggedRequest,
        // AttachmentUploaded and PacketSentEvent with the image and video holders. Among the view
        // holders, only this one lists ErrorEvent. Every registered holder instance receives each
        // post, not only the one showing the affected message, unless the handler itself filters.
        putIndex(new SimpleSubscriberInfo(FileMessageViewHolder.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", MessageCorrelation.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", ChatMessageInfo.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", EmptyRequest.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", TaggedRequest.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", ErrorEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", AttachmentEvents.AttachmentUploaded.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", PacketSentEvent.class, ThreadMode.MAIN),
        }));

        // The event type is the MessageRequests class itself, not one of its nested types. Only a
        // post of that class reaches doNothing, or, with EventBus event inheritance on, a post of
        // a subclass of it.
        putIndex(new SimpleSubscriberInfo(AddressBookFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("doNothing", MessageRequests.class, ThreadMode.MAIN),
        }));

        // NamedAction and ChatStateEvent use the two-argument form and run synchronously on the
        // posting thread. ConferenceMessageEvent goes to the background thread, so a post of it
        // from the main thread returns before the handler has run.
        putIndex(new SimpleSubscriberInfo(MessageProcessor.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", MessageRequests.NamedAction.class),
            new SubscriberMethodInfo("onEvent", ConferenceMessageEvent.class, ThreadMode.BACKGROUND),
            new SubscriberMethodInfo("onEvent", ChatStateEvent.class),
        }));

        // onDownloadSuccessful is the only BACKGROUND handler here; the rest are MAIN.
        // RestoreBackupService below lists the same download and restore types under other method
        // names, but it has no entry for RestoreDownloadSuccessEvent.
        putIndex(new SimpleSubscriberInfo(RestoreBackupActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onDownloadProgressUpdated", RestoreDownloadProgressEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onDownloadSuccessful", RestoreDownloadSuccessEvent.class, ThreadMode.BACKGROUND),
            new SubscriberMethodInfo("onRestoreProgressUpdated", RestoreProgressEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onDownloadFailed", RestoreDownloadFailedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onRestoreFailed", ErrorWrapper.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onRestoreSuccessful", RestoreSuccessEvent.class, ThreadMode.MAIN),
        }));

        // ReactionRequest is also handled by MainActivity and MessagesFragment on the main thread,
        // and by FindMessageByIDActivity and MessageInfoActivity at priority -1. This ASYNC entry
        // runs on a pooled thread, so its timing against those handlers is not fixed.
        putIndex(new SimpleSubscriberInfo(ReadReceiptSubscriber.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventAsync", MessageRequests.ReactionRequest.class, ThreadMode.ASYNC),
        }));

        // Three POSTING handlers at priority 1 run on the thread that posts, ahead of priority-0
        // subscribers of the same types. Five MAIN entries are sticky: ContactSyncEvent,
        // GroupUpdatedEvent, SyncCompleteEvent, UpdateEvent and TimerChangedEvent. For example, if
        // a SyncCompleteEvent was posted sticky before this activity registered, EventBus delivers
        // it during register. MainActivity is the only class here that takes GroupUpdatedEvent
        // sticky.
        putIndex(new SimpleSubscriberInfo(MainActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", MessageRequests.ChatReactAction.class, ThreadMode.POSTING, 1, false),
            new SubscriberMethodInfo("onEvent", MessageRequests.ChatEditAction.class, ThreadMode.POSTING, 1, false),
            new SubscriberMethodInfo("onEvent", MessageRequests.TextMessage.class, ThreadMode.POSTING, 1, false),
            new SubscriberMethodInfo("onEventMainThread", MessageRequests.ChatDeleteAction.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", MessageRequests.ChatMessageAction.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", MessageRequests.ConversationRead.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", LongHolder.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", JidEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", StringHolder.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", MessageRequests.NoOpAction.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", NotificationRefreshEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", ClearAction.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", ProfileUpdatedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", UnreadCountEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", ContactSyncEvent.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onEventMainThread", GroupUpdatedEvent.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onEventMainThread", SyncCompleteEvent.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("updateBottomNavBar", BottomNavEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("updateTabs", TabsUpdatedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", UpdateEvent.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onEventMainThread", TimerChangedEvent.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onMessageReadEvent", MessageRequests.ReactionRequest.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onShowNotificationDialogEvent", NotificationPackageMarker.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onShowTimerErrorDialogEvent", TimerErrorEvent.class, ThreadMode.MAIN),
        }));

        // Lookup in getSubscriberInfo() is by exact class. So this abstract base and its
        // subclasses SingleConversationActivity and GroupConversationActivity each need an entry of
        // their own. Nothing in this index merges one class's entries into another's.
        putIndex(new SimpleSubscriberInfo(AbstractConversationActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", MessageRequests.NamedAction.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", MessageRequests.ConversationDelete.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", MessageRequests.ConversationArchive.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", MessageRequests.EditingEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", MessageRequests.TextMessage.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", LongHolder.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", NotifyEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", AttachmentEvents.AttachmentUploading.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", AttachmentEvents.AttachmentUploaded.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", MessageRequests.SyncMarker.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", AttachmentEvents.AttachmentDownloadFail.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", ClearAction.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMessageQueued", MessageRequests.ConversationUpdate.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", MessageRequests.MessageQueued.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", AttachmentEvents.AttachmentDataReceived.class, ThreadMode.MAIN),
        }));

        // onConferenceStarted is the one entry without a thread mode, so it runs on the posting
        // thread, while the rest are MAIN. CallStateChangedEvent is sticky here, and also for
        // ConferenceCallActivity, CallStatusUIReceiver and ConferenceManager. Each of these
        // therefore receives the held event when it registers.
        putIndex(new SimpleSubscriberInfo(CallActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventUserAnsweredCall", UserAnsweredCallEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", CallStateChangedEvent.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onEventMainThread", MuteStateChangedEvent.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onEventMainThread", HoldStateChangedEvent.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onLocalVideoTrackCreated", LocalVideoTrackEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onRemoteMediaStreamReceived", RemoteMediaStreamEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onCallStateChanged", CallStateEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onConferenceStarted", ConferenceStartedEvent.class),
            new SubscriberMethodInfo("onRemoteVideoEnabled", RemoteVideoEnabledEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onCameraSwitched", CameraSwitchedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onCallCancelledOnError", CallCancelledOnErrorEvent.class, ThreadMode.MAIN),
        }));

        // All five handlers are MAIN. A progress post from a worker thread is queued to the main
        // thread, and the post call returns without waiting for it to run.
        putIndex(new SimpleSubscriberInfo(BackupService.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onBuildProgressUpdated", BackupBuildProgressEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onBuildFailed", BackupBuildFailedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onUploadProgressUpdated", BackupUploadProgressEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onUploadSuccessful", StabilityMarker.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onUploadFailed", BackupUploadFailedEvent.class, ThreadMode.MAIN),
        }));

        // handleGroupUpdated takes GroupEvent, not GroupUpdatedEvent. With the two-argument form,
        // it runs on whichever thread posted the GroupEvent, which need not be the main thread.
        putIndex(new SimpleSubscriberInfo(EditGroupActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("handleGroupUpdated", GroupEvent.class),
        }));

        // Unlike the file, image and video holders, this one lists ConversationOpen and none of
        // the upload or packet-sent events.
        putIndex(new SimpleSubscriberInfo(AudioMessageViewHolder.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", MessageCorrelation.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", ChatMessageInfo.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", MessageRequests.ConversationOpen.class, ThreadMode.MAIN),
        }));

        // Priority -1 places both handlers after the priority-0 subscribers in EventBus's list for
        // each type. The ReactionRequest handler is declared ASYNC, so it runs on a pooled thread
        // despite its method name. MessageInfoActivity below carries the identical pair.
        putIndex(new SimpleSubscriberInfo(FindMessageByIDActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventMainThread", MessageRequests.ReactionRequest.class, ThreadMode.ASYNC, -1, false),
            new SubscriberMethodInfo("onEventMainThread", MessageRequests.ConversationDelete.class, ThreadMode.MAIN, -1, false),
        }));

        // Same list as VideoMessageViewHolder, without its MediaCleanup and
        // onDownloadAttachmentComplete entries.
        putIndex(new SimpleSubscriberInfo(ImageMessageViewHolder.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", MessageCorrelation.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", ChatMessageInfo.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", EmptyRequest.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", TaggedRequest.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", AttachmentEvents.AttachmentUploaded.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", PacketSentEvent.class, ThreadMode.MAIN),
        }));

        // ConversationRead runs here at priority 2 on the posting thread. When posted on the main
        // thread, it comes ahead of MainActivity's and SaltIMApplication's priority-0 handlers for
        // that type. EventBus queries the index again for each superclass while collecting
        // methods, so a registered instance also gets AbstractConversationActivity's handlers.
        // ConversationUpdate is listed there as onEventMessageQueued and here as onEvent; the
        // names differ, so a post calls both.
        putIndex(new SimpleSubscriberInfo(SingleConversationActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", MessageRequests.ConversationRead.class, ThreadMode.POSTING, 2, false),
            new SubscriberMethodInfo("onMPopMessageReceived", MessageRequests.ForwardRequest.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", JidEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", StringHolder.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", GroupUpdatedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", MessageRequests.ConversationUpdate.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", LastActiveEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", ContactJidHolder.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", MessageRequests.GroupRequest.class, ThreadMode.MAIN),
        }));

        // InviteSuccessEvent is also listed for InviteFormFragment, EmailInviteFragment and
        // PendingInvitesFragment, all MAIN and not sticky. Each registered instance of any of them
        // receives every post made after it registered.
        putIndex(new SimpleSubscriberInfo(SmsInviteFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventMainThread", InviteSuccessEvent.class, ThreadMode.MAIN),
        }));

        // ChatDeleteAction also reaches BroadcastChannelActivity at priority 1 and MainActivity at
        // priority 0, both MAIN. This priority-0 handler is ordered after
        // BroadcastChannelActivity's.
        putIndex(new SimpleSubscriberInfo(BroadcastInfoActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventBroadcastCancelled", MessageRequests.ChatDeleteAction.class, ThreadMode.MAIN),
        }));

        // AttachmentUploadFail is also listed for BroadcastMessageAdapter.ImageVideoViewHolder,
        // which receives it on the posting thread rather than the main thread.
        putIndex(new SimpleSubscriberInfo(SendFileActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onAttachmentUploading", AttachmentEvents.AttachmentUploading.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onAttachmentUploadFailed", AttachmentEvents.AttachmentUploadFail.class, ThreadMode.MAIN),
        }));

        // Carries the four onEventMainThread types of BroadcastChannelActivity, without its three
        // MessageRequests actions.
        putIndex(new SimpleSubscriberInfo(NewBroadcastPostActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventMainThread", ChannelUpdatedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", ConversationEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", GroupEvent2.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", MessageEvent.class, ThreadMode.MAIN),
        }));

        // Same single InviteSuccessEvent entry as SmsInviteFragment, on the main thread.
        putIndex(new SimpleSubscriberInfo(InviteFormFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventMainThread", InviteSuccessEvent.class, ThreadMode.MAIN),
        }));

        // Same single InviteSuccessEvent entry as SmsInviteFragment, on the main thread.
        putIndex(new SimpleSubscriberInfo(EmailInviteFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventMainThread", InviteSuccessEvent.class, ThreadMode.MAIN),
        }));

        // GroupEvent and GroupEvent2 are separate event types, each with its own MAIN handler.
        // ChatMessageInfo is routed to onAttachmentDownloadComplete, the same name
        // ContactInfoActivity uses, while the message view holders take it as onEvent. ListEvent
        // reaches only onGroupAdminsUpdateFailed in this index.
        putIndex(new SimpleSubscriberInfo(GroupInfoActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventMainThread", GroupUpdatedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", ClearAction.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", ConversationEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", GroupNameUpdateFailedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", GroupEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", GroupEvent2.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", GroupUpdateCompleteEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onGroupAdminsUpdateFailed", ListEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onAttachmentDownloadComplete", ChatMessageInfo.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", MessageRequests.NamedAction.class, ThreadMode.MAIN),
        }));

        // GroupUpdatedEvent is listed here on the main thread, not sticky, so only posts made
        // after this fragment registers reach it.
        putIndex(new SimpleSubscriberInfo(BaseContactFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventMainThread", GroupUpdatedEvent.class, ThreadMode.MAIN),
        }));

        // Six of the eight entries use the two-argument form and run on the posting thread at
        // priority 0. TextMessage is raised to priority 1, as in MainActivity. SyncRequestEvent is
        // sticky, so a SyncRequestEvent posted sticky before registration is delivered as part of
        // register.
        putIndex(new SimpleSubscriberInfo(SaltIMApplication.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", MessageRequests.ConversationRead.class),
            new SubscriberMethodInfo("onEvent", MessageRequests.ConversationMute.class),
            new SubscriberMethodInfo("onEvent", MessageRequests.ChatReactAction.class),
            new SubscriberMethodInfo("onEvent", MessageRequests.ChatEditAction.class),
            new SubscriberMethodInfo("onEvent", MessageRequests.TextMessage.class, ThreadMode.POSTING, 1, false),
            new SubscriberMethodInfo("onEvent", FoundInviterEvent.class),
            new SubscriberMethodInfo("onEvent", AttachmentEvents.RequestUploadSlot.class),
            new SubscriberMethodInfo("onEvent", SyncRequestEvent.class, ThreadMode.POSTING, 0, true),
        }));

        // LongHolder also reaches MainActivity, AbstractConversationActivity, MessagesFragment and
        // ContactInfoActivity, all on the main thread.
        putIndex(new SimpleSubscriberInfo(ForwardContactSelectorActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", LongHolder.class, ThreadMode.MAIN),
        }));

        // ContactSyncEvent is sticky here, as in MainActivity. The last ContactSyncEvent posted
        // sticky is delivered as soon as the fragment registers.
        putIndex(new SimpleSubscriberInfo(ConversationListFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventMainThread", ClearAction.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", ContactSyncEvent.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onEventMainThread", ConversationsClearedEvent.class, ThreadMode.MAIN),
        }));

        // ChatMessageInfo is listed twice, for onEvent and for onDownloadAttachmentComplete.
        // Removing either entry leaves the other in place.
        putIndex(new SimpleSubscriberInfo(VideoMessageViewHolder.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", MessageCorrelation.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", ChatMessageInfo.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", EmptyRequest.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", TaggedRequest.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", AttachmentEvents.AttachmentUploaded.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", PacketSentEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMediaCleanup", AttachmentEvents.MediaCleanup.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onDownloadAttachmentComplete", ChatMessageInfo.class, ThreadMode.MAIN),
        }));

        // All seven entries use the two-argument form, so each runs synchronously on the thread
        // that posts. A goLive or goBackground post made from the main thread is handled before
        // post returns.
        putIndex(new SimpleSubscriberInfo(ConnectionManager.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("goLive", GoLiveEvent.class),
            new SubscriberMethodInfo("goBackground", GoBackgroundEvent.class),
            new SubscriberMethodInfo("onEvent", ConnectionCheckEvent.class),
            new SubscriberMethodInfo("onEvent", PresenceChangeEvent.class),
            new SubscriberMethodInfo("onEvent", PresenceEvent.class),
            new SubscriberMethodInfo("onEvent", ReconnectRequest.class),
            new SubscriberMethodInfo("onEvent", MessageRequests.ClearMarker.class),
        }));

        // The StabilityMarker here is app.misc.StabilityMarker, written fully qualified because
        // app.common.StabilityMarker is the one imported. The two names refer to different classes
        // and are keyed separately. This entry is sticky, as in ContactSelectionHandler.
        putIndex(new SimpleSubscriberInfo(PendingInvitesFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventMainThread", FoundInviterEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", InviteSuccessEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", GuestRevokeEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", GuestUpdateEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", app.misc.StabilityMarker.class, ThreadMode.MAIN, 0, true),
        }));

        // Its one handler is sticky. Registering after a CallStateChangedEvent was posted sticky
        // still delivers that event, on the main thread.
        putIndex(new SimpleSubscriberInfo(CallStatusUIReceiver.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventMainThread", CallStateChangedEvent.class, ThreadMode.MAIN, 0, true),
        }));

        // FoundInviterEvent is sticky here but not in PendingInvitesFragment or SaltIMApplication.
        // Those two receive only posts made after they register.
        putIndex(new SimpleSubscriberInfo(ContactSelectionHandler.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventMainThread", app.misc.StabilityMarker.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onEventMainThread", GroupUpdatedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", InviteStateEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", FoundInviterEvent.class, ThreadMode.MAIN, 0, true),
        }));

        // onMPopMessageReceived is the only entry without a thread mode, so ForwardRequest runs
        // here on the posting thread, but on the main thread in SingleConversationActivity.
        // ConversationRead at priority 2 on the main thread is ordered before MainActivity's
        // priority-0 main-thread handler for that type.
        putIndex(new SimpleSubscriberInfo(MessagesFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", MessageRequests.NamedAction.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", MessageRequests.ConversationDelete.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", MessageRequests.ConversationArchive.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", ChannelUpdatedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", MessageRequests.MessageAction.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", MessageRequests.ConversationMute.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onMPopMessageReceived", MessageRequests.ForwardRequest.class),
            new SubscriberMethodInfo("onEventMainThread", GroupUpdatedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", ThemeChangedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", LongHolder.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", JidEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", StringHolder.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", MessageRequests.NoOpAction.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", ConversationsSyncEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onMessageReadEvent", MessageRequests.ReactionRequest.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", MessageRequests.ConversationRead.class, ThreadMode.MAIN, 2, false),
        }));

        // Nested view holder classes are keyed by their own Class object. FileViewHolder,
        // ImageVideoViewHolder and AudioViewHolder therefore each need an entry, even where their
        // lists match.
        putIndex(new SimpleSubscriberInfo(BroadcastMessageAdapter.FileViewHolder.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", DownloadCompleteEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", EmptyMarker.class, ThreadMode.MAIN),
        }));

        // Same AvatarUpdatedEvent entry as SettingsFragment, on the main thread.
        putIndex(new SimpleSubscriberInfo(ProfileFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventMainThread", AvatarUpdatedEvent.class, ThreadMode.MAIN),
        }));

        // AttachmentDataReceived also reaches AbstractConversationActivity on the main thread.
        putIndex(new SimpleSubscriberInfo(DocumentFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", AttachmentEvents.AttachmentDataReceived.class, ThreadMode.MAIN),
        }));

        // These entries are stored under BaseActivity only, and getSubscriberInfo() returns them
        // for no other class. Two entries here use the two-argument form, with onEventForcePinSetup
        // named for PinSetupEvent.
        putIndex(new SimpleSubscriberInfo(BaseActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventMainThread", ConnectionStateEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", ResetRequest.class),
            new SubscriberMethodInfo("onEventMainThread", ConversationsSyncEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", ReconnectingEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", ConnectionLostEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", IxrolixEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", SyncEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventConnectionRestricted", ConnectionRestrictedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventForcePinSetup", PinSetupEvent.class),
        }));

        // Three entries share the name onConversationBurned, with the parameter types LongHolder,
        // NotifyEvent and StringHolder. EventBus resolves each entry by name plus parameter type,
        // so the class must keep all three overloads, or registration fails.
        putIndex(new SimpleSubscriberInfo(ContactInfoActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventMainThread", GroupUpdatedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", ClearAction.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", LastActiveEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onConversationBurned", LongHolder.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onConversationBurned", NotifyEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onConversationBurned", StringHolder.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", MessageRequests.NamedAction.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onAttachmentDownloadComplete", ChatMessageInfo.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", ContactJidHolder.class, ThreadMode.MAIN),
        }));

        // Progress, success and failure handlers all run on the main thread. ErrorWrapper is the
        // failure type both here, as onApplyFailed, and in RestoreBackupActivity's
        // onRestoreFailed.
        putIndex(new SimpleSubscriberInfo(RestoreBackupService.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onDownloadProgressUpdated", RestoreDownloadProgressEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onDownloadFailed", RestoreDownloadFailedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onApplyProgressUpdated", RestoreProgressEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onApplySuccessful", RestoreSuccessEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onApplyFailed", ErrorWrapper.class, ThreadMode.MAIN),
        }));

        // Fourteen entries, and only CallStateChangedEvent spells out its mode. It gives POSTING
        // and priority 0, the same values the short form uses, together with sticky true.
        // UserRejectedEvent, TerminateEvent and ConferenceDestroyedEvent also reach
        // ConferenceCallActivity on the main thread, while here they run on the posting thread.
        putIndex(new SimpleSubscriberInfo(ConferenceManager.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", ConferenceJoinRequest.class),
            new SubscriberMethodInfo("onEvent", ConferenceCreateRequest.class),
            new SubscriberMethodInfo("onEvent", MemberList.class),
            new SubscriberMethodInfo("onEvent", ConferenceDeclineEvent.class),
            new SubscriberMethodInfo("onEvent", UserRejectedEvent.class),
            new SubscriberMethodInfo("onEvent", ConferenceAcceptEvent.class),
            new SubscriberMethodInfo("onEvent", CallStateChangedEvent.class, ThreadMode.POSTING, 0, true),
            new SubscriberMethodInfo("onEvent", TerminateEvent.class),
            new SubscriberMethodInfo("onEvent", ConferenceDestroyedEvent.class),
            new SubscriberMethodInfo("onEvent", ConferenceMuteRequest.class),
            new SubscriberMethodInfo("onEvent", ConferenceRoomEvent.class),
            new SubscriberMethodInfo("onEvent", ConferenceStateEvent.class),
            new SubscriberMethodInfo("onEvent", ClearAction.class),
            new SubscriberMethodInfo("onEvent", ConferenceLeaveRequest.class),
        }));

        // MediaRemovedEvent is also listed for ViewImageActivity on the main thread.
        putIndex(new SimpleSubscriberInfo(ViewVideoActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventMainThread", MediaRemovedEvent.class, ThreadMode.MAIN),
        }));

        // onEventAttachmentUploadFailed has no thread mode, so it runs on the posting thread. The
        // two download entries are MAIN, as in the other two broadcast view holders.
        putIndex(new SimpleSubscriberInfo(BroadcastMessageAdapter.ImageVideoViewHolder.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventAttachmentUploadFailed", AttachmentEvents.AttachmentUploadFail.class),
            new SubscriberMethodInfo("onEvent", DownloadCompleteEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", EmptyMarker.class, ThreadMode.MAIN),
        }));

        // Its one handler receives MPopDeviceAddedEvent on the main thread.
        putIndex(new SimpleSubscriberInfo(MPopAddDeviceFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onMpopDeviceAdded", MPopDeviceAddedEvent.class, ThreadMode.MAIN),
        }));

        // ChatMessageAction goes to onBroadcastDeleted here. BroadcastChannelActivity, at priority
        // 1, and MainActivity, at priority 0, also take it on the main thread.
        putIndex(new SimpleSubscriberInfo(ViewImageActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventMainThread", MediaRemovedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onBroadcastDeleted", MessageRequests.ChatMessageAction.class, ThreadMode.MAIN),
        }));

        // Identical to FindMessageByIDActivity's pair: ASYNC ReactionRequest and MAIN
        // ConversationDelete, both at priority -1.
        putIndex(new SimpleSubscriberInfo(MessageInfoActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventMainThread", MessageRequests.ReactionRequest.class, ThreadMode.ASYNC, -1, false),
            new SubscriberMethodInfo("onEventMainThread", MessageRequests.ConversationDelete.class, ThreadMode.MAIN, -1, false),
        }));

        // Uses IncomingEvent for onMPopMessageReceived, where SingleConversationActivity uses
        // ForwardRequest. MessageQueued and EditingEvent are also listed for
        // AbstractConversationActivity under onEvent with the same parameter types. When EventBus
        // walks up to that superclass, its signature check keeps only the subclass method, so each
        // post calls the handler once.
        putIndex(new SimpleSubscriberInfo(GroupConversationActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", MessageRequests.ConversationRead.class, ThreadMode.POSTING, 2, false),
            new SubscriberMethodInfo("onMPopMessageReceived", MessageRequests.IncomingEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", StringHolder.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", ConversationEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", GroupEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", GroupEvent2.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", MessageRequests.MessageEventTwo.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", GroupUpdateCompleteEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", GroupNameUpdateFailedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEventMainThread", GroupUpdatedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", MessageRequests.MessageQueued.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", MessageRequests.EditingEvent.class, ThreadMode.MAIN),
        }));

        // Same two entries as BroadcastMessageAdapter.FileViewHolder. DownloadCompleteEvent and
        // EmptyMarker run on the main thread for each registered holder.
        putIndex(new SimpleSubscriberInfo(BroadcastMessageAdapter.AudioViewHolder.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", DownloadCompleteEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", EmptyMarker.class, ThreadMode.MAIN),
        }));
    }

    /**
     * This adds or replaces the entry keyed by info.getSubscriberClass(). HashMap.put keeps only the last value per
     * key, so a second call for a key already present drops the earlier handler list entirely. In
     * the static block above, each key is put exactly once. A null info throws
     * NullPointerException when info.getSubscriberClass() is called.
     */
    public static void putIndex(SubscriberInfo info) {
        // Keying by getSubscriberClass() means the class given to the SimpleSubscriberInfo
        // constructor decides which lookups find this entry. The runtime class of any particular
        // subscriber plays no part.
        SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
    }

    /**
     * EventBus calls this for the class passed to register, then again for each superclass as it
     * walks up. It consults this index only if the index was added to its builder.
     */
    @Override
    public final SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        // Exact-class HashMap lookup. A subclass with no entry of its own gets null here, even
        // when its superclass has one.
        SubscriberInfo info = SUBSCRIBER_INDEX.get(subscriberClass);
        // Both branches return what get returned, so a missing key yields null.
        if (info != null) {
            // Returns the shared instance stored in the map, not a copy.
            return info;
        } else {
            // When this returns null, EventBus falls back to finding that class's @Subscribe
            // methods by reflection.
            return null;
        }
    }
}
