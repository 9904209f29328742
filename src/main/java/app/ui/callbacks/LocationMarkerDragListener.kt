/*
 * Reports a dragged map marker's final position to LocationActivity. Intermediate drag events are
 * ignored, so the selection updates once per drag.
 */
package app.ui.callbacks

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.fenvotor.saltim.ui.activities.LocationActivity

class LocationMarkerDragListener(
    val activity: LocationActivity
) : GoogleMap.OnMarkerDragListener {

    override fun onMarkerDrag(marker: Marker) {
    }

    override fun onMarkerDragEnd(marker: Marker) {
        val position = marker.position
        activity.updateSelectedLocation(position)
    }

    override fun onMarkerDragStart(marker: Marker) {
    }
}
