package config

/** The hosts and details of one profile, as the config broker's meta.json gives them. */
data class RuntimeConfig(
    val profileName: String?,
    val portalHost: String?,
    val xmppHost: String?,
    val xmppDomain: String?,
    val conferenceHost: String?,
    val groupHost: String?,
    val serviceName: String?,
    val turnHost: String?,
    val bugReportEmail: String?,
    val reportHost: String?,
    val spkiFingerprints: List<String>?,
)
