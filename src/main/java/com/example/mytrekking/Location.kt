/*
 * Wraps the fused location provider and passes each accepted position fix to listeners registered
 * under string keys. Updates are requested when the first listener registers and removed when the
 * last one leaves. Each fix replaces a repeating timer task that reports how long no fix has
 * arrived. A fix close to the previous one is dropped, and test mode replaces the reported
 * position while the real one is still recorded. The listener map, last positions and detection
 * time are shared by the location callback, the timer thread and the public methods.
 */
package com.example.mytrekking

import android.annotation.SuppressLint
import android.support.v7.app.AppCompatActivity
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.model.LatLng
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.schedule

class Location(private val activity: AppCompatActivity) : LocationInterface {

    /**
     * A ConcurrentHashMap because it is iterated from both the location callback and the timer's
     * own thread while keys may be added or removed.
     */
    val listeners = ConcurrentHashMap<String, LocationChangedInterface>()
    private var lastKnownLocation: LatLng? = null
    private var fusedLocationClient: FusedLocationProviderClient? = FusedLocationProviderClient(activity.applicationContext)


    init {
        initializeLocationRequest()
    }

    override fun getLastKnownRealLocation(): LatLng? {
        return lastKnownRealLocation
    }

    override fun getLastKnownLocation(): LatLng? {
        return lastKnownLocation
    }


    override fun resetTestMode()
    {
        testLocation = null
    }

    /**
     * Clearing lastKnownLocation and lastDetectionTime keeps the next fix from being dropped by
     * the 5 m filter, so listeners receive the test position on the next update.
     */
    override fun setTestModeLocation(loc: LatLng) {
        testLocation = loc
        lastKnownLocation = null
        lastDetectionTime = 0L
    }

    private val logger = Logger()


    private fun initializeLocationRequest() {
        locationRequest = LocationRequest()
        locationRequest?.setInterval(3000)
        locationRequest?.setFastestInterval(2000)
        locationRequest?.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)

        callback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                super.onLocationResult(locationResult)
                if (locationResult == null)
                    return

                // Every incoming fix cancels the pending no-signal task before a fresh one is
                // scheduled below, so only one such task is live at a time.
                if(signalCheckTimerTask != null)
                {
                    signalCheckTimerTask?.cancel()
                    signalCheckTimerTask = null
                }
                val previousDetectionTime = lastDetectionTime
                lastDetectionTime = GetCurrentTime()

                var loc = LatLng(locationResult.lastLocation.latitude, locationResult.lastLocation.longitude)//  lokacna kty

                lastKnownRealLocation = loc//aktualna lokacia

                // First runs 60000 ms after this fix, then every 60000 ms until the next fix
                // cancels it; a gap of 150 between now and lastDetectionTime reports 150/60 = 2
                // minutes.
                signalCheckTimerTask = signalCheckTimer.schedule(60000, 60000) {
                    listeners.forEach { (_, listener) ->
                        listener.noSignalForMinutes(((GetCurrentTime() - lastDetectionTime)/60).toInt())
                    }
                }

                // A fix under 5 m from the last reported position is dropped when the previous fix
                // came less than a minute ago, so small GPS jumps never reach listeners.
                if (lastKnownLocation != null && GetCurrentTime() - previousDetectionTime < 60 && GeoUtils.calculateDistance(loc, lastKnownLocation!!) < 5)//ak posledna poloha je mladsia ako 1 minuta a posledná poloha ide menej ako 5 metrov==odfiltrovanie odrazu gps
                {
                    return
                }

                // Substitution comes after lastKnownRealLocation is stored and after the filter,
                // so the real position stays readable while listeners see the test one.
                if(testLocation != null)
                    loc = testLocation!!


                lastKnownLocation = loc//posledna znama poloha

                listeners.forEach { (_, listener) ->
                    listener.locationChanged(loc)
                    // A delivered fix resets every listener's no-signal count to 0.
                    listener.noSignalForMinutes(0)
                }
            }
        }
    }

    var testLocation: LatLng? = null//test mode lokacia ak je nastavena
    var signalCheckTimer = Timer("InternetAccessCheck", false)


    private var locationRequest: LocationRequest? = null
    private lateinit var  callback: LocationCallback
    private var lastKnownRealLocation: LatLng? = null
    var lastDetectionTime: Long = 0L
    var signalCheckTimerTask: TimerTask? = null


    @SuppressLint("MissingPermission")
    override fun initLocationListener(key: String, callback: LocationChangedInterface): LatLng? {

        listeners[key] = callback
        // Updates are requested only when the map reaches one entry; registering an existing key
        // again replaces its callback without a second request.
        if(listeners.size == 1)
            fusedLocationClient?.requestLocationUpdates(locationRequest, this.callback, null)

        // A new listener immediately gets the cached position and the minutes since the last fix,
        // or -1 when no position has been seen yet.
        if(lastKnownLocation != null)
        {
            callback.locationChanged(lastKnownLocation!!)
            callback.noSignalForMinutes(((GetCurrentTime() - lastDetectionTime)/60).toInt())
        }
        else
            callback.noSignalForMinutes(-1)
        return lastKnownLocation
    }

    override fun stopLocationListener(key: String) {
        if(listeners.containsKey(key))
            listeners.remove(key)



        // Updates stop and the no-signal task is cancelled only once no keys remain.
        if(listeners.size == 0) {
            fusedLocationClient?.removeLocationUpdates(callback)
            signalCheckTimerTask?.cancel()
        }

    }

}
