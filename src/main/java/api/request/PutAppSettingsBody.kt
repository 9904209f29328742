package api.request

import com.google.gson.annotations.SerializedName

/** The app settings sent to the portal's app_settings endpoint. */
data class PutAppSettingsBody(
    @SerializedName("autoburn_ttl") val autoburnTtl: Int
)
