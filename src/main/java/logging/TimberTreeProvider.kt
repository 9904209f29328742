/*
 * Builds and caches the remote log trees that LoggingSetup plants, and resolves the remote log
 * host.
 */
package logging

import com.fenvotor.saltim.SettingsStore
import config.PortalConfig
import remotelogging.RemoteLogTree
import services.DeviceService

class TimberTreeProvider(val deviceService: DeviceService) {
    val defaultPort = 6514
    private var defaultTree: RemoteLogTree? = null
    var customTree: RemoteLogTree? = null
    var papertrailTree: RemoteLogTree? = null

    /**
     * Prefers the secure remote_log_host setting, then PortalConfig.portalHost, and falls back to
     * an empty string when neither is set.
     */
    fun getRemoteHost() = when {
        SettingsStore.getSecureString("remote_log_host", null) != null -> SettingsStore.getSecureString("remote_log_host", null)
        PortalConfig.portalHost != null -> PortalConfig.portalHost!!
        else -> ""
    }

    /**
     * Created once and cached. The port comes from the remote_log_port setting unless that is -1,
     * in which case defaultPort 6514 is used.
     */
    fun getDefaultTree() : RemoteLogTree {
        if(defaultTree == null){
            defaultTree = RemoteLogTree.Builder()
                    .setName(deviceService.getDeviceName())
                    .setSystem("android")
                    .setService("cascade")
                    .setHost(getRemoteHost())
                    .setPort(if(SettingsStore.getInt2("remote_log_port", -1) != -1) SettingsStore.getInt2("remote_log_port", -1) else defaultPort)
                    .setLogLevel(1)
                    .setSsl(false)
                    .build()
        }

        return defaultTree!!
    }
}
