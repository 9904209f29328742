package logging

import com.fenvotor.saltim.SettingsStore
import config.PortalConfig
import remotelogging.RemoteLogTree
import services.DeviceService

class TimberTreeProvider(val deviceService: DeviceService) {
    val settings = SettingsStore()
    val defaultPort = 6514
    private var defaultTree: RemoteLogTree? = null
    var customTree: RemoteLogTree? = null
    var papertrailTree: RemoteLogTree? = null

    fun getRemoteHost() = when {
        settings.getSecureString("remote_log_host", null) != null -> settings.getSecureString("remote_log_host", null)
        PortalConfig.portalHost != null -> PortalConfig.portalHost!!
        else -> ""
    }

    fun getDefaultTree() : RemoteLogTree {
        if(defaultTree == null){
            defaultTree = RemoteLogTree.Builder()
                    .setName(deviceService.getDeviceName())
                    .setSystem("android")
                    .setService("cascade")
                    .setHost(getRemoteHost())
                    .setPort(if(settings.getInt2("remote_log_port", -1) != -1) settings.getInt2("remote_log_port", -1) else defaultPort)
                    .setLogLevel(1)
                    .setSsl(false)
                    .build()
        }

        return defaultTree!!
    }
}
