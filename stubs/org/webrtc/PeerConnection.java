/*
 * Stand-in for WebRTC's PeerConnection (org.webrtc, not served; native, and the media path is a device stack).
 * It does the signalling half for real and no media:
 *  - createOffer/createAnswer produce a SessionDescription holding a small but well-formed SDP (StandInSdp):
 *    one BUNDLEd section per kind that is sent (local tracks from addStream/addTrack) or asked for
 *    (OfferToReceiveAudio/Video), directions negotiated against the remote offer; an answer needs a remote offer;
 *  - setLocalDescription/setRemoteDescription check the SDP and the signalling state (stable, have-local-offer,
 *    have-remote-offer), store it and report onSignalingChange; setting the local one gathers one host candidate
 *    (127.0.0.1) per media section through onIceCandidate between onIceGatheringChange GATHERING and COMPLETE;
 *    a remote one that sends media yields remote tracks (onAddTrack, then onAddStream for a new stream);
 *  - once both descriptions are set, the ICE and peer connection states go CHECKING/CONNECTING then CONNECTED;
 *  - addIceCandidate accepts "candidate:" lines once a remote description is set.
 * Every observer callback runs on the factory's signalling thread, in order, as in the library. No packet is sent
 * and no audio or video flows.
 */
package org.webrtc;

import android.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * Keeps every state in Java fields guarded by this object's lock and runs the work of each call as
 * a task on the factory's executor; the library keeps this state in a native peer connection that
 * its Java class only forwards to.
 */
public class PeerConnection {
    private static final String TAG = "PeerConnection";

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onStandardizedIceConnectionChange(IceConnectionState newState) {
        }

        default void onConnectionChange(PeerConnectionState newState) {
        }

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    public static class IceServer {
        @Deprecated public final String uri;
        public final List<String> urls;
        public final String username;
        public final String password;

        @Deprecated
        public IceServer(String uri) {
            this(uri, "", "");
        }

        @Deprecated
        public IceServer(String uri, String username, String password) {
            this(Collections.singletonList(uri), username, password);
        }

        private IceServer(List<String> urls, String username, String password) {
            if (urls == null || urls.isEmpty()) throw new IllegalArgumentException("uri == null || uri.isEmpty()");
            this.uri = urls.get(0);
            this.urls = Collections.unmodifiableList(new ArrayList<>(urls));
            this.username = username == null ? "" : username;
            this.password = password == null ? "" : password;
        }

        public static Builder builder(String uri) {
            return new Builder(Collections.singletonList(uri));
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }

        @Override
        public String toString() {
            return urls + " [" + username + ":" + password + "]";
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public SdpSemantics sdpSemantics = SdpSemantics.PLAN_B;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private final Observer observer;
    private final Executor signaling;
    private final RTCConfiguration configuration;
    private final long sessionId = StandInSdp.RANDOM.nextLong() & Long.MAX_VALUE;
    private final String ufrag = StandInSdp.iceString(4);
    private final String pwd = StandInSdp.iceString(24);
    private final String fingerprint = StandInSdp.fingerprint();
    private final String cname = StandInSdp.iceString(16);
    private final Map<String, String> midByKind = new LinkedHashMap<>();
    private final Map<String, Long> ssrcByTrack = new HashMap<>();
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final List<RtpSender> senders = new ArrayList<>();
    private final List<RtpReceiver> receivers = new ArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private final Set<String> remoteTrackIds = new HashSet<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private long sessionVersion = 1;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private PeerConnectionState connectionState = PeerConnectionState.NEW;
    private IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private String gatheredFor;
    private boolean closed;

    PeerConnection(RTCConfiguration configuration, Observer observer, Executor signaling) {
        this.configuration = configuration;
        this.observer = observer;
        this.signaling = signaling;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            String sdp;
            synchronized (this) {
                if (closed) {
                    sdpObserver.onCreateFailure("CreateOffer failed because the session was shut down");
                    return;
                }
                List<StandInSdp.Section> sections = new ArrayList<>();
                for (String kind : new String[] {MediaStreamTrack.AUDIO_TRACK_KIND, MediaStreamTrack.VIDEO_TRACK_KIND}) {
                    String[] local = localTrack(kind);
                    Boolean receive = offerToReceive(constraints, kind);
                    boolean recv = receive != null ? receive : local != null;
                    if (local == null && !recv && !midByKind.containsKey(kind)) continue;
                    StandInSdp.Section section = new StandInSdp.Section(kind, mid(kind));
                    section.direction = direction(local != null, recv);
                    sendTrack(section, local);
                    sections.add(section);
                }
                sdp = StandInSdp.write(sessionId, ++sessionVersion, sections, ufrag, pwd, fingerprint, "actpass", cname);
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            String sdp;
            synchronized (this) {
                if (closed || signalingState != SignalingState.HAVE_REMOTE_OFFER || remoteDescription == null) {
                    sdpObserver.onCreateFailure("PeerConnection cannot create an answer in a state other than "
                            + "have-remote-offer or have-local-pranswer.");
                    return;
                }
                List<StandInSdp.Section> sections = new ArrayList<>();
                for (StandInSdp.Section remote : StandInSdp.parse(remoteDescription.description)) {
                    StandInSdp.Section section = new StandInSdp.Section(remote.kind, remote.mid);
                    midByKind.putIfAbsent(remote.kind, remote.mid);
                    String[] local = localTrack(remote.kind);
                    boolean send = local != null && remote.receives();
                    section.port = remote.port == 0 ? 0 : 9;
                    section.direction = direction(send, remote.sends());
                    sendTrack(section, send ? local : null);
                    sections.add(section);
                }
                sdp = StandInSdp.write(sessionId, ++sessionVersion, sections, ufrag, pwd, fingerprint, "active", cname);
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            List<StandInSdp.Section> sections;
            SignalingState next;
            synchronized (this) {
                String error = check(sdp, true);
                if (error != null) {
                    sdpObserver.onSetFailure(error);
                    return;
                }
                sections = StandInSdp.parse(sdp.description);
                next = sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE;
                localDescription = sdp;
                signalingState = next;
            }
            observer.onSignalingChange(next);
            sdpObserver.onSetSuccess();
            gather(sections);
            connectIfReady();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            List<StandInSdp.Section> sections;
            SignalingState next;
            synchronized (this) {
                String error = check(sdp, false);
                if (error != null) {
                    sdpObserver.onSetFailure(error);
                    return;
                }
                sections = StandInSdp.parse(sdp.description);
                next = sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE;
                remoteDescription = sdp;
                signalingState = next;
            }
            observer.onSignalingChange(next);
            addRemoteTracks(sections);
            sdpObserver.onSetSuccess();
            connectIfReady();
        });
    }

    public synchronized SessionDescription getLocalDescription() {
        return localDescription;
    }

    public synchronized SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /** True when the candidate is taken: a remote description is set and the line is an ICE candidate. */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (closed || candidate == null || remoteDescription == null) {
            Log.w(TAG, "addIceCandidate: " + (remoteDescription == null ? "remote description is null" : "refused"));
            return false;
        }
        String line = candidate.sdp == null ? "" : candidate.sdp.trim();
        if (line.startsWith("a=")) line = line.substring(2);
        // Only the prefix is checked here; the library parses the whole candidate line and must
        // match it to a media section of the remote description.
        if (!line.startsWith("candidate:")) return false;
        remoteCandidates.add(candidate);
        return true;
    }

    public synchronized boolean removeIceCandidates(IceCandidate[] candidates) {
        return remoteCandidates.removeAll(Arrays.asList(candidates));
    }

    /**
     * Accepted whatever sdpSemantics says, while the library refuses addStream under Unified Plan.
     */
    public boolean addStream(MediaStream stream) {
        synchronized (this) {
            if (closed || localStreams.contains(stream)) return false;
            localStreams.add(stream);
        }
        post(observer::onRenegotiationNeeded);
        return true;
    }

    public void removeStream(MediaStream stream) {
        synchronized (this) {
            if (!localStreams.remove(stream)) return;
        }
        post(observer::onRenegotiationNeeded);
    }

    public RtpSender addTrack(MediaStreamTrack track) {
        return addTrack(track, Collections.emptyList());
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        if (track == null) throw new NullPointerException("No MediaStreamTrack specified in addTrack.");
        RtpSender sender;
        synchronized (this) {
            if (closed) throw new IllegalStateException("C++ addTrack failed.");
            String stream = streamIds == null || streamIds.isEmpty() ? "-" : streamIds.get(0);
            sender = new RtpSender(stream + " " + track.id(), track);
            senders.add(sender);
        }
        post(observer::onRenegotiationNeeded);
        return sender;
    }

    public boolean removeTrack(RtpSender sender) {
        synchronized (this) {
            if (!senders.remove(sender)) return false;
        }
        post(observer::onRenegotiationNeeded);
        return true;
    }

    public synchronized List<RtpSender> getSenders() {
        return new ArrayList<>(senders);
    }

    public synchronized List<RtpReceiver> getReceivers() {
        return new ArrayList<>(receivers);
    }

    public synchronized SignalingState signalingState() {
        return signalingState;
    }

    public synchronized IceConnectionState iceConnectionState() {
        return iceConnectionState;
    }

    public synchronized PeerConnectionState connectionState() {
        return connectionState;
    }

    public synchronized IceGatheringState iceGatheringState() {
        return iceGatheringState;
    }

    public void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
            signalingState = SignalingState.CLOSED;
            iceConnectionState = IceConnectionState.CLOSED;
            connectionState = PeerConnectionState.CLOSED;
        }
        post(() -> {
            observer.onSignalingChange(SignalingState.CLOSED);
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
            observer.onStandardizedIceConnectionChange(IceConnectionState.CLOSED);
            observer.onConnectionChange(PeerConnectionState.CLOSED);
        });
    }

    /** Closes, then disposes the local streams and the senders and receivers, as the library does. */
    public void dispose() {
        close();
        List<MediaStream> streams;
        synchronized (this) {
            streams = new ArrayList<>(localStreams);
            localStreams.clear();
            // Senders and receivers are only dropped from the lists here, whereas the library
            // disposes each one.
            senders.clear();
            receivers.clear();
        }
        for (MediaStream stream : streams) stream.dispose();
    }

    // --- the stand-in's machinery -------------------------------------------------------------------------

    private void post(Runnable task) {
        try {
            signaling.execute(() -> {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    Log.e(TAG, "Observer callback failed", e);
                }
            });
        } catch (RejectedExecutionException e) {
            Log.w(TAG, "The PeerConnectionFactory was disposed: callback dropped");
        }
    }

    /** Null when the description may be set now; else the library's kind of error text. */
    private String check(SessionDescription sdp, boolean local) {
        String which = local ? "local" : "remote";
        if (closed) return "Failed to set " + which + " description: the session was shut down";
        if (sdp == null || sdp.type == null || sdp.description == null) return "SessionDescription is NULL.";
        // Pranswer is refused here, though the library accepts it and moves to the
        // have-local-pranswer or have-remote-pranswer state listed above.
        if (sdp.type != SessionDescription.Type.OFFER && sdp.type != SessionDescription.Type.ANSWER) {
            return "Failed to set " + which + " " + sdp.type.canonicalForm() + " sdp: not supported by the stand-in";
        }
        try {
            StandInSdp.parse(sdp.description);
        } catch (IllegalArgumentException e) {
            return "Failed to set " + which + " " + sdp.type.canonicalForm() + " sdp: " + e.getMessage();
        }
        SignalingState needed;
        if (sdp.type == SessionDescription.Type.OFFER) {
            needed = SignalingState.STABLE;
            if (local && signalingState == SignalingState.HAVE_LOCAL_OFFER) needed = signalingState;
            if (!local && signalingState == SignalingState.HAVE_REMOTE_OFFER) needed = signalingState;
        } else {
            needed = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
        }
        if (signalingState != needed) {
            return "Failed to set " + which + " " + sdp.type.canonicalForm() + " sdp: Called in wrong state: "
                    + signalingState.name().toLowerCase(Locale.US).replace('_', '-');
        }
        return null;
    }

    private void gather(List<StandInSdp.Section> sections) {
        synchronized (this) {
            // The ufrag is fixed for the life of this object, so candidates are gathered once per
            // connection; the library gathers again after an ICE restart.
            if (closed || ufrag.equals(gatheredFor)) return;
            gatheredFor = ufrag;
            iceGatheringState = IceGatheringState.GATHERING;
        }
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        // Relay-only gives no candidates at all, since no TURN server is contacted, while the
        // library would gather relay candidates from the configured servers.
        if (configuration == null || configuration.iceTransportsType != IceTransportsType.RELAY) {
            for (int i = 0; i < sections.size(); i++) {
                StandInSdp.Section section = sections.get(i);
                if (section.port == 0) continue;
                // The candidate is a loopback host UDP line with a random port, not the address of
                // a real interface as the library gathers.
                int port = 40000 + StandInSdp.RANDOM.nextInt(20000);
                long foundation = 1000000000L + (StandInSdp.RANDOM.nextLong() & 0x7fffffffL) % 3000000000L;
                String line = "candidate:" + foundation + " 1 udp 2122260223 127.0.0.1 " + port
                        + " typ host generation 0 ufrag " + ufrag + " network-id 1";
                observer.onIceCandidate(new IceCandidate(section.mid, i, line));
            }
        }
        synchronized (this) {
            iceGatheringState = IceGatheringState.COMPLETE;
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    /**
     * Reaches CONNECTED as soon as both descriptions are set, with no remote candidate and no
     * connectivity check; the library waits for ICE checks to succeed and may end in FAILED.
     */
    private void connectIfReady() {
        synchronized (this) {
            if (closed || localDescription == null || remoteDescription == null
                    || iceConnectionState != IceConnectionState.NEW) {
                return;
            }
            iceConnectionState = IceConnectionState.CHECKING;
            connectionState = PeerConnectionState.CONNECTING;
        }
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onStandardizedIceConnectionChange(IceConnectionState.CHECKING);
        observer.onConnectionChange(PeerConnectionState.CONNECTING);
        synchronized (this) {
            if (closed) return;
            iceConnectionState = IceConnectionState.CONNECTED;
            connectionState = PeerConnectionState.CONNECTED;
        }
        observer.onIceConnectionReceivingChange(true);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onStandardizedIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
    }

    private void addRemoteTracks(List<StandInSdp.Section> sections) {
        List<Object[]> added = new ArrayList<>();
        List<MediaStream> newStreams = new ArrayList<>();
        synchronized (this) {
            for (StandInSdp.Section section : sections) {
                if (!section.sends()) continue;
                String streamId = section.msid != null ? section.msid[0] : "default";
                String trackId = section.msid != null && section.msid.length > 1 ? section.msid[1]
                        : "default" + section.kind.charAt(0) + section.mid;
                // Track ids are only ever added, so no remote track or stream is removed and
                // onRemoveStream never fires, unlike the library when a later remote description
                // drops a stream.
                if (!remoteTrackIds.add(trackId)) continue;
                MediaStream stream = remoteStreams.get(streamId);
                if (stream == null) {
                    stream = new MediaStream(streamId);
                    remoteStreams.put(streamId, stream);
                    newStreams.add(stream);
                }
                MediaStreamTrack track;
                if (section.kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND)) {
                    AudioTrack audio = new AudioTrack(trackId);
                    stream.addTrack(audio);
                    track = audio;
                } else {
                    VideoTrack video = new VideoTrack(trackId);
                    stream.addTrack(video);
                    track = video;
                }
                RtpReceiver receiver = new RtpReceiver(trackId, track);
                receivers.add(receiver);
                added.add(new Object[] {receiver, stream});
            }
        }
        for (Object[] pair : added) {
            observer.onAddTrack((RtpReceiver) pair[0], new MediaStream[] {(MediaStream) pair[1]});
        }
        for (MediaStream stream : newStreams) observer.onAddStream(stream);
    }

    /** The first local track of a kind as {streamId, trackId}, from addTrack senders, then added streams. */
    private String[] localTrack(String kind) {
        for (RtpSender sender : senders) {
            MediaStreamTrack track = sender.track();
            if (track != null && track.kind().equals(kind)) {
                return new String[] {sender.id().substring(0, sender.id().indexOf(' ')), track.id()};
            }
        }
        for (MediaStream stream : localStreams) {
            List<? extends MediaStreamTrack> tracks =
                    kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND) ? stream.audioTracks : stream.videoTracks;
            if (!tracks.isEmpty()) return new String[] {stream.getId(), tracks.get(0).id()};
        }
        return null;
    }

    private void sendTrack(StandInSdp.Section section, String[] local) {
        if (local == null) return;
        section.msid = local;
        Long ssrc = ssrcByTrack.get(local[1]);
        if (ssrc == null) {
            ssrc = 1L + (StandInSdp.RANDOM.nextLong() & 0xffffffffL) % 0xfffffffeL;
            ssrcByTrack.put(local[1], ssrc);
        }
        section.ssrc = ssrc;
    }

    private String mid(String kind) {
        String mid = midByKind.get(kind);
        if (mid == null) {
            mid = String.valueOf(midByKind.size());
            midByKind.put(kind, mid);
        }
        return mid;
    }

    private static Boolean offerToReceive(MediaConstraints constraints, String kind) {
        if (constraints == null) return null;
        String value = constraints.find(kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND)
                ? "OfferToReceiveAudio" : "OfferToReceiveVideo");
        return value == null ? null : Boolean.valueOf(value.trim());
    }

    private static String direction(boolean send, boolean receive) {
        if (send && receive) return "sendrecv";
        if (send) return "sendonly";
        if (receive) return "recvonly";
        return "inactive";
    }
}
