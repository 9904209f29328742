/*
 * Shows a location message as a map inside a conversation row. bind pulls a latitude/longitude
 * pair out of the message body, stores it in fields and asks the MapView for its map; onMapReady
 * later reads those fields to place a marker, and sets click and gesture handling from the
 * remembered selection mode. The mapReady flag links the two steps, so a rebind with the same body
 * and mode skips reloading the map. The two bubble methods pick background and multiselect
 * foreground drawables from direction, forwarding, group and RTL state.
 */
package app.conversation.viewholder

import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.content.res.AppCompatResources
import app.attachments.TextUtilsService
import app.attachments2.MessageRepository
import app.audio2.LocaleUtils
import app.map.MapClickListener
import app.map.MapLongClickListener
import app.messaging.MpopService
import preferences.PreferenceService
import repositories.ContactRepository
import repositories.GroupMemberRepository
import repositories.GroupRepository
import time.TimeService
import com.cascade.secure.R
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.fenvotor.saltim.db.Message2
import coroutines.DefaultScope
import timber.log.Timber

class LocationMessageViewHolder(
    view: View,
    timeService: TimeService,
    activityIOScope: DefaultScope,
    preferenceService: PreferenceService,
    mpopService: MpopService,
    textUtilsService: TextUtilsService,
    messageRepository: MessageRepository,
    groupRepository: GroupRepository,
    groupMemberRepository: GroupMemberRepository,
    contactRepository: ContactRepository
) : MessageViewHolder(
    view, timeService, activityIOScope, preferenceService,
    mpopService, textUtilsService, messageRepository, groupRepository,
    groupMemberRepository, contactRepository
),
    OnMapReadyCallback {
    private val mapView: MapView = view.findViewById(R.id.location_map)
    /**
     * Coordinates parsed in bind and read by onMapReady; if a later body fails to parse, they keep
     * the last parsed values.
     */
    private var latitude = 0.0
    private var longitude = 0.0
    /**
     * Selection mode from the last bind; onMapReady reads it to choose listeners and gestures.
     */
    private var multiSelectMode = false
    /**
     * Set true only in onMapReady. While it is true, bind skips parsing and map setup. It is
     * cleared when the selection mode or the message body changes.
     */
    private var mapReady = false
    /**
     * Body from the previous bind, compared with the new body to tell whether the map must be
     * rebuilt.
     */
    private var boundBody: String? = null
    /**
     * Gets a multiselect foreground in updateMultiselectForeground only while it is visible.
     */
    private val unreadLayout = view.findViewById<FrameLayout>(R.id.unread_layout)
    override fun bind(
        message: Message2,
        showSenderName: Boolean,
        multiSelectMode: Boolean,
        showStatus: Boolean,
        showTimestamp: Boolean,
        showBurnTimer: Boolean
    ) {

        super.bind(message, showSenderName, multiSelectMode, showStatus, showTimestamp, showBurnTimer)
        // A recycled holder may get a different message, and onMapReady set its listeners for the
        // old mode, so either change forces a fresh map setup.
        if(this.multiSelectMode != multiSelectMode || boundBody != message.body) {
            mapReady = false
        }
        // Stored only after the comparison above, so the check still sees the previous body.
        boundBody = message.body
        updateBubbleBackground(showSenderName)
        bindBroadcastText()
        // Saved before getMapAsync so the callback sees the current mode.
        this.multiSelectMode = multiSelectMode
        if(!mapReady) {
            val msg: String = message.body
            if (msg.contains("?q=")) {
                Timber.d("multiSelectMode is inactive. Setting up as normal")
                // Pull the "lat,lng" pair out of the maps query parameter
                val googleMap = "(?:\\?q=)(-*\\d+\\.\\d+,-*\\d+\\.\\d+)".toRegex()
                // Both numbers need a decimal point: "?q=-33.86,151.21" gives group 1
                // "-33.86,151.21", split into latitude -33.86 and longitude 151.21, while
                // "?q=52,13" does not match and leaves the map untouched.
                val value = googleMap.find(msg).let {
                    it?.groups?.get(1)?.value
                }?.split(",")
                if(value != null) {
                    latitude = value[0].toDouble()
                    longitude = value[1].toDouble()
                    // The MapView must get onCreate before the map is requested; getMapAsync then
                    // calls onMapReady on this holder with the map.
                    mapView.onCreate(null)
                    mapView.getMapAsync(this)
                }
            }
        }
    }

    override fun onMapReady(map: GoogleMap) {
        Timber.d("onMapReady")
        // Selects the latest renderer; the completion callback is empty.
        MapsInitializer.initialize(
            itemView.context,
            MapsInitializer.Renderer.LATEST
        ){ }
        mapReady = true
        val coordinates = LatLng(latitude, longitude)
        // Clearing drops any marker left from a message this holder showed earlier.
        map.clear()
        val marker = map.addMarker(MarkerOptions().position(coordinates))
        map.moveCamera(CameraUpdateFactory.newLatLng(coordinates))
        marker?.showInfoWindow()
        if(multiSelectMode) {
            Timber.d("multiSelectMode is active. Removing map click listener")
            map.setOnMapClickListener(
                MapClickListener(
                    this
                )
            )
            // Returning false keeps the map's default marker-click behaviour.
            map.setOnMarkerClickListener {
                false
            }
            // In selection mode the map cannot be panned or zoomed, and long presses do nothing.
            map.uiSettings.setAllGesturesEnabled(false)
            map.setOnMapLongClickListener(null)
        } else {
            // Outside selection mode the map handles no taps, gestures work, and long presses go
            // to MapLongClickListener.
            map.setOnMapClickListener(null)
            map.uiSettings.setAllGesturesEnabled(true)
            map.setOnMapLongClickListener(
                MapLongClickListener(
                    this
                )
            )
        }
    }

    /**
     * The forwarded-broadcast checks come first, so they win over the plain forwarded flag; each
     * picks an RTL or LTR caption drawable.
     */
    override fun updateBubbleBackground(showSenderName: Boolean) {
        if (message.outgoing) {
            bubbleLayout.background = AppCompatResources.getDrawable(
                rootView.context, when {
                    message.isForwardedBroadcastMessage && !LocaleUtils.isRtl -> {
                        R.drawable.bg_out_msg_img_caption_forwarded
                    }
                    message.isForwardedBroadcastMessage && LocaleUtils.isRtl -> {
                        R.drawable.bg_out_msg_img_caption_forwarded_rtl
                    }
                    message.forwarded -> {
                        R.drawable.bg_out_msg_img_forwarded
                    }
                    else -> {
                        R.drawable.bg_out_msg_img
                    }
                }
            )
        } else {
            // An incoming message gets the group drawable when it belongs to a group and its
            // sender name is hidden, or when it is forwarded; for example, a group message that
            // shows its sender name and is not forwarded gets bg_inc_msg_img.
            val displayAsGroup = message.group_jid != null && !showSenderName
            val messageForwarded = message.forwarded

            bubbleLayout.background = AppCompatResources.getDrawable(
                rootView.context,
                when {
                    message.isForwardedBroadcastMessage && !LocaleUtils.isRtl -> {
                        R.drawable.bg_inc_msg_img_group_caption
                    }
                    message.isForwardedBroadcastMessage && LocaleUtils.isRtl -> {
                        R.drawable.bg_inc_msg_img_group_caption_rtl
                    }
                    !displayAsGroup && !messageForwarded -> {
                        R.drawable.bg_inc_msg_img
                    }
                    else -> {
                        R.drawable.bg_inc_msg_img_group
                    }
                }
            )
        }
    }

    /**
     * Makes the same choices as updateBubbleBackground with multiselect drawables, set as the
     * foreground.
     */
    override fun updateMultiselectForeground() {
        if (message.outgoing) {
            bubbleLayout.foreground = AppCompatResources.getDrawable(
                rootView.context, when {
                    message.isForwardedBroadcastMessage && !LocaleUtils.isRtl -> {
                        R.drawable.bg_out_msg_img_caption_forwarded_multiselect
                    }
                    message.isForwardedBroadcastMessage && LocaleUtils.isRtl -> {
                        R.drawable.bg_out_msg_img_caption_forwarded_rtl_multiselect
                    }
                    message.forwarded -> {
                        R.drawable.bg_out_msg_img_forwarded_multiselect
                    }
                    else -> {
                        R.drawable.bg_out_msg_img_multiselect
                    }
                }
            )
        } else {
            // Uses the holder's grouped field where updateBubbleBackground uses showSenderName.
            val displayAsGroup = message.group_jid != null && !grouped
            val messageForwarded = message.forwarded

            bubbleLayout.foreground = AppCompatResources.getDrawable(
                rootView.context,
                when {
                    message.isForwardedBroadcastMessage && !LocaleUtils.isRtl -> {
                        R.drawable.bg_inc_msg_img_group_caption_multiselect
                    }
                    message.isForwardedBroadcastMessage && LocaleUtils.isRtl -> {
                        R.drawable.bg_inc_msg_img_group_caption_rtl_multiselect
                    }
                    !displayAsGroup && !messageForwarded -> {
                        R.drawable.bg_inc_msg_img_multiselect
                    }
                    else -> {
                        R.drawable.bg_inc_msg_img_group_multiselect
                    }
                }
            )
        }
        if(unreadLayout.visibility == View.VISIBLE) {
            unreadLayout.setForeground(
                AppCompatResources.getDrawable(
                    rootView.context,
                    R.drawable.bg_unread_icn_multiselect
                )
            )
        }
    }
}
