package org.pelsavan.client

data class GeofenceZone(
    val id: String,
    val name: String,
    val emoji: String,
    val lat: Double,
    val lon: Double,
    val radiusMeters: Int = 200,
    val notifyEnter: Boolean = true,   // notifica la sosire
    val notifyExit: Boolean = true     // notifica la plecare
)
