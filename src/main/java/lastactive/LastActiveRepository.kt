/*
 * Asks the portal for a contact's last-active state and publishes it on the event bus.
 * requestLastActive sends the call through the data source's getResult and then branches on the
 * result status. Error and loading results are only logged; a success posts a LastActiveEvent.
 */
package lastactive

import com.fenvotor.saltim.api.model.ApiResult
import com.fenvotor.saltim.lastactive.network.model.RequestLastActiveRequestBody
import com.fenvotor.saltim.lastactive.network.model.RequestLastActiveResponse
import config.PortalConfig
import time.DateTimeFactory
import calls.events.actions.EventBusPoster
import events.LastActiveEvent
import timber.log.Timber

class LastActiveRepository(
  private val remoteDataSource: LastActiveRemoteDataSource,
  private val eventBusService: EventBusPoster
) {

  suspend fun requestLastActive(
    jid: String
  ) {
    val body = RequestLastActiveRequestBody(
      jid = jid
    )
    remoteDataSource.getResult {
      // The URL is rebuilt on every call from the portal host and this device's id.
      val url = "https://${PortalConfig.portalHost}/api3/im/${remoteDataSource.deviceService.getDeviceId()}/get_last_active"
      remoteDataSource.lastActiveAPI.requestLastActive(url,body)
    }.let { result ->
      when (result.status) {
        ApiResult.Status.ERROR -> {
          Timber.e("Failed to request last active for: $jid")
        }
        ApiResult.Status.LOADING -> {
          Timber.d("Requesting last active for: $jid")
        }
        ApiResult.Status.SUCCESS -> {
          result.data?.let { response: RequestLastActiveResponse? ->
            response?.let {
              when {
                // "online" is checked first and posts 0L, even when a timestamp is also present.
                it.state == "online" -> eventBusService.postEvent(LastActiveEvent(0L))
                // A timestamp that fails to parse is logged and posts nothing; a response with
                // neither field also posts nothing.
                it.timestamp != null -> {
                  try {
                    eventBusService.postEvent(LastActiveEvent(DateTimeFactory.parse(it.timestamp).millis))
                  } catch (e: Exception) {
                    Timber.e(e)
                  }
                }
              }
            }
          }
        }
      }
    }
  }

}
