package com.fenvotor.saltim.api

import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonProperty

/** Settings the portal keeps for the account (the hello response's app_settings). */
data class AppSettings(
    /** Minutes after which messages burn; null when the portal holds none. */
    @JsonProperty("autoburn_ttl") val autoBurnTtl: Int? = null
) {
    /** The account's other settings (feature flags, limits, the upgrade link), by the key their readers use. */
    val others: MutableMap<String, Any?> = LinkedHashMap()

    @JsonAnySetter
    fun setOther(key: String, value: Any?) {
        others[key] = value
    }
}
