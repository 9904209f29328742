package config

import android.content.Context
import android.preference.PreferenceManager

/**
 * The hosts the app talks to, for the signed-in profile: set by [init] from the config broker's
 * details. The profile name, XMPP host and service name are also kept in the default preferences
 * ("PROFILE", "XMPP_HOST", "SERVICE_NAME"), where the connection receiver and the broker refresh
 * read them.
 */
object PortalConfig {

    @Volatile
    private var config: RuntimeConfig? = null

    /** Host of the portal REST API. */
    @JvmStatic
    val portalHost: String?
        get() = config?.portalHost

    @JvmStatic
    val xmppDomain: String?
        get() = config?.xmppDomain

    /** SPKI fingerprints the portal's TLS certificates are pinned to. */
    @JvmStatic
    val spkis: List<String>?
        get() = config?.spkiFingerprints

    /** Address for bug reports. */
    @JvmStatic
    val bugReportEmail: String?
        get() = config?.bugReportEmail

    /** The broker profile (the domain entered at sign-in), such as "ENVESTNET". */
    @JvmStatic
    fun getProfileName(): String? = config?.profileName

    @JvmStatic
    fun getXmppHost(): String? = config?.xmppHost

    @JvmStatic
    fun getServiceName(): String? = config?.serviceName

    @JvmStatic
    fun getTurnServer(): String? = config?.turnHost

    /** Installs the profile's details and keeps the ones read elsewhere in the preferences. */
    @JvmStatic
    fun init(runtimeConfig: RuntimeConfig, context: Context) {
        config = runtimeConfig
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("PROFILE", runtimeConfig.profileName)
            .putString("XMPP_HOST", runtimeConfig.xmppHost)
            .putString("SERVICE_NAME", runtimeConfig.serviceName)
            .apply()
    }
}
