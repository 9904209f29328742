package app.connectivity

import app.call.PeerHandlerService
import coroutines.MainScope as AppScope
import je.PeerConnectionHelper
import app.xmpp.support.IxrolixTask
import com.fenvotor.saltim.SaltIMApplication
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Disconnects from the server after a timeout unless a call is ongoing or the app is in the foreground.
 */
class TimeoutDisconnectService(
    private val peerHandlerService: PeerHandlerService,
    private val peerConnectionHelper: PeerConnectionHelper,
    private val appIOScope: AppScope,
) {

    /**
     * Only the most recently scheduled job is tracked; scheduling again replaces it.
     */
    private var disconnectJob: Job? = null
    private val disconnectTimeoutMillis: Long = 1000 * 60 // 1 minute

    public fun cancelDisconnectTimeout() {
        val currentJob = disconnectJob
        if (currentJob != null) {
            Timber.i("[CONNECTION] cancelling current disconnect timeout job")
            currentJob.cancel()
        } else {
            Timber.i("[CONNECTION] no disconnect job to cancel")
        }
    }

    /**
     * Either starts or restarts the timer. Cancels the current job, and schedules a
     * new one.
     * At far end of the timeout:
     *  - is still in call > cancel -> schedule again
     *  - not in call & app is foregrounded > cancel
     *  - not in call & app is not foregrounded > disconnect
     */
    public fun scheduleDisconnectTimeout() {
        // Cancelling first keeps at most one pending timeout at a time.
        cancelDisconnectTimeout()
        disconnectJob = appIOScope.launch {
            Timber.i("[CONNECTION] timeout disconnect will begin in ${disconnectTimeoutMillis / 1000} seconds")
            // delay is cancellable, so cancelling the job during this wait ends it here.
            delay(disconnectTimeoutMillis)
            Timber.i("[CONNECTION] attempting disconnect")
            if (isActive) {
                Timber.i("[CONNECTION] timeout disconnect")
                val callInfo = peerConnectionHelper.callInfo
                // On a call the connection is kept and a fresh full one-minute timeout is started.
                if (peerHandlerService.isOnCall(callInfo)) {
                    Timber.i("[CONNECTION] Delaying disconnect as we're on a call.")
                    Timber.i("Delaying disconnect")
                    cancelDisconnectTimeout()
                    scheduleDisconnectTimeout()
                } else {
                    // In the foreground nothing is rescheduled; a later call to
                    // scheduleDisconnectTimeout is needed to start the timer again.
                    if (SaltIMApplication.isForeground) {
                        Timber.i("[CONNECTION] Cancelling disconnect as we're foregrounded.")
                        cancelDisconnectTimeout()
                    } else {
                        Timber.i("[CONNECTION] disconnecting")
                        Timber.i("disconnect")
                        try {
                            // With no stanzaSender nothing is disconnected. An exception here is
                            // only logged, so the ixrolix below still runs.
                            SaltIMApplication.AppHelper.getInstance().stanzaSender?.apply {
                                disconnect(false, false)
                                clearSession()
                            }
                        } catch (ex: Exception) {
                            Timber.e("[CONNECTION] failed to disconnect. Will call destroy on connection manager: $ex")
                        }
                        val isAppForeground = SaltIMApplication.isForeground
                        SaltIMApplication.AppHelper.getInstance().stanzaSender?.let {
                            // IxrolixTask runs on its own new thread, outside the coroutine.
                            Thread(IxrolixTask(it)).start()
                        }
                    }
                }
            } else {
                Timber.i("[CONNECTION] job is no longer active. Ignoring disconnect check")
            }
        }
    }

}
