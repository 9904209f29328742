package com.fenvotor.saltim.api

import com.fasterxml.jackson.annotation.JsonProperty

/** The portal's answer to /hello. */
data class Hello(
    /** "ok", or "suspended" when the portal has suspended this client. */
    @JsonProperty("status") val status: String? = null,
    @JsonProperty("app_settings") val appSettings: AppSettings? = null,
    /** When the portal's app settings last changed, as "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" in UTC. */
    @JsonProperty("last_updated_app_settings") val lastUpdatedAppSettings: String? = null,
    /** The newest version of the app (an older one is offered the upgrade), and the oldest allowed to run. */
    @JsonProperty("latest_version") val latestVersion: String? = null,
    @JsonProperty("minimum_version") val minimumVersion: String? = null
)
