/*
 * Key names for entries in the default SharedPreferences, shared by the safety screens and helpers
 * so every reader and writer uses the same strings.
 */
package org.pelsavan.client

object SafetyPreferences {
    const val KEY_ACCIDENT_ENABLED = "safety_accident_enabled"
    const val KEY_ACCIDENT_SENSITIVITY = "safety_accident_sensitivity"
    const val KEY_INACTIVITY_MINUTES = "safety_inactivity_minutes"
    const val KEY_ACCIDENT_COUNTDOWN_SEC = "safety_accident_countdown_sec"
    const val KEY_INACTIVITY_ENABLED = "safety_inactivity_enabled"
    const val KEY_SILENT_SOS = "safety_silent_sos"
    const val KEY_PROXIMITY_ENABLED = "safety_proximity_enabled"
    /**
     * Stored as an Int in metres; the extras screen reads it with a default of 500.
     */
    const val KEY_PROXIMITY_RADIUS_M = "safety_proximity_radius_m"
    const val KEY_ROUTE_DEST_LABEL = "safety_route_dest_label"
    const val KEY_ROUTE_DEST_LAT = "safety_route_dest_lat"
    const val KEY_ROUTE_DEST_LON = "safety_route_dest_lon"
    const val KEY_CONNECTION_ALERT_ENABLED = "safety_connection_alert_enabled"
    /**
     * Stored as an Int of minutes; the extras screen defaults it to 15.
     */
    const val KEY_CONNECTION_ALERT_MIN = "safety_connection_alert_min"
    const val KEY_WEATHER_ALERTS = "safety_weather_alerts"
    const val KEY_VACATION_ACTIVE = "safety_vacation_active"
    const val KEY_VACATION_UNTIL = "safety_vacation_until"
    const val KEY_PRIVACY_SHARE_PAUSED = "safety_privacy_share_paused"
    const val KEY_PRIVACY_PAUSE_UNTIL = "safety_privacy_pause_until"
    const val KEY_REPORT_DAILY = "safety_report_daily"
    const val KEY_REPORT_WEEKLY = "safety_report_weekly"
    const val KEY_SOS_MEDIA_PHOTO = "safety_sos_media_photo"
    const val KEY_SOS_MEDIA_VIDEO = "safety_sos_media_video"
    const val KEY_ROUTE_SHARE_ACTIVE = "safety_route_share_active"
    const val KEY_PET_PROFILE_JSON = "safety_pet_profile_json"
    const val KEY_PROFILE_PHOTO_PATH = "safety_profile_photo_path"
    const val KEY_SOS_TEST_MODE = "safety_sos_test_mode"
    const val KEY_SOS_MEDIA_MAX_SEC = "safety_sos_media_max_sec"
    /**
     * Both timestamps are epoch milliseconds written together by
     * SafetyMonitorsCoordinator.onLocationTick, so they hold nearly the same value after each
     * tick.
     */
    const val KEY_LAST_MOTION_TS = "safety_last_motion_ts"
    const val KEY_LAST_SERVER_PING_TS = "safety_last_server_ping_ts"
}
