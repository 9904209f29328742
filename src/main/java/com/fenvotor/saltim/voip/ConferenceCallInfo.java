package com.fenvotor.saltim.voip;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import androidx.annotation.Nullable;

import com.fenvotor.saltim.SaltIMApplication;
import com.fenvotor.saltim.db.Contact;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MucEnterConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatException;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.Occupant;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.muc.UserStatusListener;
import org.jivesoftware.smackx.xdata.form.FillableForm;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import app.messaging.MpopService;
import app.xmpp.support.LocalUserIdentity;
import calls.events.actions.ConferenceStartedEvent;
import calls.events.actions.ContactInfo;
import calls.events.actions.RoomDestroyedEvent;
import config.PortalConfig;
import contacts.ContactEntry;
import ee.CallStateChangedEvent;
import je.PeerConnectionClient;
import repositories.ContactRepository;
import signaling.MingleExtension;
import timber.log.Timber;

/**
 * One conference: its multi-user chat room on conference.&lt;XMPP host&gt;, the invited participants (by bare
 * jid), the audio links with the others in the room ({@link Peer}s, by occupant address) and its state. The
 * room's description holds its members as JSON ([{"name","jid"}]), so a room can be found again by its
 * members. The conference manager is its {@link Listener}.
 */
public class ConferenceCallInfo {

    /** What the conference reports to the conference manager. */
    public interface Listener extends Peer.StanzaSender, Peer.ConnectionListener {
        /** A participant (bare jid) came into the room. */
        void joined(String participant);

        /** A participant left: its occupant address, or "focus" for the focus. */
        void left(String participant);

        /** The conference is over here; its devices and notifications go. */
        void cleanup();

        /** This device is in the room: the call screen and the foreground notification show. */
        void startConference();

        /** Asks the focus to keep the room going once the host has left. */
        void focusAgentTakeover(String room);

        /** The mute state or the participants changed. */
        void onConferenceUpdated();
    }

    /** Closes a conference nobody joined within a minute; cleanup() stops it. */
    public final class CleanupTimer implements Runnable {
        private final Handler handler = new Handler(Looper.getMainLooper());

        void start() {
            handler.removeCallbacks(this);
            handler.postDelayed(this, 60_000L);
        }

        public void cleanup() {
            handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            boolean anyoneJoined = false;
            for (ContactEntry entry : participants.values()) {
                if (entry.isJoined() && !isOwnJid(entry.getJid())) anyoneJoined = true;
            }
            if (!anyoneJoined && !isTerminated) {
                Timber.i("[CONF-MGR] nobody joined %s, ending it", name);
                EventBus.getDefault().post(new RoomDestroyedEvent());
                terminate();
            }
        }
    }

    /** Finds the stored contact of a participant. */
    public static final class ContactLookup {
        private final ContactRepository contactRepository;

        ContactLookup(ContactRepository contactRepository) {
            this.contactRepository = contactRepository;
        }

        @Nullable
        public Contact findByJid(@Nullable Object jid) {
            return jid == null ? null : contactRepository.getContact(JidCreate.bareFromOrThrowUnchecked(jid.toString()).toString());
        }
    }

    /** The focus's address: focus.&lt;XMPP host&gt;. */
    public static String getFocusJid() {
        return "focus." + PortalConfig.getXmppHost();
    }

    public String callId = UUID.randomUUID().toString();
    /** The conference's name: the host's user name, or the group's name. */
    public String name = "----";
    public long startTime;
    public boolean isHost;
    public boolean isIncoming;
    public boolean isTerminated;
    /** This device is in the room. */
    public boolean joined;
    /** The full address of the inviter, for an invitation. */
    public String inviter;
    public MultiUserChat chat;
    public final HashMap<String, ContactEntry> participants = new HashMap<>();
    public final HashMap<String, Peer> peers = new HashMap<>();
    /** (name, bare jid) of every member, as the room's description lists them. */
    public final ArrayList<Pair<String, String>> descriptionMembers = new ArrayList<>();
    public final CleanupTimer cleanupTimer = new CleanupTimer();
    public ContactLookup contactLookup;
    public MpopService mpopService;
    public final ParticipantStatusListener participantStatusListener = new ParticipantStatusListener() {
        @Override
        public void joined(EntityFullJid participant) {
            cleanupTimer.handler.post(() -> { if (!isTerminated) onOccupantJoined(participant); });
        }

        @Override
        public void left(EntityFullJid participant) {
            cleanupTimer.handler.post(() -> { if (!isTerminated) onOccupantLeft(participant); });
        }
    };
    /** The room was destroyed (ended for all): nobody is in it any more; the screen closes and the conference ends. */
    public final UserStatusListener userStatusListener = new UserStatusListener() {
        @Override
        public void roomDestroyed(MultiUserChat alternateMUC, String reason) {
            for (ContactEntry entry : participants.values()) entry.setJoined(false);
            EventBus.getDefault().post(new RoomDestroyedEvent());
            cleanupTimer.handler.post(ConferenceCallInfo.this::terminate);
        }
    };

    private MultiUserChatManager chatManager;
    @Nullable
    private Listener listener;
    private boolean muted;
    /** Somebody else was in the room with this device: the conference's duration counts from then. */
    private boolean started;
    /** The real bare jid of each occupant (by occupant address) seen in the room, still known once it has left. */
    private final HashMap<EntityFullJid, String> occupantJids = new HashMap<>();

    /** Only for reading a room's members (getParticipantJids). */
    public ConferenceCallInfo() {
    }

    /** An invitation to [room] from [inviter]. */
    public ConferenceCallInfo(MultiUserChatManager chatManager, MultiUserChat room, String xmppAddress, String inviter,
            @Nullable Listener listener) {
        setUp(chatManager, listener);
        this.chat = room;
        this.inviter = inviter;
        this.isIncoming = true;
        try {
            RoomInfo info = chatManager.getRoomInfo(room.getRoom());
            name = info.getName() != null && !info.getName().isEmpty() ? info.getName() : room.getRoom().getLocalpart().toString();
            addMembers(parseMembers(info.getDescription()));
        } catch (Exception e) {
            Timber.w("[CONF-MGR] no information on %s: %s", room.getRoom(), e);
            name = "----";
        }
    }

    /** A new conference of [host] (display name [hostName]) with [selectedContacts] (name, jid). */
    public ConferenceCallInfo(MultiUserChatManager chatManager, String host, String hostName,
            ArrayList<Pair<String, String>> selectedContacts, @Nullable Listener listener) throws XmppStringprepException {
        setUp(chatManager, listener);
        this.isHost = true;
        this.name = LocalUserIdentity.getUsername();
        EntityBareJid room = JidCreate.entityBareFrom(
                "conf-" + UUID.randomUUID().toString().substring(0, 8) + "@conference." + PortalConfig.getXmppHost());
        this.chat = chatManager.getMultiUserChat(room);
        descriptionMembers.add(new Pair<>(hostName, ownJid()));
        addMembers(selectedContacts);
        Timber.d("[CONF-MGR] new conference %s by %s (%s)", room, host, hostName);
    }

    /** An existing room of the user's, [room] (jid, name), to join. */
    public ConferenceCallInfo(MultiUserChatManager chatManager, ContactInfo room, String xmppAddress,
            @Nullable Listener listener) throws XmppStringprepException {
        setUp(chatManager, listener);
        this.name = room.getName();
        this.chat = chatManager.getMultiUserChat(JidCreate.entityBareFrom(room.getJid()));
        try {
            addMembers(getParticipantJids(chatManager, chat));
        } catch (RuntimeException e) {
            Timber.w("[CONF-MGR] no members of %s: %s", room.getJid(), e);
        }
    }

    private void setUp(MultiUserChatManager chatManager, @Nullable Listener listener) {
        this.chatManager = chatManager;
        this.listener = listener;
        // An ended one-to-one call's state is no state of this conference's screens: they would close and stop counting.
        if (listener != null) EventBus.getDefault().removeStickyEvent(CallStateChangedEvent.class);
        SaltIMApplication app = SaltIMApplication.getInstance();
        this.contactLookup = new ContactLookup(app.contactRepository);
        this.mpopService = new MpopService(app.preferenceService, app.contactRepository);
    }

    private void addMembers(List<Pair<String, String>> members) {
        for (Pair<String, String> member : members) {
            boolean listed = false;
            for (Pair<String, String> known : descriptionMembers) {
                if (known.second.equalsIgnoreCase(member.second)) listed = true;
            }
            if (!listed) descriptionMembers.add(member);
            if (!participants.containsKey(member.second)) {
                participants.put(member.second, new ContactEntry(member.first, member.second));
            }
        }
    }

    /** The members (name, bare jid) the room's description lists; none for a room without one. */
    public ArrayList<Pair<String, String>> getParticipantJids(MultiUserChatManager chatManager, MultiUserChat room) {
        try {
            return parseMembers(chatManager.getRoomInfo(room.getRoom()).getDescription());
        } catch (Exception e) {
            Timber.w("[CONF-MGR] reading the members of %s failed: %s", room.getRoom(), e);
            return new ArrayList<>();
        }
    }

    /** The room description for [members]: a JSON array of {"name","jid"}. */
    public String describe(List<Pair<String, String>> members) {
        JSONArray array = new JSONArray();
        try {
            for (Pair<String, String> member : members) {
                array.put(new JSONObject().put("name", member.first).put("jid", member.second));
            }
        } catch (JSONException e) {
            Timber.e(e);
        }
        return array.toString();
    }

    private static ArrayList<Pair<String, String>> parseMembers(@Nullable String description) {
        ArrayList<Pair<String, String>> members = new ArrayList<>();
        if (description == null || description.isEmpty()) return members;
        try {
            JSONArray array = new JSONArray(description);
            for (int i = 0; i < array.length(); i++) {
                JSONObject member = array.getJSONObject(i);
                members.add(new Pair<>(member.optString("name"), member.getString("jid")));
            }
        } catch (JSONException e) {
            Timber.w("[CONF-MGR] not a member list: %s", description);
        }
        return members;
    }

    @Nullable
    public ContactEntry getContact(String jid) {
        return participants.get(jid);
    }

    /** Makes the audio link with the occupant [peerId] and remembers it by that address. */
    public Peer addPeer(String peerId, String roomName, Peer.StanzaSender stanzaSender, PeerConnectionFactory factory,
            List<PeerConnection.IceServer> iceServers, Peer.ConnectionListener connectionListener) {
        Peer old = peers.remove(peerId);
        if (old != null) old.cleanup();
        Peer peer = new Peer(peerId, roomName, stanzaSender, factory, iceServers, connectionListener);
        peer.setMuted(muted);
        peers.put(peerId, peer);
        return peer;
    }

    /**
     * Enters the room: an accepted invitation or an existing room is joined ([accept]), a new one is created,
     * configured and its members invited. The others in the room are then called (INITIATE) one by one.
     */
    public void join(boolean accept) throws SmackException, XMPPException.XMPPErrorException {
        try {
            Resourcepart nickname = Resourcepart.from(LocalUserIdentity.getUsername());
            chat.addParticipantStatusListener(participantStatusListener);
            chat.addUserStatusListener(userStatusListener);
            if (accept) {
                MucEnterConfiguration enter = chat.getEnterConfigurationBuilder(nickname).build();
                chat.join(enter);
            } else {
                chat.create(nickname);
                configure(chat);
                for (Pair<String, String> member : descriptionMembers) {
                    if (!isOwnJid(member.second)) chat.invite(JidCreate.entityBareFrom(member.second), null);
                }
            }
            joined = true;
            markJoined(ownJid(), true);
            cleanupTimer.start();
            if (listener != null) listener.startConference();
            callOccupants();
        } catch (XmppStringprepException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw SmackException.NoResponseException.newWith(chat.getXmppConnection(), "entering " + chat.getRoom());
        } catch (MultiUserChatException e) {
            Timber.w("[CONF-MGR] entering %s: %s", chat.getRoom(), e);
            terminate();
        }
    }

    /** Enters the room again after the connection came back. */
    public void rejoin() throws SmackException, XMPPException.XMPPErrorException {
        for (Peer peer : peers.values()) peer.cleanup();
        peers.clear();
        join(true);
    }

    /** The room's settings: named after the conference, real jids visible, the member list as description. */
    public void configure(MultiUserChat room) {
        try {
            FillableForm form = room.getConfigurationForm().getFillableForm();
            form.setAnswer("muc#roomconfig_roomname", name);
            form.setAnswer("muc#roomconfig_whois", "anyone"); // a list-single field: one value
            form.setAnswer("muc#roomconfig_roomdesc", describe(descriptionMembers));
            room.sendConfigurationForm(form);
        } catch (Exception e) {
            Timber.w("[CONF-MGR] configuring %s failed: %s", room.getRoom(), e);
        }
    }

    /** Declines the invitation. */
    public void reject() throws SmackException.NotConnectedException {
        try {
            if (inviter != null) {
                chatManager.decline(chat.getRoom(), JidCreate.entityBareFrom(JidCreate.bareFrom(inviter)), "Rejected");
            }
        } catch (XmppStringprepException e) {
            Timber.w("[CONF-MGR] no inviter to decline to: %s", inviter);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Leaves the conference: the focus is asked to keep it going when the host leaves others behind. */
    public void terminate() {
        if (isTerminated) return;
        cleanupTimer.cleanup();
        boolean othersLeft = false;
        for (ContactEntry entry : participants.values()) {
            if (entry.isJoined() && !isOwnJid(entry.getJid())) othersLeft = true;
        }
        if (isHost && othersLeft && listener != null) listener.focusAgentTakeover(chat.getRoom().toString());
        for (Peer peer : peers.values()) peer.cleanup();
        peers.clear();
        try {
            chat.removeParticipantStatusListener(participantStatusListener);
            chat.removeUserStatusListener(userStatusListener);
            if (chat.isJoined()) chat.leave();
        } catch (Exception e) {
            Timber.w("[CONF-MGR] leaving %s: %s", chat.getRoom(), e);
        }
        joined = false;
        if (listener != null) listener.cleanup();
        isTerminated = true;
    }

    public boolean isMuted() {
        return muted;
    }

    /** Mutes or unmutes the microphone towards everyone. */
    public void setMute(boolean muted) {
        this.muted = muted;
        for (Peer peer : peers.values()) peer.setMuted(muted);
        if (listener != null) listener.onConferenceUpdated();
    }

    /** In the room and not ended. */
    public boolean isInProgress() {
        return joined && !isTerminated;
    }

    /** In progress with somebody else in the room. */
    public boolean isOngoing() {
        if (!isInProgress()) return false;
        for (ContactEntry entry : participants.values()) {
            if (entry.isJoined() && !isOwnJid(entry.getJid())) return true;
        }
        return false;
    }

    private void callOccupants() {
        PeerConnectionClient client = SaltIMApplication.getInstance().peerConnectionHelper.getPeerConnectionClient();
        for (EntityFullJid occupant : chat.getOccupants()) {
            String nick = occupant.getResourceOrEmpty().toString();
            if (nick.equals(LocalUserIdentity.getUsername()) || nick.equals("focus") || listener == null) continue;
            markJoined(realJid(occupant), true);
            Peer peer = addPeer(occupant.toString(), chat.getRoom().getLocalpart().toString(), listener,
                    client.getFactory(), client.iceServers(), listener);
            listener.sendStanza(MingleExtension.build(occupant.toString(), peer.getSessionId(),
                    chat.getRoom().getLocalpart().toString(), MingleExtension.SignalType.INITIATE, "", new HashMap<>()));
        }
    }

    private void onOccupantJoined(EntityFullJid occupant) {
        String jid = realJid(occupant);
        markJoined(jid, true);
        if (listener != null) {
            listener.joined(jid);
            listener.onConferenceUpdated();
        }
    }

    private void onOccupantLeft(EntityFullJid occupant) {
        String nick = occupant.getResourceOrEmpty().toString();
        markJoined(realJid(occupant), false);
        if (listener != null) listener.left(nick.equals("focus") ? "focus" : occupant.toString());
    }

    private void markJoined(String jid, boolean joinedRoom) {
        ContactEntry entry = participants.get(jid);
        if (entry == null) {
            entry = new ContactEntry(jid, jid);
            participants.put(jid, entry);
        }
        entry.setJoined(joinedRoom);
        if (joinedRoom) entry.setRemoved(false);
        if (!started && isOngoing()) {
            started = true;
            EventBus.getDefault().post(new ConferenceStartedEvent());
        }
    }

    /** The occupant's own bare jid when the room shows (or showed) it, else its occupant address. */
    private String realJid(EntityFullJid occupant) {
        Occupant info = chat.getOccupant(occupant);
        Jid real = info != null ? info.getJid() : null;
        if (real != null) occupantJids.put(occupant, real.asBareJid().toString());
        return occupantJids.containsKey(occupant) ? occupantJids.get(occupant) : occupant.toString();
    }

    private static String ownJid() {
        String jid = LocalUserIdentity.getJid();
        return jid == null ? "" : jid;
    }

    private static boolean isOwnJid(String jid) {
        return jid != null && jid.toLowerCase(Locale.ROOT).equals(ownJid().toLowerCase(Locale.ROOT));
    }
}
