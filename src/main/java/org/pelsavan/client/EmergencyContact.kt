package org.pelsavan.client

/**
 * A person who receives the SOS, geofence and check-in SMS.
 */
data class EmergencyContact(
    val name: String,
    val phone: String
)
