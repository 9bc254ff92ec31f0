package org.pelsavan.client

import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

/**
 * Ecranul de la prima pornire: ce face aplicația și ce permisiuni va cere.
 */
class OnboardingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)
        findViewById<Button>(R.id.btn_onboarding_done).setOnClickListener {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean("onboarding_done", true)
                .apply()
            finish()
        }
    }
}
