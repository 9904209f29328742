/*
 * Decides which Timber trees send logs to a remote server. plantTrees registers an observer on the
 * remote_logging preference that swaps a single remote tree in and out. It also plants a
 * pre-verification tree for release builds whose account is not yet verified. Built trees are kept
 * on the TimberTreeProvider and reused while non-null.
 */
package logging

import account.SaltAccountService
import android.util.Log
import app.attachments2.MessageRepository
import remotelogging.RemoteLogTree
import services.DeviceService
import preferences.PreferenceService
import timber.log.Timber

class LoggingSetup(val timberTreeProvider: TimberTreeProvider, private val preferenceService: PreferenceService, private val deviceService: DeviceService, private val saltAccountService: SaltAccountService, messageRepository: MessageRepository) {

    val tag = "[LOGGING]"

    /**
     * The tree last planted by the observer, kept so it can be removed on the next change. It is
     * null while remote logging is off.
     */
    private var remoteTree: Timber.Tree? = null

    /**
     * Plants a remote logging tree whenever remote logging gets enabled, and the pre-verification tree where it applies
     */
    fun plantTrees() {
        preferenceService.observeBoolean("remote_logging", false) { property ->
            remoteTree?.let { if (Timber.forest().contains(it)) Timber.uproot(it) }
            remoteTree = null
            if (property) {
                run {
                    val host = preferenceService.getString("remote_log_host", "")
                    val port = preferenceService.getInt("remote_log_port", -1)
                    val enabled = preferenceService.getBoolean("remore_log_pinning_enabled", false)
                    // Since && binds tighter than ||, a custom tree is chosen when a host is set
                    // and differs from getRemoteHost, when a port other than -1 and defaultPort is
                    // set, or when pinning is on. For example, an empty host, port 6514 and
                    // pinning off select the default tree.
                    val useCustomTree = !host.isEmpty() && !host.equals(timberTreeProvider.getRemoteHost()) || port != -1 && port != timberTreeProvider.defaultPort || enabled
                    if (useCustomTree) {
                        Timber.i("$tag Adding custom remote logging tree")
                        // Plant custom tree
                        if (timberTreeProvider.customTree == null)
                            // Built only when no custom tree exists yet. Its port falls back to
                            // defaultPort when the preference is -1, and SSL follows the pinning
                            // preference.
                            timberTreeProvider.customTree = RemoteLogTree.Builder()
                                    .setName(timberTreeProvider.deviceService.getDeviceName())
                                    .setSystem("android")
                                    .setService("cascade")
                                    .setHost(timberTreeProvider.getRemoteHost())
                                    .setPort(if (preferenceService.getInt("remote_log_port", -1) != -1) preferenceService.getInt("remote_log_port", -1) else timberTreeProvider.defaultPort)
                                    .setLogLevel(Log.INFO)
                                    .setSsl(preferenceService.getBoolean("remore_log_pinning_enabled", false))
                                    .build()
                        timberTreeProvider.customTree?.let { treeToUse ->
                            Timber.plant(treeToUse)
                            remoteTree = treeToUse }
                    } else {
                        Timber.i("$tag Adding Loki tree")
                        // The stock loggers/trees are to be used
                        val defaultTree = timberTreeProvider.getDefaultTree()
                        Timber.plant(defaultTree)
                        remoteTree = defaultTree
                    }
                }
            }
        }

        // Debug builds and verified accounts skip this tree. It is planted outside the observer,
        // so toggling remote_logging never removes it.
        if(!deviceService.isDebugBuild() && !saltAccountService.isVerified()) {
            Timber.i("$tag adding pre-verification logging tree")
            if (timberTreeProvider.papertrailTree == null) {
                timberTreeProvider.papertrailTree = RemoteLogTree.Builder()
                        .setName("Android")
                        .setSystem(timberTreeProvider.deviceService.getDeviceName())
                        .setService("cascade")
                        .setHost("logs7.papertrailapp.com")
                        .setPort(27218)
                        .setLogLevel(Log.INFO)
                        .setSsl(preferenceService.getBoolean("remore_log_pinning_enabled", false))
                        .build()
            }
            timberTreeProvider.papertrailTree?.let { Timber.plant(it) }
        }
    }
}
