/*
 * Reacts to a settings event stanza. It flags a change in device count when a new device was
 * added. It starts a Hello request when the event's date is newer than the locally stored settings
 * timestamp. The preference service is the only shared state: it supplies that timestamp and
 * stores the flag.
 */
package app.xmpp.handlers

import com.fenvotor.saltim.api.HelloTask
import extensions.SettingsEvent
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import org.jivesoftware.smack.packet.Stanza
import preferences.PreferenceService
import timber.log.Timber

class SettingsSyncHandler(private val preferenceService: PreferenceService) {

  companion object {
    /**
     * This class only reads this key and never writes it; the value is parsed in the UTC
     * millisecond format built below.
     */
    const val LAST_UPDATED_SETTINGS_KEY = "last_updated_app_settings"
  }

  fun handleEvent(packet: Stanza) {
    val eventExtension = packet.getExtension("urn:xmpp:saltim:event") ?: let {
      Timber.w("Event extension null. Cannot continue.")
      return
    }
    val event = eventExtension as SettingsEvent
    if (event.type == "new-device-added") {
      Timber.i("MPOP new device")
      preferenceService.setBoolean("number_of_devices_changed", true)
    }
    val lastUpdateEnrichedDateTime = event.date
    if (lastUpdateEnrichedDateTime != null) {
      val lastUpdatedSettings = preferenceService.getString(
        LAST_UPDATED_SETTINGS_KEY, ""
      )
      var lastUpdatedDate: Date? = null
      // An empty or malformed stored value fails to parse and leaves lastUpdatedDate null, which
      // forces the Hello call.
      val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
      formatter.timeZone = TimeZone.getTimeZone("UTC")
      try {
        lastUpdatedDate = formatter.parse(lastUpdatedSettings)
      } catch (e: java.lang.Exception) {
      }
      // Only refresh when the server's settings are newer than the local copy
      if (lastUpdatedDate == null || lastUpdateEnrichedDateTime!!.compareTo(lastUpdatedDate) > 0) {
        // A failure to start HelloTask is only logged, and the stored timestamp is not changed
        // here.
        try {
          Timber.i("Local settings not up to date, calling Hello")
          HelloTask(null, false, false, false).execute()
        } catch (e: java.lang.Exception) {
          Timber.e("[HELLO] Failed to say hello to update app settings: $e")
        }
      }
    }

  }

}
