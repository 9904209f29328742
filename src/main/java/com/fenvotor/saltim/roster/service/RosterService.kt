/*
 * Pulls a fresh roster from the remote source and, on success, hands the parsed response to
 * RosterRequester in a fixed order: contacts, circles, guest invites, then services. It saves the
 * response ETag in default shared preferences under "roster_etag" only after those steps. Loading
 * and error results are only logged. The caller's callback runs on the main dispatcher whatever
 * the outcome.
 */
package com.fenvotor.saltim.roster.service

import android.preference.PreferenceManager
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.api.model.ApiResult
import com.fenvotor.saltim.api.datasource.RemoteDataSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import preferences.PreferenceService
import lc.RosterRequester
import roster.Roster as RosterResponse
import timber.log.Timber
import okhttp3.Headers

class RosterService(
    private val remoteDataSource: RemoteDataSource,
    private val preferenceService: PreferenceService
) {

    /**
     * Must be called from a coroutine. If any RosterRequester step throws, the exception escapes
     * before the ETag is saved and before onComplete runs.
     */
    suspend fun syncRoster(onComplete: () -> Unit) {
        val response = remoteDataSource.refreshRoster()

        when (response.status) {
            ApiResult.Status.SUCCESS -> {
                Timber.i("Successfully requested roster refresh")
                // A successful result with null data skips every step and leaves the stored ETag
                // unchanged.
                response.data?.let {
                    refreshContacts(it)
                    updateRosterCircles(it)
                    updateGuestInvites(it)
                    parseServices(it)
                    updateETag(response.headers)
                }
            }
            ApiResult.Status.LOADING -> Timber.i("Requesting roster refresh")
            ApiResult.Status.ERROR -> Timber.e("Failed to request roster refresh: ${response.message}")
        }

        // Reached for every status, so the caller is notified after success, loading and error
        // alike.
        withContext(Dispatchers.Main) { onComplete() }
    }

    private fun refreshContacts(rosterResponse: RosterResponse) = RosterRequester.refreshContacts(rosterResponse)

    private fun parseServices(rosterResponse: RosterResponse) = RosterRequester.parseServices(rosterResponse.services)

    private fun updateRosterCircles(rosterResponse: RosterResponse) = RosterRequester.updateRosterCircles(rosterResponse)

    private fun updateGuestInvites(rosterResponse: RosterResponse) = RosterRequester.updateGuestInvites(rosterResponse)

    private fun updateETag(headers: Headers?) {
        // When either the Headers object or the header itself is missing, the previously stored
        // ETag stays in place.
        val eTag = headers?.get("ETag")
        if (eTag != null) {
            Timber.i("Got eTag back for roster refresh")
            setRosterETag(eTag)
        }
    }

    private fun setRosterETag(eTag: String) {
        PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.instance.applicationContext)
            .edit()
            .putString("roster_etag", eTag)
            .apply()
    }
}
