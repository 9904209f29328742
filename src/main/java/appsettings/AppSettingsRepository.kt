package appsettings

import com.fenvotor.saltim.SettingsStore
import com.fenvotor.saltim.api.AppSettings
import com.fenvotor.saltim.api.model.ApiResult
import api.request.PutAppSettingsBody
import calls.events.actions.AppSettingsUpdatedEvent
import calls.events.actions.EventBusPoster
import config.PortalConfig
import preferences.PreferenceService
import org.greenrobot.eventbus.EventBus
import timber.log.Timber
import com.fenvotor.saltim.SettingsStore as SettingsReader

class AppSettingsRepository(
    private val remoteDataSource: AppSettingsRemoteDataSource,
    eventBusService: EventBusPoster,
    private val preferenceService: PreferenceService
) {

    suspend fun postAppSettings(appSettingsJson: String) {
        // Add new app settings below!
        val burnSettings = SettingsReader.getString("burn_settings", null)
        // A missing burn setting is sent as -1; a stored value that is not an integer makes toInt
        // throw NumberFormatException.
        val autoburnTtl = if (burnSettings == null) -1 else burnSettings.toInt()
        val validAppSettings = PutAppSettingsBody(autoburnTtl = autoburnTtl)

        val result = remoteDataSource.getResult {
            val url = "https://${PortalConfig.portalHost}/api3/im"
            val appSettingsUrl = "$url/${remoteDataSource.accountStore.getUsername()}/app_settings"
            remoteDataSource.avatarUpdateApi.updateAvatar(appSettingsUrl, appSettingsJson, validAppSettings)
        }

        // Failures are only logged, never thrown, so callers cannot tell whether the post
        // succeeded.
        when (result.status) {
            ApiResult.Status.SUCCESS -> Timber.d("Successfully posted app settings")
            ApiResult.Status.ERROR -> Timber.e("Failed to post app settings")
            ApiResult.Status.LOADING -> Timber.d("Posting app settings")
        }
    }

    fun storeAppSettings(appSettings: AppSettings, lastUpdated: String) {
        // A null TTL leaves the previously stored burn setting untouched rather than clearing it.
        appSettings.autoBurnTtl?.let {minutes ->
            SettingsStore.setString("burn_settings", minutes.toString())
        }

        // The timestamp and the event follow even when no TTL was stored.
        SettingsStore.setString("last_updated_app_settings", lastUpdated)
        // Notify listeners that the app settings changed
        EventBus.getDefault().post(AppSettingsUpdatedEvent())
    }
}
