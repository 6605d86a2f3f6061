/*
 * Static helpers that copy LatLng points into android Location objects to measure distance and
 * bearing. They also test whether a point lies inside a polygon and format meter values.
 */
package com.example.mytrekking

import android.location.Location
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.PolyUtil

class GeoUtils {

    companion object {

        /**
         * area holds (latitude, longitude) pairs as the polygon vertices. geodesic is false, so
         * edges are treated as rhumb lines.
         */
        fun checkLocationInArea(loc: LatLng, area: Array<Pair<Double, Double>>): Boolean {
            val points = ArrayList<LatLng>()
            for(p in area) points.add(LatLng(p.first,p.second))
            return PolyUtil.containsLocation(loc,points.toList(),false)
        }

        /**
         * Returns the distance in meters, truncated toward zero.
         */
        fun calculateDistance(loc1: LatLng, loc2: LatLng): Int {
            val l1 = Location("")
            l1.latitude = loc1.latitude
            l1.longitude = loc1.longitude
            val l2 = Location("")
            l2.latitude = loc2.latitude
            l2.longitude = loc2.longitude
            return l1.distanceTo(l2).toInt()
        }

        fun getLocationDirection(fromloc: LatLng, toloc: LatLng) : String {
            val l1 = Location("")
            l1.latitude = fromloc.latitude
            l1.longitude = fromloc.longitude
            val l2 = Location("")
            l2.latitude = toloc.latitude
            l2.longitude = toloc.longitude
            // bearingTo gives degrees east of true north in the range -180..180, so negative
            // values point west. For example, 100 falls in 67.5..112.5 and yields "east". Anything
            // beyond ±157.5, and exactly 157.5, falls through to "south".
            val deg = l1.bearingTo(l2)

            if(deg>=-22.5 && deg <= 22.5) return "north"
            if(deg<-22.5 && deg>=-67.5) return "north_west"
            if(deg<-67.5 && deg>=-112.5) return "west"
            if(deg<-112.5 && deg>=-157.5) return "south_west"
            if(deg>22.5 && deg <= 67.5) return "north_east"
            if(deg>67.5 && deg <= 112.5) return "east"
            if(deg>112.5 && deg < 157.5) return "south_east"
            return "south"
        }

        fun getLocationAzimuth(fromloc: LatLng, toloc: LatLng) : Int {
            val l1 = Location("")
            l1.latitude = fromloc.latitude
            l1.longitude = fromloc.longitude
            val l2 = Location("")
            l2.latitude = toloc.latitude
            l2.longitude = toloc.longitude
            val deg = l1.bearingTo(l2)
            return deg.toInt()
        }

        /**
         * Chooses precision by size: 25000 gives "25" through integer division, 1500 gives "1.5"
         * and 450 gives "0.45". No unit is appended.
         */
        fun convertmetersToKilometers(meters: Int) : String {
            return when {
                meters > 20000 -> "%d".format(meters / 1000)
                meters >= 1000 -> "%.1f".format(meters / 1000.0)
                else -> "%.2f".format(meters / 1000.0)
            }
        }
    }

}
