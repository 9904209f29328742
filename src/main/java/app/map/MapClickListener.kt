package app.map

import app.conversation.viewholder.LocationMessageViewHolder
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng

/** While selecting messages, a tap on a location row's map selects the row. */
class MapClickListener(private val holder: LocationMessageViewHolder) : GoogleMap.OnMapClickListener {
    override fun onMapClick(point: LatLng) {
        holder.conversationListener.onMessageClicked(holder.message)
    }
}
