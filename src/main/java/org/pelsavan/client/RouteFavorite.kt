/*
 * Holds one saved destination with its id, label and coordinates.
 */
package org.pelsavan.client

data class RouteFavorite(
    val id: String,
    val label: String,
    val lat: Double,
    val lon: Double
)
