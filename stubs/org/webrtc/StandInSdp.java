/*
 * Part of the WebRTC stand-in (org.webrtc, not served): writes and reads the small but well-formed SDP that the
 * stand-in PeerConnection exchanges: a session header plus one BUNDLEd media section per kind (audio: Opus;
 * video: VP8) with ICE credentials, a DTLS fingerprint, mid, direction and, when a local track is sent, its
 * msid/ssrc lines. The reader takes any SDP and keeps what the stand-in needs from each media section.
 */
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * parse() checks only the v=0 first line and each m= port, and skips every other line without
 * error. A section's mid is its index until an a=mid: line replaces it. Its sent track comes from
 * a=msid, or else from an a=ssrc line with a msid attribute, and the ssrc value itself is not read
 * back.
 */
final class StandInSdp {
    static final SecureRandom RANDOM = new SecureRandom();
    private static final String ICE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /** One media section. */
    static final class Section {
        final String kind;
        String mid;
        String direction = "sendrecv";
        int port = 9;
        /** Sent track, as {streamId, trackId}; null when nothing is sent. */
        String[] msid;
        long ssrc;

        Section(String kind, String mid) {
            this.kind = kind;
            this.mid = mid;
        }

        boolean sends() {
            return port != 0 && (direction.equals("sendrecv") || direction.equals("sendonly"));
        }

        boolean receives() {
            return port != 0 && (direction.equals("sendrecv") || direction.equals("recvonly"));
        }
    }

    private StandInSdp() {
    }

    static String iceString(int length) {
        StringBuilder s = new StringBuilder(length);
        for (int i = 0; i < length; i++) s.append(ICE_CHARS.charAt(RANDOM.nextInt(ICE_CHARS.length())));
        return s.toString();
    }

    /**
     * Random bytes in the shape of a SHA-256 fingerprint, with no certificate behind them, unlike
     * the library's, which hashes its DTLS certificate.
     */
    static String fingerprint() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            if (i > 0) s.append(':');
            s.append(String.format("%02X", RANDOM.nextInt(256)));
        }
        return s.toString();
    }

    static String write(long sessionId, long version, List<Section> sections, String ufrag, String pwd,
            String fingerprint, String setup, String cname) {
        StringBuilder sdp = new StringBuilder();
        line(sdp, "v=0");
        line(sdp, "o=- " + sessionId + " " + version + " IN IP4 127.0.0.1");
        line(sdp, "s=-");
        line(sdp, "t=0 0");
        StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
        Set<String> streams = new LinkedHashSet<>();
        for (Section section : sections) {
            bundle.append(' ').append(section.mid);
            if (section.msid != null) streams.add(section.msid[0]);
        }
        if (!sections.isEmpty()) line(sdp, bundle.toString());
        line(sdp, "a=msid-semantic: WMS" + (streams.isEmpty() ? "" : " " + String.join(" ", streams)));
        for (Section section : sections) {
            boolean audio = section.kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND);
            String payload = audio ? "111" : "96";
            line(sdp, "m=" + section.kind + " " + section.port + " UDP/TLS/RTP/SAVPF " + payload);
            line(sdp, "c=IN IP4 0.0.0.0");
            line(sdp, "a=rtcp:9 IN IP4 0.0.0.0");
            line(sdp, "a=ice-ufrag:" + ufrag);
            line(sdp, "a=ice-pwd:" + pwd);
            line(sdp, "a=ice-options:trickle");
            line(sdp, "a=fingerprint:sha-256 " + fingerprint);
            line(sdp, "a=setup:" + setup);
            line(sdp, "a=mid:" + section.mid);
            line(sdp, "a=" + section.direction);
            line(sdp, "a=rtcp-mux");
            if (audio) {
                line(sdp, "a=rtpmap:111 opus/48000/2");
                line(sdp, "a=fmtp:111 minptime=10;useinbandfec=1");
            } else {
                line(sdp, "a=rtpmap:96 VP8/90000");
                line(sdp, "a=rtcp-fb:96 nack pli");
            }
            if (section.msid != null) {
                line(sdp, "a=msid:" + section.msid[0] + " " + section.msid[1]);
                line(sdp, "a=ssrc:" + section.ssrc + " cname:" + cname);
                line(sdp, "a=ssrc:" + section.ssrc + " msid:" + section.msid[0] + " " + section.msid[1]);
            }
        }
        return sdp.toString();
    }

    private static void line(StringBuilder sdp, String line) {
        sdp.append(line).append("\r\n");
    }

    /** The media sections of an SDP text; IllegalArgumentException when it is not SDP. */
    static List<Section> parse(String sdp) {
        if (sdp == null) throw new IllegalArgumentException("SessionDescription is NULL.");
        String[] lines = sdp.split("\r?\n");
        if (lines.length == 0 || !lines[0].trim().equals("v=0")) {
            throw new IllegalArgumentException("Failed to parse SessionDescription. " + first(lines)
                    + " Expect line: v=");
        }
        List<Section> sections = new ArrayList<>();
        Section current = null;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.startsWith("m=")) {
                String[] parts = line.substring(2).split(" ");
                current = new Section(parts[0], String.valueOf(sections.size()));
                try {
                    current.port = parts.length > 1 ? Integer.parseInt(parts[1]) : 9;
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Failed to parse SessionDescription. " + line);
                }
                sections.add(current);
            } else if (current != null && line.startsWith("a=mid:")) {
                current.mid = line.substring(6);
            } else if (current != null && (line.equals("a=sendrecv") || line.equals("a=sendonly")
                    || line.equals("a=recvonly") || line.equals("a=inactive"))) {
                current.direction = line.substring(2);
            } else if (current != null && line.startsWith("a=msid:")) {
                current.msid = line.substring(7).split(" ", 2);
            } else if (current != null && line.startsWith("a=ssrc:") && line.contains(" msid:")
                    && current.msid == null) {
                current.msid = line.substring(line.indexOf(" msid:") + 6).split(" ", 2);
            }
        }
        return sections;
    }

    private static String first(String[] lines) {
        return lines.length == 0 ? "" : lines[0];
    }
}
