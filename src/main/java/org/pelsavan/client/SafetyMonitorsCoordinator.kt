/*
 * Holds one accident detector and one inactivity monitor for the process, created by start and
 * released by stop. Each location tick is fanned out to the safety helpers. Every entry point runs
 * inside SafetyGuards.runSafe, so exceptions are logged instead of reaching the caller.
 */
package org.pelsavan.client

import android.content.Context
import androidx.preference.PreferenceManager

object SafetyMonitorsCoordinator {
    private var accidentDetector: AccidentDetector? = null
    private var inactivityMonitor: InactivityMonitor? = null

    fun start(context: Context) {
        SafetyGuards.runSafe("safety_monitors_start") {
            val appContext = context.applicationContext
            VacationModeManager.applyIfNeeded(appContext)
            // The null checks make repeated start calls harmless: an existing detector or monitor
            // is kept, not restarted.
            if (accidentDetector == null) {
                accidentDetector = AccidentDetector(appContext).also { it.start() }
            }
            if (inactivityMonitor == null) {
                inactivityMonitor = InactivityMonitor(appContext).also { it.start() }
            }
            WeatherAlertHelper.fetchIfEnabled(appContext)
        }
    }

    fun stop(context: Context) {
        SafetyGuards.runSafe("safety_monitors_stop") {
            accidentDetector?.stop()
            accidentDetector = null
            inactivityMonitor?.stop()
            inactivityMonitor = null
        }
    }

    /**
     * Both timestamps get the current time, then the helpers run in order. An exception in one
     * skips the rest for this tick.
     */
    fun onLocationTick(context: Context) {
        SafetyGuards.runSafe("safety_location_tick") {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            prefs.edit().putLong(SafetyPreferences.KEY_LAST_MOTION_TS, System.currentTimeMillis()).apply()
            prefs.edit().putLong(SafetyPreferences.KEY_LAST_SERVER_PING_TS, System.currentTimeMillis()).apply()
            ConnectionLossHelper.evaluateFamilyMembers(context)
            ProximityAlertHelper.evaluate(context)
            PlannedRouteManager.tick(context)
            SafetyReportHelper.tick(context)
            SosMediaUploadQueue.flushPending(context)
        }
    }
}
