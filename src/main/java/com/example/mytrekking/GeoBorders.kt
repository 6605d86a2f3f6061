/*
 * Plain holder for a bounding box's north-east and south-west coordinates.
 */
package com.example.mytrekking

data class GeoBorders (
    var northEastLat: Double,
    var southWestLat: Double,
    var northEastLng: Double,
    var southWestLng: Double
) {
}
