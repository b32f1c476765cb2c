/*
 * Robolectric tests of the settings screen run against the shared venue server. Tests may rewrite
 * its data file, and tearDown restores it. This Host does not run service starts, so tests read
 * which OverlayService actions the activity asked for through startedServiceActions, draining the
 * queue first when earlier starts would get in the way. Background fetches are awaited with
 * host.until, which idles the main looper between checks.
 */
package com.telnefen.tvoverlay

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Created on first use and shared by all tests. Its data file is the only server state the
     * tests change.
     */
    private val server = sharedVenueServer

    /**
     * Started intents stay queued, so tests can read their actions instead of running the service.
     */
    private val host = Host(runServices = false)
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    private fun open(): MainActivity {
        // setup drives the activity through create, start and resume, so resume-time work is done
        // when open returns.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return activity
    }

    private fun field(id: Int) = activity.findViewById<EditText>(id)
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = activity.findViewById<Button>(id).performClick()
    private fun logText() = text(R.id.tvLogs)
    private fun prefs() = activity.getSharedPreferences("TelneFenOverlayPrefs", Context.MODE_PRIVATE)
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?

    private fun loadTables(url: String = server.url) {
        field(R.id.etWebsocketUrl).setText(url)
        click(R.id.btnCheckTables)
    }

    @After
    fun tearDown() {
        // No service is started through this Host, so stop only clears the log listener.
        host.stop()
        // Restores the sample venue data after tests that rewrite or break it.
        server.reset()
    }

    @Test
    fun openingFillsTheScreenFromDefaultsAndAsksForTheServiceStart() {
        open()
        assertEquals("https://server.example", field(R.id.etWebsocketUrl).text.toString())
        assertEquals("Asia/Kolkata", field(R.id.etVenueTimezone).text.toString())
        assertEquals(activity.getString(R.string.table_not_selected), text(R.id.tvSelectedTable))
        assertEquals(activity.getString(R.string.overlay_permission_denied), text(R.id.tvPermissionStatus))
        assertEquals(activity.getString(R.string.watchdog_inactive), text(R.id.tvServiceStatus))
        val panel = text(R.id.tvReadinessSummary)
        assertTrue(panel.startsWith(activity.getString(R.string.readiness_not_ready)))
        // The readiness panel shows six checks, each marked passed or failed.
        assertEquals(6, Regex("[✅❌] ").findAll(panel).count())
        assertTrue(logText().contains("App started"))
        assertTrue(logText().contains("Boot status: No boot start recorded yet"))
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // Opening queues exactly one start, with the start-service action.
        assertEquals(listOf(OverlayService.ACTION_START_SERVICE), startedServiceActions())
    }

    @Test
    fun checkAndLoadTablesCachesTheSettingsAndSavesThePickedTable() {
        open()
        // Changing the timezone in the server data proves the screen takes it from the fetched
        // settings, not from its defaults.
        server.dataFile.writeText(server.dataFile.readText().replace("Asia/Kolkata", "Europe/Berlin"))
        // Drains the start queued by opening, so only the reconnect from this flow is left.
        startedServiceActions()
        // A ws URL is accepted for loading tables and is saved exactly as typed.
        val wsUrl = server.url.replace("http://", "ws://")
        loadTables(wsUrl)
        // The table picker dialog appears only after the background fetch returns.
        host.until { dialog() != null }
        assertEquals("Europe/Berlin", field(R.id.etVenueTimezone).text.toString())
        assertEquals("Session complete", prefs().getString("session_complete_title", null))
        // Item 1 is the second table, id T2, named Table 2.
        shadowOf(dialog()).clickOnItem(1)
        assertEquals("T2", field(R.id.etTableId).text.toString())
        assertEquals(activity.getString(R.string.table_selected_fmt, "Table 2"), text(R.id.tvSelectedTable))
        assertEquals(wsUrl, prefs().getString("websocket_url", null))
        assertEquals("T2", prefs().getString("table_id", null))
        assertEquals("Table 2", prefs().getString("table_name", null))
        assertEquals("Europe/Berlin", prefs().getString("venue_timezone", null))
        assertEquals(listOf(OverlayService.ACTION_RECONNECT_WEBSOCKET), startedServiceActions())
    }

    @Test
    fun tableLoadingRefusesBadUrlsAndReportsServerFailures() {
        open()
        // An empty URL, one with no scheme and an ftp one are each refused with the same toast,
        // and nothing is saved.
        for (bad in listOf("", "server.example", "ftp://server.example")) {
            loadTables(bad)
            assertEquals(activity.getString(R.string.invalid_url), toast())
        }
        assertTrue(logText().contains("❌ Enter a valid server URL"))
        assertFalse(prefs().contains("websocket_url"))

        // Emptying the tables array makes the server return no tables.
        server.dataFile.writeText(server.dataFile.readText().replace(Regex("\"tables\": \\[[^]]*]"), "\"tables\": []"))
        loadTables()
        host.until { logText().contains("No tables returned by server") }
        assertEquals(activity.getString(R.string.load_tables_failed), toast())

        // Unparseable data makes both the tables and the settings requests answer HTTP 500.
        server.dataFile.writeText("{ broken")
        loadTables()
        host.until { logText().contains("HTTP 500 from /api/tv/tables") }
        assertTrue(logText().contains("⚠️ Settings HTTP 500"))

        // A loopback port with no server makes both the tables and the settings fetches fail.
        loadTables("http://127.0.0.1:1")
        host.until { logText().contains("❌ Failed to fetch tables") }
        assertTrue(logText().contains("⚠️ Settings fetch failed"))
        assertEquals(activity.getString(R.string.load_tables_failed), toast())
    }

    @Test
    fun saveWithoutTableListsTablesAndWithTableSavesAndReconnects() {
        open()
        field(R.id.etWebsocketUrl).setText(server.url)
        click(R.id.btnSaveConfig)
        // Without a table id, Save opens the table list instead of saving.
        host.until { dialog() != null }
        assertFalse(prefs().contains("table_id"))

        startedServiceActions()
        field(R.id.etTableId).setText("T1")
        // An empty timezone is saved as the default, Asia/Kolkata.
        field(R.id.etVenueTimezone).setText("")
        click(R.id.btnSaveConfig)
        assertEquals("T1", prefs().getString("table_id", null))
        assertEquals("Asia/Kolkata", prefs().getString("venue_timezone", null))
        // With no fetched name, the typed id is shown as the table name.
        assertEquals(activity.getString(R.string.table_selected_fmt, "T1"), text(R.id.tvSelectedTable))
        assertEquals(listOf(OverlayService.ACTION_RECONNECT_WEBSOCKET), startedServiceActions())
    }

    @Test
    fun testAlertNeedsTheOverlayPermission() {
        open()
        click(R.id.btnTestAlert)
        // Without the overlay permission, the test alert is refused and the disclosure dialog
        // opens instead.
        assertEquals(activity.getString(R.string.cannot_trigger_test), toast())
        assertEquals(activity.getString(R.string.overlay_disclosure_title), shadowOf(dialog()).title)

        ShadowSettings.setCanDrawOverlays(true)
        startedServiceActions()
        click(R.id.btnTestAlert)
        assertEquals(listOf(OverlayService.ACTION_TEST_WARNING), startedServiceActions())
    }

    @Test
    fun resetClearsSettingsFieldsAndLog() {
        open()
        field(R.id.etWebsocketUrl).setText(server.url)
        field(R.id.etTableId).setText("T1")
        click(R.id.btnSaveConfig)
        startedServiceActions()
        // Reset empties every preference, restores the field defaults, leaves only the reset line
        // in the log and queues a reconnect.
        click(R.id.btnResetDefault)
        assertTrue(prefs().all.isEmpty())
        assertEquals("https://server.example", field(R.id.etWebsocketUrl).text.toString())
        assertEquals("", field(R.id.etTableId).text.toString())
        assertEquals(1, logText().lines().size)
        assertTrue(logText().endsWith("🗑️ Reset to defaults"))
        assertEquals(listOf(OverlayService.ACTION_RECONNECT_WEBSOCKET), startedServiceActions())
    }

    @Test
    fun grantingTheOverlayPermissionGoesThroughTheDisclosureAndBack() {
        open()
        // Consumes the notification permission request started on open, so the next started
        // activity is the overlay settings screen.
        shadowOf(activity).nextStartedActivityForResult // the notification permission request
        click(R.id.btnGrantPermission)
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.action)
        assertEquals("package:com.telnefen.tvoverlay", request.intent.dataString)

        ShadowSettings.setCanDrawOverlays(true)
        startedServiceActions()
        // The result code is ignored. The granted status comes from the permission state checked
        // on return, so even RESULT_CANCELED shows it as granted.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals(activity.getString(R.string.overlay_permission_granted), text(R.id.tvPermissionStatus))
        assertTrue(logText().contains("✅ Overlay permission granted"))
        assertEquals(listOf(OverlayService.ACTION_START_SERVICE), startedServiceActions())
    }

    @Test
    fun refreshAndResumeRedrawTheChecks() {
        open()
        // The battery button stays visible until the app is exempt from battery optimization.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btnFixBattery).visibility)
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(activity.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(activity.packageName, true)
        click(R.id.btnRefreshChecks)
        assertEquals(activity.getString(R.string.overlay_permission_granted), text(R.id.tvPermissionStatus))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btnFixBattery).visibility)

        ShadowSettings.setCanDrawOverlays(false)
        // Pausing and resuming runs the checks again, so the revoked permission shows on return.
        controller.pause().resume()
        assertEquals(activity.getString(R.string.overlay_permission_denied), text(R.id.tvPermissionStatus))
        assertTrue(text(R.id.tvReadinessSummary).contains("❌ " + activity.getString(R.string.check_overlay)))
    }

    @Test
    fun fixBatteryOpensTheExemptionRequest() {
        open()
        click(R.id.btnFixBattery)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.action)
        assertEquals("package:com.telnefen.tvoverlay", intent.dataString)
        assertEquals(activity.getString(R.string.battery_opt_prompt), toast())
    }

    @Test
    fun fixAutostartOpensTheMakersScreenElseAppDetails() {
        open()
        // The manufacturer is read at click time, so it can be changed after open.
        ShadowBuild.setManufacturer("Xiaomi")
        click(R.id.btnFixAutostart)
        assertEquals("com.miui.permcenter.autostart.AutoStartManagementActivity",
            shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(activity.getString(R.string.autostart_hint), toast())

        // Other makers fall back to the app details settings screen.
        ShadowBuild.setManufacturer("Google")
        click(R.id.btnFixAutostart)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun startServiceAsksForTheStartAndLogsIt() {
        open()
        startedServiceActions()
        click(R.id.btnStartService)
        assertEquals(listOf(OverlayService.ACTION_START_SERVICE), startedServiceActions())
        assertTrue(logText().lines().last().endsWith("▶️ Overlay service start requested"))
    }

    @Test
    fun serviceLogLinesReachTheScreenNewestFiftyKept() {
        open()
        // The log lines come from a non-main thread, and until idles the main looper so they can
        // reach the screen.
        val worker = Thread { (1..60).forEach { OverlayService.log("line $it") } }
        worker.start()
        worker.join()
        host.until { logText().contains("line 60") }
        val lines = logText().lines()
        assertEquals(50, lines.size)
        assertTrue(lines.first().endsWith("line 11"))
    }
}
