package com.example.mytrekking

import com.google.android.gms.maps.model.LatLng

interface LocationInterface {

    /**
     * A non-null result has already been passed to the callback before returning.
     */
    fun initLocationListener(key: String, callback: LocationChangedInterface): LatLng?//inicializuje callback na zmenu lokacie, vráti aktualnu znamu polohu

    fun stopLocationListener(key: String)//vypne callback s danym klučom

    fun resetTestMode()//deaktivuje test mode

    fun setTestModeLocation(loc: LatLng)//nastavy poslednu znamu polohu na test hodnotu

    /**
     * Returns the test location in test mode; getLastKnownRealLocation keeps the raw fix even when
     * it was filtered.
     */
    fun getLastKnownLocation(): LatLng?     //poskytuje option poslednu znamu polohu

    fun getLastKnownRealLocation(): LatLng?  //poskytuje option aktualnu lokaciu
}
