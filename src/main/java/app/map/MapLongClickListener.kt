package app.map

import app.conversation.viewholder.LocationMessageViewHolder
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng

/** A long press on a location row's map starts selecting messages with it. */
class MapLongClickListener(private val holder: LocationMessageViewHolder) : GoogleMap.OnMapLongClickListener {
    override fun onMapLongClick(point: LatLng) {
        holder.conversationListener.onMessageLongClick(holder.message)
    }
}
