/*
 * A named geographic point given by its latitude and longitude.
 */
package com.quaronia.penumpang

data class Place(val name: String, val lat: Double, val lng: Double)
