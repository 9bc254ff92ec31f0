package org.pelsavan.client

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Jurnalul serviciului de tracking, cele mai noi mesaje primele. The log lives in memory only.
 */
class StatusActivity : AppCompatActivity() {

    companion object {
        private const val LIMIT = 100
        private val messages = ArrayDeque<String>()

        fun addMessage(message: String) {
            val line = SimpleDateFormat("HH:mm:ss", Locale("ro", "RO")).format(Date()) + "  " + message
            synchronized(messages) {
                messages.addFirst(line)
                if (messages.size > LIMIT) messages.removeLast()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_status)
    }

    override fun onResume() {
        super.onResume()
        val text = synchronized(messages) { messages.joinToString("\n") }
        findViewById<TextView>(R.id.tv_status_log).text = text.ifEmpty { "Niciun mesaj de la serviciu încă." }
    }
}
