/*
 * After the location dialog is dismissed, launches a fine location permission request through the
 * activity's launcher, whose registered callback receives the result.
 */
package app.ui.callbacks

import com.fenvotor.saltim.ui.activities.LocationActivity
import timber.log.Timber

class LocationPermissionRequest(
    val activity: LocationActivity
) : Function0<Unit> {

    override fun invoke() {
        Timber.i("Location dialog dismissed, requesting location permission")
        val launcher = activity.locationPermissionLauncher
        // fails fast while the permission service is not yet injected
        activity.permissionService
        launcher.launch(arrayOf("android.permission.ACCESS_FINE_LOCATION"))
    }
}
