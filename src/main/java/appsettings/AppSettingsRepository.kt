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
import android.content.Context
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

        // The account's feature flags and limits, each under the key and with the type its readers use.
        val prefs = preferenceService.prefs.edit()
        for (key in BOOLEAN_SETTINGS) (appSettings.others[key] as? Boolean)?.let { prefs.putBoolean(key, it) }
        (appSettings.others["message_drop_ttl"] as? Number)?.let { prefs.putInt("message_drop_ttl", it.toInt()) }
        (appSettings.others["automatic_backup_frequency_seconds"] as? Number)?.let {
            prefs.putLong("automatic_backup_frequency_seconds", it.toLong())
        }
        prefs.apply()
        (appSettings.others["upgrade_url"] as? String)?.let {
            preferenceService.context.getSharedPreferences("upgrade.prefs", Context.MODE_PRIVATE).edit()
                .putString("upgrade_url", it).apply()
        }

        // The timestamp and the event follow even when no TTL was stored.
        SettingsStore.setString("last_updated_app_settings", lastUpdated)
        // Notify listeners that the app settings changed
        EventBus.getDefault().post(AppSettingsUpdatedEvent())
    }

    companion object {
        /** The portal's on/off settings, read with getBoolean under these keys. */
        val BOOLEAN_SETTINGS = listOf("can_create_group_chats", "mpop_enabled", "imanage_enabled",
            "export_chat_enabled", "backup_enabled", "force_pin_enabled", "CAN_INVITE", "allow_mentions",
            "allow_text_copy_paste", "allow_exports", "allow_groupchat_conference", "calls_enabled", "chat_enabled",
            "burn_enabled", "burn_group_enabled", "can_forward", "read_receipts_enabled",
            "hide_read_delivery_receipts", "server_autoburn", "server_set_auto_delete_time",
            "server_enforced_remote_logging", "stanza_resend_disabled")
    }
}
