// Stand-in for the Google Play services class com.google.android.gms.maps.CameraUpdate,
// written for this project because Google Play services can't run here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.function.UnaryOperator;

/** A camera change made by CameraUpdateFactory; GoogleMap applies it to its current position. */
public final class CameraUpdate {
    private final UnaryOperator<CameraPosition> change;

    CameraUpdate(UnaryOperator<CameraPosition> change) {
        this.change = change;
    }

    CameraPosition applyTo(CameraPosition current) {
        return change.apply(current);
    }
}
