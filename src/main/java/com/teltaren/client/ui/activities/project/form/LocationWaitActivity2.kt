/*
 * Shows a map with the form's base location and allowed radius, and keeps the open-form button
 * disabled until the device is reported inside that circle. onCreate starts the map
 * asynchronously. onMapReady then looks up the form, draws the circle and registers one geofence
 * whose transitions reach GeofenceBroadcastReceiver through a broadcast PendingIntent. The
 * receiver posts GeofenceTriggerEvent, and onGeofenceTriggerEvent enables the button on enter and
 * disables it on exit. geofenceCenter and geofenceRadius keep the circle so
 * onRequestPermissionsResult can register the geofence again after a grant.
 */
package com.teltaren.client.ui.activities.project.form

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.util.Log
import android.widget.Button
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.teltaren.client.OApplication
import com.teltaren.client.R
import com.teltaren.client.ext.isNotGranted
import com.teltaren.client.ext.ui.toast
import com.teltaren.client.main.Components
import com.teltaren.client.main.Constants
import com.teltaren.client.main.data.GeofenceTriggerEvent
import com.teltaren.client.ui.activities.base.BaseActivity
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class LocationWaitActivity2 : BaseActivity(), OnMapReadyCallback {

	private lateinit var mapView: MapView
	private var googleMap: GoogleMap? = null
	/**
	 * Stays -1 when the launching intent has no extras, and getInt yields 0 when extras exist
	 * without form_id.
	 */
	private var formId: Int = -1
	private var geofencingClient: GeofencingClient? = null
	/**
	 * Set in onMapReady and null until a form is found, which is what stops
	 * onRequestPermissionsResult from adding a geofence.
	 */
	private var geofenceCenter: LatLng? = null
	private var geofenceRadius: Float = 0f

	override fun onCreate(savedInstanceState: Bundle?) {
		Log.d("myLogs", "LWA2_onCreate")
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_location_wait_2)

		// Start locked, because the button only becomes usable after an enter transition arrives.
		canOpenForm(false)

		val bundle = intent.extras
		if (bundle != null) {
			formId = bundle.getInt("form_id")
		}

		mapView = findViewById(R.id.mapView)
		mapView.onCreate(savedInstanceState)
		// MapView does not follow the activity lifecycle by itself, so each stage is forwarded
		// here and in the overrides below.
		mapView.onResume()
		mapView.getMapAsync(this)

		findViewById<Button>(R.id.openFormButton).setOnClickListener { view ->
			Log.d("myLogs", "XXXLocationWaitActivity2")
			// Prepares the form manager with the active project's id and formId before
			// FormActivity opens at page 0. finish then takes this screen off the back stack.
			Components.sharedProject().formManager.let {
				it.preparyOpenForm(
					Components.sharedProject().userManager.activeProject.getIntValue("project_id"),
					formId
				)
			}
			val intent = Intent(this@LocationWaitActivity2, FormActivity::class.java)
			intent.putExtra("form_id", formId)
			intent.putExtra("page", 0)
			this@LocationWaitActivity2.startActivity(intent)
			finish()
		}
	}

	@SuppressLint("UseCompatLoadingForDrawables")
	override fun onMapReady(map: GoogleMap) {
		println("------ onMapReady")
		googleMap = map
		setMyLocationEnabledWithPermissions(map)

		map.uiSettings.isMyLocationButtonEnabled = true
		map.uiSettings.isCompassEnabled = true

		// Nothing is drawn or registered when there is no active project, or when the database has
		// no form for the project, its current period and formId.
		Components.sharedProject().userManager.activeProject?.let { project ->
			val form =
				Components.sharedProject().databaseHelper.findFormByFormId(
					project.getIntValue("project_id"),
					project.getIntValue("current_period_id"), formId)
			form?.let { projectForm ->
				findViewById<TextView>(R.id.formNameTextView).text =
					projectForm.getStringValue("Title")

				val lat = projectForm.getDoubleValue("base_latitude")
				val lng = projectForm.getDoubleValue("base_longitude")
				// RangeGeolocation is used in metres for both the drawn circle and the geofence.
				// For example, 150 gives a 150 m radius around (base_latitude, base_longitude).
				val rangeGeolocation =
					project.getIntValue("RangeGeolocation").toFloat()
				val circleCenter = LatLng(lat, lng)
				drawCircle(map,
					circleCenter,
					rangeGeolocation)
				geofenceCenter = circleCenter
				geofenceRadius = rangeGeolocation
				addGeofencing(circleCenter,
					rangeGeolocation)
			}
		}
	}

	private fun setMyLocationEnabledWithPermissions(googleMapArg: GoogleMap) {
		val activity: Activity = this@LocationWaitActivity2
		// Collects only the location permissions still missing. If none are missing, my-location
		// is enabled at once. Otherwise the system dialog is shown, and the answer arrives in
		// onRequestPermissionsResult with LOCATION_PERMISSIONS_CODE.
		val notGrantedPermissions = Constants.locationPermissions()
			.filter { permission -> isNotGranted(permission, activity) }
			.toTypedArray()
		if (notGrantedPermissions.isEmpty()) {
			setMyLocationEnabled(googleMapArg)
		} else {
			ActivityCompat.requestPermissions(
				activity,
				notGrantedPermissions,
				LOCATION_PERMISSIONS_CODE)
		}
	}

	@SuppressLint("MissingPermission")
	private fun setMyLocationEnabled(googleMapArg: GoogleMap) {
		googleMapArg.isMyLocationEnabled = true
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode,
			permissions,
			grantResults)
		if (requestCode == LOCATION_PERMISSIONS_CODE) {
			// Re-checks every permission rather than reading grantResults, so a partial grant
			// counts as denied. On success the geofence is added again, because the call from
			// onMapReady may have run before the grant.
			val notGrantedPermissions = Constants.locationPermissions()
				.filter { permission ->
					isNotGranted(permission,
						this@LocationWaitActivity2)
				}
				.toTypedArray()
			if (notGrantedPermissions.isEmpty()) {
				googleMap?.let { setMyLocationEnabled(it) }
				geofenceCenter?.let { addGeofencing(it, geofenceRadius) }
			} else
				toast(this@LocationWaitActivity2,
					R.string.need_location_permission)
		}
	}

	/**
	 * Draws the allowed area as a filled circle with a centred pin, then animates the camera to it
	 * at zoom 15.
	 */
	private fun drawCircle(googleMapArg: GoogleMap, circleCenter: LatLng, radius: Float) {
		val circleOptions = CircleOptions()
		circleOptions.center(circleCenter)
		circleOptions.radius(radius.toDouble())
		circleOptions.fillColor(ContextCompat.getColor(
            this@LocationWaitActivity2,
            R.color.map_circle_color))
		circleOptions.strokeColor(ContextCompat.getColor(this@LocationWaitActivity2, R.color.selectedItemBg))
		circleOptions.strokeWidth(2f)

		googleMapArg.addCircle(circleOptions)

		googleMapArg.addMarker(
			MarkerOptions()
				.position(circleCenter)
				.anchor(0.5f, 0.5f)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_accepted))
		)

		moveCamera(googleMapArg, circleCenter)
	}

	@SuppressLint("MissingPermission")
	@Suppress("SameParameterValue")
	private fun addGeofencing(latLng: LatLng, radius: Float) {
		// A single circular geofence with a fixed request id. It reports both entry and exit and
		// never expires, so leaving the area can lock the button again.
		val geofence = with(Geofence.Builder()) {
			setRequestId("777")
			setCircularRegion(
				latLng.latitude,
				latLng.longitude,
				radius
			)
			setTransitionTypes(
				Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT
			)
			setExpirationDuration(Geofence.NEVER_EXPIRE)
			build()
		}

		val geofencingRequest = with(GeofencingRequest.Builder()) {
			// INITIAL_TRIGGER_ENTER fires an enter event right away when the device is already
			// inside, so the button unlocks without the user moving.
			setInitialTrigger(
				GeofencingRequest.INITIAL_TRIGGER_ENTER
			)
			addGeofence(geofence)
			build()
		}

		// Kept in a field so onDestroy can remove the geofences registered through the same
		// PendingIntent.
		geofencingClient = LocationServices.getGeofencingClient(this)

		geofencingClient?.addGeofences(
			geofencingRequest,
			geofencePendingIntent
		)?.run {
			addOnSuccessListener(this@LocationWaitActivity2) {
			}
			addOnCompleteListener {
			}
			addOnFailureListener {
				// Failed to add geofences
			}
		}
	}

	/**
	 * Created once, on first use, so that registration and removal share one PendingIntent. From
	 * Android 12 a mutability flag is required, and FLAG_MUTABLE lets Play Services add the
	 * geofencing data that GeofencingEvent.fromIntent reads.
	 */
	private val geofencePendingIntent: PendingIntent by lazy {
		val intent = Intent(
			this,
			GeofenceBroadcastReceiver::class.java)
		PendingIntent.getBroadcast(this,
            0,
            intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
			} else {
				PendingIntent.FLAG_UPDATE_CURRENT
			})
	}

	private fun moveCamera(googleMapArg: GoogleMap, point: LatLng) {
		googleMapArg.animateCamera(
			CameraUpdateFactory.newLatLngZoom(LatLng(
                point.latitude,
                point.longitude), 15f)
		)
	}

	/**
	 * Sets the title text, the enabled state and the text colour of the open-form button together,
	 * so they always match.
	 */
	private fun canOpenForm(canOpenForm: Boolean) {
		println("--- canOpenForm $canOpenForm")
		findViewById<TextView>(R.id.titleTextView).let { textView ->
			if (canOpenForm) {
				textView.setText(R.string.can_work)
				findViewById<Button>(R.id.openFormButton).let { button ->
					button.isEnabled = true
					button.setTextColor(OApplication.getAppContext().getColor(R.color.colorLine))
				}
			} else {
				textView.setText(R.string.cannot_work)
				findViewById<Button>(R.id.openFormButton).let { button ->
					button.isEnabled = false
					button.setTextColor(OApplication.getAppContext().getColor(R.color.colorGrayLine))
				}
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onGeofenceTriggerEvent(event: GeofenceTriggerEvent) {
		// Runs on the main thread because it touches views. Any transition other than enter locks
		// the button, and the receiver passes only enter and exit.
		canOpenForm(event.geofencingEvent.geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER)
	}

	public override fun onResume() {
		super.onResume()
		mapView.onResume()
	}

	public override fun onPause() {
		super.onPause()
		mapView.onPause()
	}

	public override fun onStart() {
		super.onStart()
		mapView.onStart()
	}

	public override fun onStop() {
		mapView.onStop()
		super.onStop()
	}

	override fun onDestroy() {
		mapView.onDestroy()
		// Unregisters the geofence so broadcasts stop once the screen is gone. This is skipped
		// when addGeofencing never ran.
		geofencingClient?.removeGeofences(geofencePendingIntent)
		super.onDestroy()
	}

	public override fun onLowMemory() {
		super.onLowMemory()
		mapView.onLowMemory()
	}

	override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
		super.onSaveInstanceState(outState, outPersistentState)
		mapView.onSaveInstanceState(outState)
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		mapView.onSaveInstanceState(outState)
	}

	companion object {
		private val REQUIRED_LOCATION_PERMISSIONS = arrayOf(
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION)
		/**
		 * Matched in onRequestPermissionsResult to pick out this screen's permission request.
		 */
		private const val LOCATION_PERMISSIONS_CODE = 8454
	}
}
