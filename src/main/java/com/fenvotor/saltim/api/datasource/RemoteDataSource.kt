/*
 * Fetches the roster for this device, sends the stored roster ETag with the request, and returns
 * the reply as an ApiResult through getResult.
 */
package com.fenvotor.saltim.api.datasource

import com.fenvotor.saltim.api.network.RosterApi
import services.DeviceService
import preferences.PreferenceService
import com.fenvotor.saltim.SettingsStore

class RemoteDataSource(private val rosterApi: RosterApi,
                       private val deviceService: DeviceService,
                       private val preferenceService: PreferenceService) : BaseDataSource() {

    private val deviceId: String
        get() = deviceService.deviceId

    /**
     * Read again on each refresh; it is an empty string when no ETag has been stored.
     */
    private val rosterETag: String
        get() = SettingsStore.getString("roster_etag", "")

    suspend fun refreshRoster() = getResult { rosterApi.getRoster(deviceId, rosterETag) }
}
