package org.pelsavan.client

import kotlin.math.ceil

object RouteShareHelper {

    /**
     * Minutes to cover the distance at the given speed, rounded up: 1500 m at 30 km/h gives 3.
     * Below 1 km/h the device is standing, so there is no estimate and null is returned.
     */
    fun estimateEtaMin(distanceM: Double, speedKmh: Float): Int? {
        if (speedKmh < 1f) return null
        return ceil(distanceM / (speedKmh * 1000.0 / 60.0)).toInt()
    }
}
