package com.example.mytrekking

import com.google.android.gms.maps.model.LatLng

interface LocationChangedInterface {

    fun locationChanged(location: LatLng)//metoda volana pre zmenu lokacie

    /**
     * Receives 0 with each reported location, and -1 on registration when none exists yet.
     */
    fun noSignalForMinutes(minutes: Int)//poslenych minutes minut nebolo k dispozicii gps signalu
}
