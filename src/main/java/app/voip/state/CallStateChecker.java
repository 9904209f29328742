package app.voip.state;

import com.fenvotor.saltim.voip.CallManager;

import javax.inject.Inject;
import javax.inject.Singleton;

import je.PeerConnectionHelper;

/**
 * Whether this device is on a call of the app: a one-to-one call being set up or in progress (or still being
 * tried on another device of the contact), or a conference.
 */
@Singleton
public class CallStateChecker {

    private final PeerConnectionHelper peerConnectionHelper;

    @Inject
    public CallStateChecker(PeerConnectionHelper peerConnectionHelper) {
        this.peerConnectionHelper = peerConnectionHelper;
    }

    public PeerConnectionHelper getPeerConnectionHelper() {
        return peerConnectionHelper;
    }

    public boolean isInCall() {
        return peerConnectionHelper.getCurrentCall() != null
                || !peerConnectionHelper.getPendingCalls().isEmpty()
                || CallManager.isConferenceCallActive();
    }
}
