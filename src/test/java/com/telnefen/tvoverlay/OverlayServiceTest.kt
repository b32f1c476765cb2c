/*
 * Robolectric tests that start OverlayService against a venue server shared by all tests and check
 * what it does through its logs, the overlay window, its notification, the saved preferences and
 * the tones it plays. `start` writes the server URL and table into the preferences, grants the
 * overlay permission and sends the start intent, and `Host` delivers it to the service. `emit`
 * pushes a socket event, and each test then waits on the host for an expected log line before it
 * asserts, so the service has handled the event by then. The shared server and the host are reset
 * after every test.
 */
package com.telnefen.tvoverlay

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class OverlayServiceTest {

    /**
     * This server outlives each test instance, so `tearDown` resets it instead of replacing it.
     * The disconnect test makes its own `VenueServer` so that closing it leaves this one running.
     */
    private val server = sharedVenueServer

    private val app = RuntimeEnvironment.getApplication()
    private val host = Host()
    /**
     * The tests read the fetched venue timezone and session-complete texts back from this same
     * preference file.
     */
    private val prefs = app.getSharedPreferences("TelneFenOverlayPrefs", Context.MODE_PRIVATE)

    @After
    fun tearDown() {
        host.stop()
        server.reset()
    }

    /**
     * The preferences are written with `commit`, which is synchronous, so the service started
     * afterwards finds this URL and table. A null `action` sends an intent with no action.
     */
    private fun start(table: String = "T1", url: String = server.url, action: String? = OverlayService.ACTION_START_SERVICE): OverlayService {
        prefs.edit().putString("websocket_url", url).putString("table_id", table).commit()
        ShadowSettings.setCanDrawOverlays(true)
        app.startForegroundService(Intent(app, OverlayService::class.java).setAction(action))
        host.runStartedServices()
        // The `!!` fails the test here if the host started no service.
        return host.service!!.get()
    }

    /**
     * Waits until a log contains "Table is ", which the tests treat as the point where the
     * connection is established.
     */
    private fun connected(table: String = "T1", url: String = server.url) = start(table, url).also {
        host.untilLog("Table is ")
    }

    /**
     * Returns null when no overlay window is attached, so `assertNull(overlay())` checks that both
     * the bar and the idle screen are gone. The cast assumes that every attached view carries
     * WindowManager layout params.
     */
    private fun overlay(): View? = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
        .firstOrNull { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    private fun shown(id: Int): Boolean {
        // Runs the host's pending work once before it checks visibility. A missing overlay or view
        // counts as not shown.
        host.until { true }
        return overlay()?.findViewById<View>(id)?.visibility == View.VISIBLE
    }

    /**
     * Throws when no overlay is attached, so use it only after the overlay has been shown.
     */
    private fun text(id: Int) = overlay()!!.findViewById<TextView>(id).text.toString()

    /**
     * Reads the text of notification 2026, the same id the first test asserts as the foreground
     * notification id. Returns null when that notification does not exist.
     */
    private fun notificationText(): String? = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(2026)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    private fun emit(event: String, payload: String, logged: String) {
        server.emit(event, payload)
        host.untilLog(logged)
    }

    @Test
    fun runsInTheForegroundWithTheSocketStateInItsNotification() {
        val service = start()
        val manager = app.getSystemService(NotificationManager::class.java)
        assertNotNull(manager.getNotificationChannel("TelneFenOverlayServiceChannel"))
        assertEquals(2026, shadowOf(service).lastForegroundNotificationId)
        // The foreground notification must carry FLAG_ONGOING_EVENT.
        assertTrue(shadowOf(service).lastForegroundNotification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        host.untilLog("✅ Socket CONNECTED")
        assertEquals("Socket: Connected | Table: T1", notificationText())
    }

    @Test
    fun fetchesTheSettingsThenConnectsOverWebSocket() {
        server.dataFile.writeText(server.dataFile.readText().replace("\"sessionCompleteMessage\": \"[^\"]*\"".toRegex(), "\"sessionCompleteMessage\": \"\""))
        start(url = server.url.replace("http://", "ws://") + "/")
        host.untilLog("✅ Settings fetched")
        assertEquals("Asia/Kolkata", prefs.getString("venue_timezone", null))
        assertEquals("Session complete", prefs.getString("session_complete_title", null))
        assertEquals(app.getString(R.string.overlay_end_subtitle), prefs.getString("session_complete_message", null))
        host.untilLog("✅ CONNECTED to server")
        assertTrue(host.logs.contains("Connecting to ${server.url} ..."))
    }

    @Test
    fun withoutServerUrlItOnlyLogs() {
        // A URL made only of whitespace counts as no URL, so no connection is attempted.
        start(url = " ")
        host.until { true }
        assertTrue(host.logs.contains("⚠️ No server URL configured!"))
        assertFalse(host.logs.any { it.startsWith("Connecting") })
    }

    @Test
    fun anIdleTableOnConnectGetsTheIdleScreen() {
        // On the shared server, table T2 is idle when the service connects, so the full-screen
        // idle view is expected at once.
        connected("T2", server.url.replace("http://", "ws://"))
        assertTrue(shown(R.id.fullscreenContainer))
        assertFalse(shown(R.id.floatingContainer))
        assertEquals("Table 2", text(R.id.tvFullscreenTable))
        assertEquals("Session complete", text(R.id.tvFullscreenWarning))
        assertEquals("Please see the front desk to start a new session", text(R.id.tvFullscreenMessage))
    }

    @Test
    fun countdownEventsDriveTheBar() {
        connected()
        assertNull(overlay())
        // At 900 seconds the status is "active" and no bar is added. Only the "warning" event adds
        // it.
        emit("table:tv-countdown", """{"tableId":"T1","tableName":"Pool 1","status":"active","remainingSeconds":900}""", "⏳ Active (900s left)")
        assertNull(overlay())
        // 245 seconds is shown as 04:05. The payload's venueTimezone also overwrites the saved
        // one.
        emit("table:tv-countdown", """{"tableId":"T1","tableName":"Pool 1","status":"warning","remainingSeconds":245,"venueTimezone":"Europe/Paris"}""", "✅ Overlay added")
        assertTrue(shown(R.id.floatingContainer))
        assertEquals("Pool 1", text(R.id.tvTableLabel))
        assertEquals("04:05", text(R.id.tvTimerCountdown))
        assertEquals("⚠️ 5 Minutes Left!", text(R.id.tvWarningMessage))
        assertEquals("Europe/Paris", prefs.getString("venue_timezone", null))
        host.advance(2)
        // Two seconds later the bar shows 04:03, because it counts down locally between events.
        assertEquals("04:03", text(R.id.tvTimerCountdown))

        // An event for another table is skipped, and a JSON string that is not an object logs a
        // parse error. Neither changes the bar.
        emit("table:tv-countdown", """{"tableId":"T9","status":"ended"}""", "⏭️ Skipped: event tableId=T9 ≠ configured=T1")
        emit("table:tv-countdown", "\"not json\"", "❌ Parse error")
        emit("table:tv-countdown", """{"tableId":"T1","tableName":"Pool 1","status":"expired"}""", "Reminder expired")
        assertEquals("00:00", text(R.id.tvTimerCountdown))
        assertEquals("⏰ Time is up!", text(R.id.tvWarningMessage))
        host.advance(2)
        // Once expired, the clock stays at 00:00 as time passes.
        assertEquals("00:00", text(R.id.tvTimerCountdown))
        emit("table:tv-countdown", """{"tableId":"T1","status":"cleared"}""", "Reminder cleared")
        assertNull(overlay())
        emit("table:tv-countdown", """{"tableId":"T1","status":"ended"}""", "Idle overlay shown")
        assertTrue(shown(R.id.fullscreenContainer))
    }

    @Test
    fun theCountdownZonesAndClockText() {
        // With an empty URL there is no socket, so the test-warning action alone puts up the bar.
        val service = start(url = "", action = OverlayService.ACTION_TEST_WARNING)
        host.until { overlay() != null }
        // Zone edges: 301 seconds is still white "Session Active", 300 down to 61 is the red
        // five-minute warning, and 60 seconds starts the one-minute alert. Each row is
        // destructured through the List's `component1` to `component4`.
        for ((seconds, clock, message, color) in listOf(
            listOf(301, "05:01", "Session Active", 0xFFFFFFFF.toInt()),
            listOf(300, "05:00", "⚠️ 5 Minutes Left!", 0xFFE53935.toInt()),
            listOf(61, "01:01", "⚠️ 5 Minutes Left!", 0xFFE53935.toInt()),
            listOf(60, "01:00", "🚨 1 MINUTE LEFT!", 0xFFFF1744.toInt()),
        )) {
            // Sets the remaining seconds directly and redraws, without waiting for the timer.
            service.secondsRemaining = seconds as Int
            service.updateOverlayUI()
            val bar = overlay()!!
            assertEquals(clock, bar.findViewById<TextView>(R.id.tvTimerCountdown).text.toString())
            assertEquals(message, bar.findViewById<TextView>(R.id.tvWarningMessage).text.toString())
            assertEquals(color, bar.findViewById<TextView>(R.id.tvTimerCountdown).currentTextColor)
        }
    }

    @Test
    fun withoutTheOverlayPermissionNoWindowIsAdded() {
        start(url = "")
        // The first start granted the permission. It is revoked here before the second intent,
        // which goes through plain `startService`.
        ShadowSettings.setCanDrawOverlays(false)
        app.startService(Intent(app, OverlayService::class.java).setAction(OverlayService.ACTION_TEST_WARNING))
        host.untilLog("❌ SYSTEM_ALERT_WINDOW not granted! Cannot show overlay.")
        assertNull(overlay())
    }

    @Test
    fun aPreAlertStartsTheFiveMinuteWarning() {
        connected()
        // The bar starts at 05:00 whatever target time is sent. With no tableName, the label falls
        // back to the tableId.
        emit("table:reminder-pre-alert", """{"tableId":"T1","targetTimeIso":"2026-12-17T20:00:00Z"}""", "✅ Overlay added")
        assertTrue(shown(R.id.floatingContainer))
        assertEquals("T1", text(R.id.tvTableLabel))
        assertEquals("05:00", text(R.id.tvTimerCountdown))
    }

    @Test
    fun statusChangesShowAndRemoveTheIdleScreen() {
        connected()
        emit("table:status-changed", """{"tableId":"T1","isActive":false,"tableName":"Pool 1"}""", "Table STOPPED")
        assertTrue(shown(R.id.fullscreenContainer))
        assertEquals("Pool 1", text(R.id.tvFullscreenTable))
        emit("table:status-changed", """{"tableId":"T1","isActive":true}""", "Table STARTED")
        assertNull(overlay())
    }

    @Test
    fun theTestCountdownEndsInTheBuzzerAndTheIdleScreen() {
        // The test countdown starts at 12 seconds. After 11 seconds it shows 00:01 without a
        // time's-up log, and the twelfth second brings the idle screen and three tones.
        start(url = "", action = OverlayService.ACTION_TEST_WARNING)
        assertTrue(shown(R.id.floatingContainer))
        assertEquals("TABLE TEST", text(R.id.tvTableLabel))
        assertEquals("00:12", text(R.id.tvTimerCountdown))
        host.advance(11)
        assertEquals("00:01", text(R.id.tvTimerCountdown))
        assertFalse(host.logs.any { "TIME'S UP" in it })
        host.advance(1)
        assertTrue(shown(R.id.fullscreenContainer))
        host.until { ShadowToneGenerator.getPlayedTones().size == 3 }
    }

    @Test
    fun aWakeBroadcastOrReconnectReplacesTheSocket() {
        connected()
        // Counts "Config:" log lines, used here as the number of socket setups.
        val configs = { host.logs.count { it.startsWith("Config:") } }
        val before = configs()
        // A start command with no action must not set up a new socket.
        host.service!!.withIntent(Intent(app, OverlayService::class.java)).startCommand(0, 99)
        assertEquals(before, configs())

        // The screen-on broadcast reconnects, which adds one "Config:" line and a second "✅
        // CONNECTED to server".
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        host.untilLog("Reconnecting WebSocket...")
        host.until { host.logs.count { it == "✅ CONNECTED to server" } == 2 }
        assertEquals(before + 1, configs())
    }

    @Test
    fun disconnectsAndConnectErrorsAreLoggedAndShown() {
        val venue = VenueServer()
        start(url = venue.url)
        host.untilLog("✅ Socket CONNECTED")
        venue.close()
        host.untilLog("❌ DISCONNECTED")
        assertEquals("Socket: Disconnected | Table: T1", notificationText())
        // The connection error can take longer to appear, so this wait is given a larger limit of
        // 15.
        host.untilLog("⚠️ CONNECTION ERROR", 15)
    }

    @Test
    fun destroyingItRemovesTheOverlayAndClosesTheSocket() {
        connected("T2")
        assertNotNull(overlay())
        val receivers = shadowOf(app).registeredReceivers.size
        host.service!!.destroy()
        host.service = null
        assertNull(overlay())
        // Destroying the service unregisters exactly one receiver.
        assertEquals(receivers - 1, shadowOf(app).registeredReceivers.size)
        // The server's reply to an emit reports its client count. A count of zero shows that the
        // socket was closed.
        host.until { "\"clients\":0" in server.emit("table:status-changed", "{}") }
    }
}
