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
import app.misc.InviteListChangedEvent;
import app.misc.InviteStateEvent;
import app.misc.InviteSuccessEvent;
import app.misc.SmsInviteFragment;

import app.notification.NotificationPackageMarker;

import app.xmpp.support.ConnectionManager;
import app.xmpp.support.ConnectionSubscriber;
import app.xmpp.support.MessageProcessor;
import app.xmpp.support.ReadReceiptSubscriber;

import avatar.AvatarObserver;

import conversations.ConversationListFragment;

import profile.ProfileUpdatedEvent;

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
import calls.events.actions.ConferenceInviteRequest;
import calls.events.actions.ConferenceJoinRequest;
import calls.events.actions.ConferenceLeaveRequest;
import calls.events.actions.ConferenceMessageEvent;
import calls.events.actions.ConferenceMuteRequest;
import calls.events.actions.ConferenceParticipantEvent;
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
import calls.events.actions.MediaReadyEvent;
import calls.events.actions.MediaRemovedEvent;
import calls.events.actions.MediaStateEvent;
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
import calls.events.actions.ReadStateEvent;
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
public final class EventSubscriberIndex implements sh.c_2 {
    /**
     * The map reference is final but its contents are not. putIndex is public, so entries can be
     * added or replaced after class initialization. Values go in as sh.a_2 and come back out of
     * a() as sh.b_2.
     */
    public static final HashMap<Class<?>, sh.b_2> SUBSCRIBER_INDEX;

    static {
        // This must be assigned before the first putIndex call below, because putIndex writes into
        // this map. Moving any putIndex call above this line would hit a null map during class
        // initialization.
        SUBSCRIBER_INDEX = new HashMap<>();

        // Handler methods are named by string literals, so the compiler does not check them
        // against the subscriber class. Renaming a handler without editing its string here leaves
        // the entry naming a method that no longer exists. Event types are class literals, so
        // those are checked. The same method name recurs with different event classes, one entry
        // per event type.
        putIndex(new sh.a_2(BroadcastChannelActivity.class, new sh.d_2[] {
            new sh.d_2("onEventMainThread", ChannelUpdatedEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", GroupEvent2.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", ConversationEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEvent", MessageRequests.ChatReactAction.class, ThreadMode.POSTING, 1, false),
            new sh.d_2("onEvent", MessageRequests.ChatDeleteAction.class, ThreadMode.MAIN, 1, false),
            new sh.d_2("onEvent", MessageRequests.ChatMessageAction.class, ThreadMode.MAIN, 1, false),
            new sh.d_2("onEventMainThread", MessageEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new sh.a_2(SettingsFragment.class, new sh.d_2[] {
            new sh.d_2("onEventMainThread", AvatarUpdatedEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", AppSettingsUpdatedEvent.class, ThreadMode.MAIN),
        }));

        // Only some entries use the five-argument form with a trailing int and boolean. The rest
        // give just the method name, event class and mode.
        putIndex(new sh.a_2(ConferenceCallActivity.class, new sh.d_2[] {
            new sh.d_2("onEventMainThread", TerminateEvent.class, ThreadMode.MAIN, 0, true),
            new sh.d_2("onEventMainThread", RoomDestroyedEvent.class, ThreadMode.MAIN, 0, true),
            new sh.d_2("onEventMainThread", ConferenceDestroyedEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", GsmInterruptEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", ContactMap.class, ThreadMode.MAIN, 0, true),
            new sh.d_2("onEventMainThread", CallStateChangedEvent.class, ThreadMode.MAIN, 0, true),
            new sh.d_2("onEventUserRejected", UserRejectedEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new sh.a_2(CallDetailActivity.class, new sh.d_2[] {
            new sh.d_2("onEventMainThread", ClearAction.class, ThreadMode.MAIN),
        }));

        // Every entry in this block uses the two-argument form with the event class first, so no
        // ThreadMode is written here. VideoToggledEvent appears twice, once for onEvent and once
        // for onLocalVideoToggled, so that one event type is matched to both methods.
        putIndex(new sh.a_2(CallManager.class, new sh.d_2[] {
            new sh.d_2(DismissAction.class, "onEvent"),
            new sh.d_2(CallHoldRequestEvent.class, "onEvent"),
            new sh.d_2(CallEndedEvent.class, "onEvent"),
            new sh.d_2(HangupEvent.class, "onEvent"),
            new sh.d_2(BooleanFlag.class, "onEvent"),
            new sh.d_2(VideoToggledEvent.class, "onEvent"),
            new sh.d_2(FlagHolder.class, "onEvent"),
            new sh.d_2(MuteRequestEvent.class, "onEvent"),
            new sh.d_2(RemoteMediaStreamEvent.class, "onRemoteMediaStreamReceived"),
            new sh.d_2(VideoToggledEvent.class, "onLocalVideoToggled"),
            new sh.d_2(RemoteVideoEnabledEvent.class, "onRemoteVideoToggled"),
            new sh.d_2(ForegroundStartEvent.class, "onStartForeground"),
            new sh.d_2(ForegroundStopEvent.class, "onStopForeground"),
        }));

        putIndex(new sh.a_2(CaptureActivity.class, new sh.d_2[] {
            new sh.d_2("onEventMainThread", ClearAction.class, ThreadMode.MAIN),
        }));

        // In EventBus, ThreadMode.BACKGROUND and ThreadMode.ASYNC deliver off the Android main
        // thread. The handlers listed here therefore do not run on the UI thread, unlike the MAIN
        // entries of the activities.
        putIndex(new sh.a_2(ConnectionSubscriber.class, new sh.d_2[] {
            new sh.d_2("onResendBroadcastEvent", MessageRequests.ChatForwardAction.class, ThreadMode.BACKGROUND),
            new sh.d_2("onSendBroadcastEvent", MessageRequests.AttachmentUpload.class, ThreadMode.BACKGROUND),
            new sh.d_2("onEventBackgroundThread", MessageRequests.SendMessageRequest.class, ThreadMode.BACKGROUND),
            new sh.d_2("onEventBackgroundThread", MessageRequests.FileRequest.class, ThreadMode.BACKGROUND),
            new sh.d_2("onEventAsync", MessageRequests.NamedPair.class, ThreadMode.ASYNC),
        }));

        // BackupActivity and BackupService list the same five backup event types. Changing or
        // renaming one of those event classes affects both entries.
        putIndex(new sh.a_2(BackupActivity.class, new sh.d_2[] {
            new sh.d_2("onBuildProgressUpdated", BackupBuildProgressEvent.class, ThreadMode.MAIN),
            new sh.d_2("onUploadProgressUpdated", BackupUploadProgressEvent.class, ThreadMode.MAIN),
            new sh.d_2("onUploadSuccessful", StabilityMarker.class, ThreadMode.MAIN),
            new sh.d_2("onBuildBackupFailed", BackupBuildFailedEvent.class, ThreadMode.MAIN),
            new sh.d_2("onUploadFailed", BackupUploadFailedEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new sh.a_2(FileMessageViewHolder.class, new sh.d_2[] {
            new sh.d_2("onEvent", MessageCorrelation.class, ThreadMode.MAIN),
            new sh.d_2("onEvent", DownloadCompleteEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", EmptyRequest.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", TaggedRequest.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", ErrorEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", AttachmentEvents.AttachmentUploaded.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", PacketSentEvent.class, ThreadMode.MAIN),
        }));

        // This class's only entry takes the outer MessageRequests type rather than one of its
        // nested types.
        putIndex(new sh.a_2(AddressBookFragment.class, new sh.d_2[] {
            new sh.d_2("doNothing", MessageRequests.class, ThreadMode.MAIN),
        }));

        putIndex(new sh.a_2(MessageProcessor.class, new sh.d_2[] {
            new sh.d_2(MessageRequests.NamedAction.class, "onEvent"),
            new sh.d_2("onEvent", ConferenceMessageEvent.class, ThreadMode.BACKGROUND),
            new sh.d_2(ChatStateEvent.class, "onEvent"),
        }));

        // Unlike its neighbours, onDownloadSuccessful asks for ThreadMode.BACKGROUND rather than
        // MAIN. In EventBus that handler is then not run on the main thread when the event is
        // posted from it.
        putIndex(new sh.a_2(RestoreBackupActivity.class, new sh.d_2[] {
            new sh.d_2("onDownloadProgressUpdated", RestoreDownloadProgressEvent.class, ThreadMode.MAIN),
            new sh.d_2("onDownloadSuccessful", RestoreDownloadSuccessEvent.class, ThreadMode.BACKGROUND),
            new sh.d_2("onRestoreProgressUpdated", RestoreProgressEvent.class, ThreadMode.MAIN),
            new sh.d_2("onDownloadFailed", RestoreDownloadFailedEvent.class, ThreadMode.MAIN),
            new sh.d_2("onRestoreFailed", ErrorWrapper.class, ThreadMode.MAIN),
            new sh.d_2("onRestoreSuccessful", RestoreSuccessEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new sh.a_2(ReadReceiptSubscriber.class, new sh.d_2[] {
            new sh.d_2("onEventAsync", MessageRequests.ReactionRequest.class, ThreadMode.ASYNC),
        }));

        putIndex(new sh.a_2(MainActivity.class, new sh.d_2[] {
            new sh.d_2("onEvent", MessageRequests.ChatReactAction.class, ThreadMode.POSTING, 1, false),
            new sh.d_2("onEvent", MessageRequests.ChatEditAction.class, ThreadMode.POSTING, 1, false),
            new sh.d_2("onEvent", MessageRequests.TextMessage.class, ThreadMode.POSTING, 1, false),
            new sh.d_2("onEventMainThread", MessageRequests.ChatDeleteAction.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", MessageRequests.ChatMessageAction.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", MessageRequests.ConversationRead.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", LongHolder.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", JidEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", StringHolder.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", MessageRequests.NoOpAction.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", NotificationRefreshEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", ClearAction.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", ProfileUpdatedEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", UnreadCountEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", ContactSyncEvent.class, ThreadMode.MAIN, 0, true),
            new sh.d_2("onEventMainThread", GroupUpdatedEvent.class, ThreadMode.MAIN, 0, true),
            new sh.d_2("onEventMainThread", SyncCompleteEvent.class, ThreadMode.MAIN, 0, true),
            new sh.d_2("updateBottomNavBar", BottomNavEvent.class, ThreadMode.MAIN),
            new sh.d_2("updateTabs", TabsUpdatedEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", UpdateEvent.class, ThreadMode.MAIN, 0, true),
            new sh.d_2("onEventMainThread", TimerChangedEvent.class, ThreadMode.MAIN, 0, true),
            new sh.d_2("onMessageReadEvent", MessageRequests.ReactionRequest.class, ThreadMode.MAIN),
            new sh.d_2("onShowNotificationDialogEvent", NotificationPackageMarker.class, ThreadMode.MAIN),
            new sh.d_2("onShowTimerErrorDialogEvent", TimerErrorEvent.class, ThreadMode.MAIN),
        }));

        // Lookup in a() is by exact class. So this abstract base and its subclasses
        // SingleConversationActivity and GroupConversationActivity each need an entry of their
        // own. Nothing in this index merges one class's entries into another's.
        putIndex(new sh.a_2(AbstractConversationActivity.class, new sh.d_2[] {
            new sh.d_2("onEvent", MessageRequests.NamedAction.class, ThreadMode.MAIN),
            new sh.d_2("onEvent", MessageRequests.ConversationDelete.class, ThreadMode.MAIN),
            new sh.d_2("onEvent", MessageRequests.ConversationArchive.class, ThreadMode.MAIN),
            new sh.d_2("onEvent", MessageRequests.ConversationMute.class, ThreadMode.MAIN),
            new sh.d_2("onEvent", MessageRequests.TextMessage.class, ThreadMode.MAIN),
            new sh.d_2("onEvent", LongHolder.class, ThreadMode.MAIN),
            new sh.d_2("onEvent", NotifyEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEvent", AttachmentEvents.AttachmentUploading.class, ThreadMode.MAIN),
            new sh.d_2("onEvent", AttachmentEvents.AttachmentUploaded.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", MessageRequests.SyncMarker.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", AttachmentEvents.AttachmentDownloadFail.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", ClearAction.class, ThreadMode.MAIN),
            new sh.d_2("onEventMessageQueued", MessageRequests.ConversationUpdate.class, ThreadMode.MAIN),
            new sh.d_2("onEvent", AttachmentEvents.AttachmentDataReceived.class, ThreadMode.MAIN),
        }));

        putIndex(new sh.a_2(CallActivity.class, new sh.d_2[] {
            new sh.d_2("onEventUserAnsweredCall", UserAnsweredCallEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", CallStateChangedEvent.class, ThreadMode.MAIN, 0, true),
            new sh.d_2("onEventMainThread", MuteStateChangedEvent.class, ThreadMode.MAIN, 0, true),
            new sh.d_2("onEventMainThread", HoldStateChangedEvent.class, ThreadMode.MAIN, 0, true),
            new sh.d_2("onLocalVideoTrackCreated", LocalVideoTrackEvent.class, ThreadMode.MAIN),
            new sh.d_2("onRemoteMediaStreamReceived", RemoteMediaStreamEvent.class, ThreadMode.MAIN),
            new sh.d_2("onCallStateChanged", CallStateEvent.class, ThreadMode.MAIN),
            new sh.d_2(ConferenceStartedEvent.class, "onConferenceStarted"),
            new sh.d_2("onRemoteVideoEnabled", RemoteVideoEnabledEvent.class, ThreadMode.MAIN),
            new sh.d_2("onCameraSwitched", CameraSwitchedEvent.class, ThreadMode.MAIN),
            new sh.d_2("onCallCancelledOnError", CallCancelledOnErrorEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new sh.a_2(BackupService.class, new sh.d_2[] {
            new sh.d_2("onBuildProgressUpdated", BackupBuildProgressEvent.class, ThreadMode.MAIN),
            new sh.d_2("onBuildFailed", BackupBuildFailedEvent.class, ThreadMode.MAIN),
            new sh.d_2("onUploadProgressUpdated", BackupUploadProgressEvent.class, ThreadMode.MAIN),
            new sh.d_2("onUploadSuccessful", StabilityMarker.class, ThreadMode.MAIN),
            new sh.d_2("onUploadFailed", BackupUploadFailedEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new sh.a_2(EditGroupActivity.class, new sh.d_2[] {
            new sh.d_2(GroupEvent.class, "handleGroupUpdated"),
        }));

        putIndex(new sh.a_2(AudioMessageViewHolder.class, new sh.d_2[] {
            new sh.d_2("onEvent", MessageCorrelation.class, ThreadMode.MAIN),
            new sh.d_2("onEvent", DownloadCompleteEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEvent", MessageRequests.ConversationOpen.class, ThreadMode.MAIN),
        }));

        putIndex(new sh.a_2(FindMessageByIDActivity.class, new sh.d_2[] {
            new sh.d_2("onEventMainThread", MessageRequests.ReactionRequest.class, ThreadMode.ASYNC, -1, false),
            new sh.d_2("onEventMainThread", MessageRequests.ConversationDelete.class, ThreadMode.MAIN, -1, false),
        }));

        putIndex(new sh.a_2(ImageMessageViewHolder.class, new sh.d_2[] {
            new sh.d_2("onEvent", MessageCorrelation.class, ThreadMode.MAIN),
            new sh.d_2("onEvent", DownloadCompleteEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", EmptyRequest.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", TaggedRequest.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", AttachmentEvents.AttachmentUploaded.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", PacketSentEvent.class, ThreadMode.MAIN),
        }));

        // MessageRequests.ConversationUpdate is listed here under onEvent and in
        // AbstractConversationActivity under onEventMessageQueued. The two entries are
        // independent, and renaming either method needs only its own entry changed.
        putIndex(new sh.a_2(SingleConversationActivity.class, new sh.d_2[] {
            new sh.d_2("onEvent", MessageRequests.ConversationRead.class, ThreadMode.POSTING, 2, false),
            new sh.d_2("onMPopMessageReceived", MessageRequests.ForwardRequest.class, ThreadMode.MAIN),
            new sh.d_2("onEvent", JidEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEvent", StringHolder.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", GroupUpdatedEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEvent", MessageRequests.ConversationUpdate.class, ThreadMode.MAIN),
            new sh.d_2("onEvent", ReadStateEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEvent", ContactJidHolder.class, ThreadMode.MAIN),
            new sh.d_2("onEvent", MessageRequests.GroupRequest.class, ThreadMode.MAIN),
        }));

        putIndex(new sh.a_2(SmsInviteFragment.class, new sh.d_2[] {
            new sh.d_2("onEventMainThread", InviteSuccessEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new sh.a_2(BroadcastInfoActivity.class, new sh.d_2[] {
            new sh.d_2("onEventBroadcastCancelled", MessageRequests.ChatDeleteAction.class, ThreadMode.MAIN),
        }));

        putIndex(new sh.a_2(SendFileActivity.class, new sh.d_2[] {
            new sh.d_2("onAttachmentUploading", AttachmentEvents.AttachmentUploading.class, ThreadMode.MAIN),
            new sh.d_2("onAttachmentUploadFailed", AttachmentEvents.AttachmentUploadFail.class, ThreadMode.MAIN),
        }));

        putIndex(new sh.a_2(NewBroadcastPostActivity.class, new sh.d_2[] {
            new sh.d_2("onEventMainThread", ChannelUpdatedEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", ConversationEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", GroupEvent2.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", MessageEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new sh.a_2(InviteFormFragment.class, new sh.d_2[] {
            new sh.d_2("onEventMainThread", InviteSuccessEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new sh.a_2(EmailInviteFragment.class, new sh.d_2[] {
            new sh.d_2("onEventMainThread", InviteSuccessEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new sh.a_2(GroupInfoActivity.class, new sh.d_2[] {
            new sh.d_2("onEventMainThread", GroupUpdatedEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", ClearAction.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", ConversationEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", GroupNameUpdateFailedEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", GroupEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", GroupEvent2.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", GroupUpdateCompleteEvent.class, ThreadMode.MAIN),
            new sh.d_2("onGroupAdminsUpdateFailed", ListEvent.class, ThreadMode.MAIN),
            new sh.d_2("onAttachmentDownloadComplete", DownloadCompleteEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEvent", MessageRequests.NamedAction.class, ThreadMode.MAIN),
        }));

        putIndex(new sh.a_2(BaseContactFragment.class, new sh.d_2[] {
            new sh.d_2("onEventMainThread", GroupUpdatedEvent.class, ThreadMode.MAIN),
        }));

        // Entries here mix the two-argument form with five-argument POSTING entries.
        // MessageRequests.TextMessage is the only type given in the long form with the same int
        // and boolean as in MainActivity.
        putIndex(new sh.a_2(SaltIMApplication.class, new sh.d_2[] {
            new sh.d_2(MessageRequests.ConversationRead.class, "onEvent"),
            new sh.d_2(MessageRequests.ConversationMute.class, "onEvent"),
            new sh.d_2(MessageRequests.ChatReactAction.class, "onEvent"),
            new sh.d_2(MessageRequests.ChatEditAction.class, "onEvent"),
            new sh.d_2("onEvent", MessageRequests.TextMessage.class, ThreadMode.POSTING, 1, false),
            new sh.d_2(FoundInviterEvent.class, "onEvent"),
            new sh.d_2(AttachmentEvents.RequestUploadSlot.class, "onEvent"),
            new sh.d_2("onEvent", SyncRequestEvent.class, ThreadMode.POSTING, 0, true),
        }));

        putIndex(new sh.a_2(ForwardContactSelectorActivity.class, new sh.d_2[] {
            new sh.d_2("onEvent", LongHolder.class, ThreadMode.MAIN),
        }));

        putIndex(new sh.a_2(ConversationListFragment.class, new sh.d_2[] {
            new sh.d_2("onEventMainThread", ClearAction.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", ContactSyncEvent.class, ThreadMode.MAIN, 0, true),
            new sh.d_2("onEventMainThread", ConversationsClearedEvent.class, ThreadMode.MAIN),
        }));

        // DownloadCompleteEvent is listed twice, for onEvent and for onDownloadAttachmentComplete.
        // Removing either entry leaves the other in place.
        putIndex(new sh.a_2(VideoMessageViewHolder.class, new sh.d_2[] {
            new sh.d_2("onEvent", MessageCorrelation.class, ThreadMode.MAIN),
            new sh.d_2("onEvent", DownloadCompleteEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", EmptyRequest.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", TaggedRequest.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", AttachmentEvents.AttachmentUploaded.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", PacketSentEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEventMediaCleanup", AttachmentEvents.MediaCleanup.class, ThreadMode.MAIN),
            new sh.d_2("onDownloadAttachmentComplete", DownloadCompleteEvent.class, ThreadMode.MAIN),
        }));

        // All entries use the two-argument form, and several event types map to methods other than
        // onEvent (goLive, goBackground). The string has to match the method actually declared for
        // that type.
        putIndex(new sh.a_2(ConnectionManager.class, new sh.d_2[] {
            new sh.d_2(GoLiveEvent.class, "goLive"),
            new sh.d_2(GoBackgroundEvent.class, "goBackground"),
            new sh.d_2(ConnectionCheckEvent.class, "onEvent"),
            new sh.d_2(PresenceChangeEvent.class, "onEvent"),
            new sh.d_2(PresenceEvent.class, "onEvent"),
            new sh.d_2(ReconnectRequest.class, "onEvent"),
            new sh.d_2(MessageRequests.ClearMarker.class, "onEvent"),
        }));

        putIndex(new sh.a_2(PendingInvitesFragment.class, new sh.d_2[] {
            new sh.d_2("onEventMainThread", FoundInviterEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", InviteSuccessEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", GuestRevokeEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", GuestUpdateEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", InviteListChangedEvent.class, ThreadMode.MAIN, 0, true),
        }));

        putIndex(new sh.a_2(CallStatusUIReceiver.class, new sh.d_2[] {
            new sh.d_2("onEventMainThread", CallStateChangedEvent.class, ThreadMode.MAIN, 0, true),
        }));

        putIndex(new sh.a_2(ContactSelectionHandler.class, new sh.d_2[] {
            new sh.d_2("onEventMainThread", InviteListChangedEvent.class, ThreadMode.MAIN, 0, true),
            new sh.d_2("onEventMainThread", GroupUpdatedEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", InviteStateEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", FoundInviterEvent.class, ThreadMode.MAIN, 0, true),
        }));

        putIndex(new sh.a_2(MessagesFragment.class, new sh.d_2[] {
            new sh.d_2("onEvent", MessageRequests.NamedAction.class, ThreadMode.MAIN),
            new sh.d_2("onEvent", MessageRequests.ConversationDelete.class, ThreadMode.MAIN),
            new sh.d_2("onEvent", MessageRequests.ConversationArchive.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", ChannelUpdatedEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", MessageRequests.ConversationsChanged.class, ThreadMode.MAIN),
            new sh.d_2("onEvent", MessageRequests.ConversationMute.class, ThreadMode.MAIN),
            new sh.d_2(MessageRequests.ForwardRequest.class, "onMPopMessageReceived"),
            new sh.d_2("onEventMainThread", GroupUpdatedEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", ThemeChangedEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", LongHolder.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", JidEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", StringHolder.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", MessageRequests.NoOpAction.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", ConversationsSyncEvent.class, ThreadMode.MAIN),
            new sh.d_2("onMessageReadEvent", MessageRequests.ReactionRequest.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", MessageRequests.ConversationRead.class, ThreadMode.MAIN, 2, false),
        }));

        // The three BroadcastMessageAdapter view holders are keyed as nested classes.
        // BroadcastMessageAdapter itself has no entry.
        putIndex(new sh.a_2(BroadcastMessageAdapter.ImageViewHolder.class, new sh.d_2[] {
            new sh.d_2("onEvent", MediaReadyEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEvent", MediaStateEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new sh.a_2(AvatarObserver.class, new sh.d_2[] {
            new sh.d_2("onEventMainThread", AvatarUpdatedEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new sh.a_2(DocumentFragment.class, new sh.d_2[] {
            new sh.d_2("onEvent", AttachmentEvents.AttachmentDataReceived.class, ThreadMode.MAIN),
        }));

        // These entries are stored under BaseActivity only, and a() returns them for no other
        // class. Two entries here use the two-argument form, with onEventForcePinSetup named for
        // PinSetupEvent.
        putIndex(new sh.a_2(BaseActivity.class, new sh.d_2[] {
            new sh.d_2("onEventMainThread", ConnectionStateEvent.class, ThreadMode.MAIN),
            new sh.d_2(ResetRequest.class, "onEvent"),
            new sh.d_2("onEventMainThread", ConversationsSyncEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", ReconnectingEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", ConnectionLostEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", IxrolixEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", SyncEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEventConnectionRestricted", ConnectionRestrictedEvent.class, ThreadMode.MAIN),
            new sh.d_2(PinSetupEvent.class, "onEventForcePinSetup"),
        }));

        // onConversationBurned is listed for three event types: LongHolder, NotifyEvent and
        // StringHolder. Each entry carries a different event class under the same method name, so
        // the class must declare that name for each of them.
        putIndex(new sh.a_2(ContactInfoActivity.class, new sh.d_2[] {
            new sh.d_2("onEventMainThread", GroupUpdatedEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", ClearAction.class, ThreadMode.MAIN),
            new sh.d_2("onEvent", ReadStateEvent.class, ThreadMode.MAIN),
            new sh.d_2("onConversationBurned", LongHolder.class, ThreadMode.MAIN),
            new sh.d_2("onConversationBurned", NotifyEvent.class, ThreadMode.MAIN),
            new sh.d_2("onConversationBurned", StringHolder.class, ThreadMode.MAIN),
            new sh.d_2("onEvent", MessageRequests.NamedAction.class, ThreadMode.MAIN),
            new sh.d_2("onAttachmentDownloadComplete", DownloadCompleteEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEvent", ContactJidHolder.class, ThreadMode.MAIN),
        }));

        // This entry lists most of the restore event types that RestoreBackupActivity lists, under
        // different method names. For example, RestoreProgressEvent goes to onApplyProgressUpdated
        // here and to onRestoreProgressUpdated there. RestoreDownloadSuccessEvent appears only in
        // the activity.
        putIndex(new sh.a_2(RestoreBackupService.class, new sh.d_2[] {
            new sh.d_2("onDownloadProgressUpdated", RestoreDownloadProgressEvent.class, ThreadMode.MAIN),
            new sh.d_2("onDownloadFailed", RestoreDownloadFailedEvent.class, ThreadMode.MAIN),
            new sh.d_2("onApplyProgressUpdated", RestoreProgressEvent.class, ThreadMode.MAIN),
            new sh.d_2("onApplySuccessful", RestoreSuccessEvent.class, ThreadMode.MAIN),
            new sh.d_2("onApplyFailed", ErrorWrapper.class, ThreadMode.MAIN),
        }));

        // ConferenceCallActivity also lists TerminateEvent, ConferenceDestroyedEvent,
        // UserRejectedEvent and CallStateChangedEvent. Those entries and these are separate, and
        // each names its own method.
        putIndex(new sh.a_2(ConferenceManager.class, new sh.d_2[] {
            new sh.d_2(ConferenceJoinRequest.class, "onEvent"),
            new sh.d_2(ConferenceCreateRequest.class, "onEvent"),
            new sh.d_2(ConferenceInviteRequest.class, "onEvent"),
            new sh.d_2(ConferenceDeclineEvent.class, "onEvent"),
            new sh.d_2(UserRejectedEvent.class, "onEvent"),
            new sh.d_2(ConferenceAcceptEvent.class, "onEvent"),
            new sh.d_2("onEvent", CallStateChangedEvent.class, ThreadMode.POSTING, 0, true),
            new sh.d_2(TerminateEvent.class, "onEvent"),
            new sh.d_2(ConferenceDestroyedEvent.class, "onEvent"),
            new sh.d_2(ConferenceMuteRequest.class, "onEvent"),
            new sh.d_2(ConferenceRoomEvent.class, "onEvent"),
            new sh.d_2(ConferenceStateEvent.class, "onEvent"),
            new sh.d_2(ConferenceParticipantEvent.class, "onEvent"),
            new sh.d_2(ConferenceLeaveRequest.class, "onEvent"),
        }));

        putIndex(new sh.a_2(ViewVideoActivity.class, new sh.d_2[] {
            new sh.d_2("onEventMainThread", MediaRemovedEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new sh.a_2(BroadcastMessageAdapter.FileViewHolder.class, new sh.d_2[] {
            new sh.d_2(AttachmentEvents.AttachmentUploadFail.class, "onEventAttachmentUploadFailed"),
            new sh.d_2("onEvent", MediaReadyEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEvent", MediaStateEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new sh.a_2(MPopAddDeviceFragment.class, new sh.d_2[] {
            new sh.d_2("onMpopDeviceAdded", MPopDeviceAddedEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new sh.a_2(ViewImageActivity.class, new sh.d_2[] {
            new sh.d_2("onEventMainThread", MediaRemovedEvent.class, ThreadMode.MAIN),
            new sh.d_2("onBroadcastDeleted", MessageRequests.ChatMessageAction.class, ThreadMode.MAIN),
        }));

        // These are the same two entries as FindMessageByIDActivity, including the ASYNC mode and
        // the -1 and false arguments. A change meant for both has to be made in both places.
        putIndex(new sh.a_2(MessageInfoActivity.class, new sh.d_2[] {
            new sh.d_2("onEventMainThread", MessageRequests.ReactionRequest.class, ThreadMode.ASYNC, -1, false),
            new sh.d_2("onEventMainThread", MessageRequests.ConversationDelete.class, ThreadMode.MAIN, -1, false),
        }));

        putIndex(new sh.a_2(GroupConversationActivity.class, new sh.d_2[] {
            new sh.d_2("onEvent", MessageRequests.ConversationRead.class, ThreadMode.POSTING, 2, false),
            new sh.d_2("onMPopMessageReceived", MessageRequests.ForwardRequest.class, ThreadMode.MAIN),
            new sh.d_2("onEvent", StringHolder.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", ConversationEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", GroupEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", GroupEvent2.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", MessageRequests.GroupMembersChanged.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", GroupUpdateCompleteEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", GroupNameUpdateFailedEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEventMainThread", GroupUpdatedEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEvent", MessageRequests.ConversationUpdate.class, ThreadMode.MAIN),
            new sh.d_2("onEvent", MessageRequests.ConversationMute.class, ThreadMode.MAIN),
        }));

        putIndex(new sh.a_2(BroadcastMessageAdapter.VideoViewHolder.class, new sh.d_2[] {
            new sh.d_2("onEvent", MediaReadyEvent.class, ThreadMode.MAIN),
            new sh.d_2("onEvent", MediaStateEvent.class, ThreadMode.MAIN),
        }));
    }

    /**
     * This adds or replaces the entry keyed by info.a. HashMap.put keeps only the last value per
     * key, so a second call for a key already present drops the earlier handler list entirely. In
     * the static block above, each key is put exactly once. A null info throws
     * NullPointerException when info.a is read.
     */
    public static void putIndex(sh.a_2 info) {
        SUBSCRIBER_INDEX.put(info.a, info);
    }

    /**
     * This returns the entry stored for exactly subscriberClass, or null when there is none. No
     * superclass or interface of subscriberClass is consulted here. HashMap.get accepts a null
     * argument and returns null unless a null key was stored.
     */
    @Override
    public final sh.b_2 a(Class<?> subscriberClass) {
        sh.b_2 info = SUBSCRIBER_INDEX.get(subscriberClass);
        // Both branches return what get returned, so a missing class reaches the caller as null
        // rather than as an exception.
        if (info != null) {
            return info;
        } else {
            return null;
        }
    }
}
