/*
 * Shows an untitled, dialog-styled screen that stays open until a run of location fixes contains
 * none from a mock provider. The check button starts high-accuracy fused updates, but only when
 * fine and coarse location permissions are both granted. The callback collects fixes that differ
 * from the previous one and shows the count on the button. Once more than five are gathered, the
 * screen closes if none is mocked: it cancels the mock notification, clears the isFakeDialogShow
 * flag and may store the coordinates in the form named by the intent's ids. Either way, updates
 * stop and the button resets. onNewIntent closes the screen on request.
 */
package com.teltaren.client.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.teltaren.client.R
import com.teltaren.client.main.AppLog
import com.teltaren.client.main.Components
import com.teltaren.client.main.Constants
import java.util.Locale

class FakeLocationBlock :Activity() {

    /**
     * Set to the activity itself, so the click listeners and the location callback can use it as a
     * Context.
     */
    lateinit var ctx: Context
    /**
     * Last fix the callback saw. It is null until the first result, so that first fix only seeds
     * it and is never added to the list.
     */
    var oldLocation: Location? = null
    /**
     * Replaced on each permitted click. removeLocationUpdates at the end of a check reads this
     * field, so it must still hold the callback that is subscribed.
     */
    lateinit var locationCallback: LocationCallback

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ctx = this
        Log.d("myLogs","FakeLocationBlockACT")
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_fake_location_block)
        // Tapping outside the window does not dismiss it, so the screen can only close through the
        // check or an isClose intent.
        setFinishOnTouchOutside(false)

        // Wrap-content sizing on a transparent background makes the layout float like a dialog
        // over the previous screen.
        this.window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        this.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val btnCloseBlocPage = findViewById<Button>(R.id.button3)
        val btnCheck = findViewById<Button>(R.id.btnCheck)
        // Bundle.getInt returns 0 for missing keys, so any id absent from the extras stays 0.
        var projectId = 0
        var periodId = 0
        var formId = 0
            intent.extras?.let { extras ->
                projectId = extras.getInt("projectId")
                periodId = extras.getInt("periodId")
                formId = extras.getInt("formId")
            }

        // Despite the variable's name, this button opens system settings and leaves this screen
        // open.
        btnCloseBlocPage.setOnClickListener {
            //Переход на страницу настроек
            val intent = Intent(Settings.ACTION_SETTINGS)
            startActivity(intent)
        }
        btnCheck.setOnClickListener {
            // If either permission is missing, the click does nothing and no permission request is
            // made.
            if (ActivityCompat.checkSelfPermission(ctx,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(ctx,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED) {
                Log.d("myLogs","CLICK!!")
                // The check runs when the list size exceeds this value, that is, at the sixth
                // collected fix.
                val counterMockLocation : Int = 5
                // Disabled so a second subscription cannot start while one is active. It is
                // re-enabled after the check.
                btnCheck.isEnabled = false
                val fusedLocationProviderClient: FusedLocationProviderClient =
                    LocationServices.getFusedLocationProviderClient(this)

                val locationRequest = LocationRequest.create()
                locationRequest.priority =
                    LocationRequest.PRIORITY_HIGH_ACCURACY //точность позиции
                // Requests a fix every 1000 ms.
                locationRequest.interval = 1000

                //Сохраняем полученные позиции
                val locations  : MutableList<Location> = mutableListOf<Location>()
                locationCallback = object : LocationCallback() {
                    override fun onLocationResult(locationResult: LocationResult) {
                        Log.d("myLogs", "locationResult_${locationResult.lastLocation}")

                        val location = locationResult.lastLocation
                        // A fix is added only when it differs, by !=, from the previous one. For
                        // results A, A, B, C, the list ends up as B, C.
                        oldLocation?.let {
                            if(oldLocation != location) {
                                locations.add(location)
                            }
                        }
                        oldLocation = location
                        btnCheck.text = String.format(Locale.getDefault(),"Проверить (%d)", locations.size)

                        if (locations.size > counterMockLocation) {
                            // A single mocked fix among the batch fails the check. The list is
                            // then cleared, and the user must press the button again.
                            val mockLocation = locations.find {
                                it.isFromMockProvider
                            }

                            if (mockLocation === null) {
                                /*fake location закрываем*/
                                AppLog.writeToLog("INFO","FakeLocationBlock_close")
                                // finish() only schedules the close, so the cleanup and form save
                                // below still run inside this callback.
                                finish()
                                val notificationManager = NotificationManagerCompat.from(ctx)
                                notificationManager.cancel(Constants.NOTIFICATION_MOCK_ID)
                                val settings = Components.sharedProject().preferences
                                settings.putBoolean("isFakeDialogShow",false)

                                val form = Components.sharedProject().databaseHelper
                                    .findFormByFormId(projectId, periodId, formId)
                                // Takes the coordinates from this result's last fix as Float, then
                                // widens them back to Double when saving.
                                val latitude = locationResult.lastLocation?.latitude?.toFloat()
                                val longitude = locationResult.lastLocation?.longitude?.toFloat()


                                /*сохранить позицию в форму*/
                                AppLog.writeToLog("INFO","saveOpenFormLocation_Location_${latitude}_${longitude}")
                                // Saves only when the form exists, its StatusId is 1, and both
                                // coordinates are present and non-zero.
                                if(form != null && form.getIntValue("StatusId") == 1 && latitude != null && longitude != null && latitude != 0f && longitude != 0f) {
                                    Log.d("myLogs","SAVE_CORRECT_LOCATION")
                                    AppLog.writeToLog("INFO","Сохранили правильные координаты после проверки")
                                    form.setDoubleValue("latitude", latitude.toDouble())
                                    form.setDoubleValue("longitude", longitude.toDouble())
                                    form.save()
                                }
                            }
                            /*очистка сохранениих значений*/
                            btnCheck.text = "Проверить"
                            locations.clear()
                            // Updates are removed whatever the outcome, so each click gathers a
                            // fresh batch.
                            fusedLocationProviderClient.removeLocationUpdates(locationCallback)
                            btnCheck.isEnabled = true
                        }
                    }
                }
                fusedLocationProviderClient.requestLocationUpdates(
                    locationRequest,
                    locationCallback,
                    Looper.getMainLooper()
                )
            }

        }
    }

    /**
     * Handles an intent delivered to this running instance. It closes the screen and clears the
     * dialog flag only when the isClose extra is true.
     */
    override fun onNewIntent(intent: Intent?) {
        Log.d("myLogs","FakeLocationBlockACT_onNewIntent")
        if (intent != null) {
            if (intent.extras?.getBoolean("isClose") == true) {
                this.finish()
                val settings = Components.sharedProject().preferences
                settings.putBoolean("isFakeDialogShow",false)
            }
        }
    }

}
