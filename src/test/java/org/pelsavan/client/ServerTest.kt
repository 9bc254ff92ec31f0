package org.pelsavan.client

import android.os.Looper
import android.telephony.SmsManager

import java.net.ServerSocket

import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Shadows.shadowOf

import stubs.FamilyServerStub

/**
 * Starts the stand-in family server for each test and points the app at it through the
 * "family.server" setting.
 */
abstract class ServerTest {

    protected lateinit var server: FamilyServerStub

    @Before
    fun startServer() {
        server = FamilyServerStub.start()
        System.setProperty("family.server", server.url)
        // Robolectric's SDK 35 has no SMS service, so the default SmsManager cannot look up its
        // subscription and throws before sending; a subscription id lets the shadow record sends.
        SmsManager::class.java.getDeclaredField("mSubId").apply { isAccessible = true }.setInt(sms, 1)
        clearSms()
    }

    /**
     * The setting keeps pointing at the stopped stand-in, so app threads that outlive the test
     * reach nothing outside this machine.
     */
    @After
    fun stopServer() {
        server.stop()
    }

    @Suppress("DEPRECATION")
    private val sms get() = SmsManager.getDefault()

    /** The last SMS that the app sent, or null. */
    protected fun lastSms() = shadowOf(sms).lastSentMultipartTextMessageParams

    protected fun smsText() = lastSms()!!.parts.joinToString("")

    protected fun clearSms() = shadowOf(sms).clearLastSentMultipartTextMessageParams()

    /** A local address where nothing listens, so connections are refused. */
    protected fun deadServer() = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }

    /** Runs the main looper until the app's worker threads have made the condition true. */
    protected fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.nanoTime() + 10_000_000_000L
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }
}
