package je

/**
 * What the user sees of a one-to-one call beside its state events: the call screen and the call notifications.
 * PeerConnectionHelper calls it on the call thread; the app's is com.fenvotor.saltim.voip.CallScreens.
 */
interface CallPresenter {

    /** Opens the call screen for the call this device just started. */
    fun showOutgoingCall(call: PeerConnectionHelper.CallInfo)

    /** Rings: the incoming-call notification, which opens the call screen. */
    fun showIncomingCall(call: PeerConnectionHelper.CallInfo)

    /** The call got connected: the ongoing-call notification keeps the call service in the foreground. */
    fun showOngoingCall(call: PeerConnectionHelper.CallInfo)

    /** The call ended: its notifications go and the call service leaves the foreground. */
    fun dismissCall(call: PeerConnectionHelper.CallInfo)
}
