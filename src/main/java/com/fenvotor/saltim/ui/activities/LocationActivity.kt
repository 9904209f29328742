package com.fenvotor.saltim.ui.activities

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import app.conversation.listeners.MultiActionClickListener
import app.ui.callbacks.LocationActivityBase
import app.ui.callbacks.LocationMarkerDragListener
import app.ui.callbacks.LocationPermissionRequest
import com.cascade.secure.R
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import permissions.PermissionService
import timber.log.Timber
import ui.dialogs.PermissionDialog

/**
 * Picks a location to share: the device's location, or a point tapped on (or a marker dragged
 * to on) the map. Sending returns its map link under "RESULT_URL". Where the map can't load
 * (no Google Play services, no maps key), the screen works without it: the device's location is
 * shown as coordinates and can be sent as it is.
 */
class LocationActivity : LocationActivityBase(), OnMapReadyCallback {

    lateinit var permissionService: PermissionService

    /** The point that is sent; null until the device's location or a map tap gives one. */
    var selectedLocation: LatLng? = null

    /** Where the device's location is asked from. */
    val locationRequest: String = LocationManager.GPS_PROVIDER

    val locationPermissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            if (result.isNotEmpty() && !result.containsValue(false)) requestLocationPermission(locationRequest)
        }

    private var mapView: MapView? = null
    private var map: GoogleMap? = null
    private var marker: Marker? = null
    private lateinit var coordinates: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        coordinates = findViewById(R.id.location_coordinates)
        findViewById<android.view.View>(R.id.send_location).setOnClickListener(MultiActionClickListener(this, 1))

        mapView = findViewById(R.id.location_map)
        try {
            mapView?.onCreate(savedInstanceState)
            mapView?.getMapAsync(this)
        } catch (e: Exception) {
            // Without Play services the map stays empty; the coordinates stand in for it.
            Timber.w(e, "The map can't be shown")
            mapView = null
        }
        requestLocationPermission(locationRequest)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        googleMap.setOnMapClickListener { selectLocation(it) }
        googleMap.setOnMarkerDragListener(LocationMarkerDragListener(this))
        selectedLocation?.let { showOnMap(it) }
    }

    /**
     * Takes the device's last known location from provider (or the network's), once the location
     * permission is granted; without it the permission is explained and asked for.
     */
    @SuppressLint("MissingPermission")
    fun requestLocationPermission(provider: String) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            PermissionDialog.show(this, arrayListOf("LOCATION"), LocationPermissionRequest(this))
            return
        }
        val manager = getSystemService(LOCATION_SERVICE) as LocationManager
        val location: Location? = manager.getLastKnownLocation(provider)
            ?: manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        if (location != null) {
            selectLocation(LatLng(location.latitude, location.longitude))
        } else {
            Timber.i("No location known yet")
        }
    }

    /** A tap on the map, or the device's location: the point to send. */
    fun selectLocation(latLng: LatLng) {
        updateSelectedLocation(latLng)
        showOnMap(latLng)
    }

    /** The marker was dragged to latLng. */
    fun updateSelectedLocation(latLng: LatLng) {
        selectedLocation = latLng
        coordinates.text = getString(R.string.location_coordinates, latLng.latitude, latLng.longitude)
    }

    private fun showOnMap(latLng: LatLng) {
        val map = map ?: return
        marker?.remove()
        marker = map.addMarker(MarkerOptions().position(latLng).draggable(true))
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f))
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
    }

    override fun onPause() {
        mapView?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        mapView?.onDestroy()
        super.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView?.onLowMemory()
    }
}
