/*
 * Serves as the setup and status screen for the overlay service, keeping the server URL, table id
 * and name, venue timezone and session-complete text in one private SharedPreferences file. "Check
 * & Load Tables" validates the URL, then a worker thread fetches /api/tv/settings and, after that
 * finishes, /api/tv/tables; picking a table saves the configuration and sends OverlayService a
 * reconnect intent. A readiness panel is rebuilt from the overlay permission, battery exemption,
 * whether the service is running, the saved config and network state, and its buttons open the
 * matching system settings pages. Service log lines reach a capped on-screen log through the
 * static OverlayService.logListener, which is set on create and resume and cleared on destroy.
 */
package com.telnefen.tvoverlay

import app.overlay.NotificationChannelHelper
import app.overlay.ReadinessCheck
import app.util.OverlayServiceStarter

import android.Manifest
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * Every save path writes its values to SharedPreferences first and only then sends the service an
 * intent, so the stored values are already in place when the intent is sent.
 */
class MainActivity : ComponentActivity() {

    companion object {
        /**
         * Private preferences file holding all of this screen's configuration; resetToDefaults
         * clears every key in it, including the boot-status keys that this class only reads.
         */
        private const val PREFS_NAME = "TelneFenOverlayPrefs"
        private const val KEY_SOCKET_URL = "websocket_url"
        private const val KEY_TABLE_ID = "table_id"
        private const val KEY_TABLE_NAME = "table_name"
        private const val KEY_VENUE_TIMEZONE = "venue_timezone"
        private const val KEY_SESSION_COMPLETE_TITLE = "session_complete_title"
        private const val KEY_SESSION_COMPLETE_MESSAGE = "session_complete_message"
        /**
         * Used when no URL is stored or the stored one is blank.
         */
        private const val DEFAULT_SOCKET_URL = "https://server.example"

        /**
         * Request code that onActivityResult matches in order to re-check the overlay permission
         * when the user returns from the system page.
         */
        private const val PERMISSION_REQUEST_OVERLAY = 1205
        /**
         * Request code passed with the POST_NOTIFICATIONS runtime request.
         */
        private const val PERMISSION_REQUEST_NOTIFICATIONS = 1206
        /**
         * Once a 51st line is added, the oldest line is removed, so the view never shows more than
         * 50.
         */
        private const val MAX_LOG_LINES = 50
        // A ws:// or wss:// address, which the screen accepts, is fetched over http:// or https://.
        private val WS_SCHEME = Regex("^ws(?=s?://)", RegexOption.IGNORE_CASE)
    }

    /**
     * Assigned at the top of onCreate; every other method reads it, so nothing may touch it before
     * that.
     */
    private lateinit var sharedPreferences: SharedPreferences

    /**
     * Nullable and accessed with ?., so addLogLine leaves the views alone if they are not bound.
     */
    private var tvLogs: TextView? = null
    private var scrollLogs: ScrollView? = null
    /**
     * Only ever changed on the main thread: worker threads reach addLogLine through runOnUiThread,
     * and service callbacks reach it through mainHandler.
     */
    private val logLines = ArrayList<String>()
    /**
     * Posts service log lines onto the main thread and schedules the delayed status re-check after
     * a service start.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Holds only the table id; the readable name goes to tvSelectedTable and to the stored
     * KEY_TABLE_NAME.
     */
    private lateinit var etWebsocketUrl: EditText
    private lateinit var etTableId: EditText
    private lateinit var etVenueTimezone: EditText
    private lateinit var tvSelectedTable: TextView
    private lateinit var tvPermissionStatus: TextView
    private lateinit var tvServiceStatus: TextView
    private lateinit var btnGrantPermission: Button
    private lateinit var btnCheckTables: Button
    private lateinit var btnChangeTable: Button
    private lateinit var btnSaveConfig: Button
    private lateinit var btnTestAlert: Button
    private lateinit var btnResetDefault: Button

    private lateinit var tvReadinessSummary: TextView
    private lateinit var btnFixBattery: Button
    private lateinit var btnFixAutostart: Button
    private lateinit var btnStartService: Button
    private lateinit var btnRefreshChecks: Button

    /**
     * All views must be bound before loadConfigurations and checkSystemSettingsState run, because
     * both write into the lateinit views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)

        etWebsocketUrl = findViewById(R.id.etWebsocketUrl)
        etTableId = findViewById(R.id.etTableId)
        etVenueTimezone = findViewById(R.id.etVenueTimezone)
        tvSelectedTable = findViewById(R.id.tvSelectedTable)
        tvPermissionStatus = findViewById(R.id.tvPermissionStatus)
        tvServiceStatus = findViewById(R.id.tvServiceStatus)
        btnGrantPermission = findViewById(R.id.btnGrantPermission)
        btnCheckTables = findViewById(R.id.btnCheckTables)
        btnChangeTable = findViewById(R.id.btnChangeTable)
        btnSaveConfig = findViewById(R.id.btnSaveConfig)
        btnTestAlert = findViewById(R.id.btnTestAlert)
        btnResetDefault = findViewById(R.id.btnResetDefault)

        tvReadinessSummary = findViewById(R.id.tvReadinessSummary)
        btnFixBattery = findViewById(R.id.btnFixBattery)
        btnFixAutostart = findViewById(R.id.btnFixAutostart)
        btnStartService = findViewById(R.id.btnStartService)
        btnRefreshChecks = findViewById(R.id.btnRefreshChecks)

        tvLogs = findViewById(R.id.tvLogs)
        scrollLogs = findViewById(R.id.scrollLogs)

        // Fills the fields from storage; this has to come after every findViewById above.
        loadConfigurations()

        btnGrantPermission.setOnClickListener { showOverlayPermissionDisclosure() }
        // Both buttons run the same flow: it fetches settings and tables, then shows the picker.
        btnCheckTables.setOnClickListener { checkAndLoadTables() }
        btnChangeTable.setOnClickListener { checkAndLoadTables() }
        btnSaveConfig.setOnClickListener { saveAndRestartService() }
        btnTestAlert.setOnClickListener { triggerOverlayTest() }
        btnResetDefault.setOnClickListener { resetToDefaults() }

        btnFixBattery.setOnClickListener { requestBatteryExemption() }
        btnFixAutostart.setOnClickListener { openAutostartSettings() }
        btnStartService.setOnClickListener { startCoreForegroundServiceIfNeeded() }
        btnRefreshChecks.setOnClickListener { checkSystemSettingsState() }

        // Order: the panel is drawn first, then the notification permission is requested on API
        // 33+, then the service is started, and that start schedules its own re-check 800 ms
        // later.
        checkSystemSettingsState()
        requestNotificationPermissionIfNeeded()
        startCoreForegroundServiceIfNeeded()

        // Service log lines may arrive on any thread; append them on the main thread.
        OverlayService.logListener = OverlayService.LogListener { _, line -> mainHandler.post { addLogLine(line) } }
        addLogLine("App started. Enter URL → Check & Load Tables → pick a table")

        // These two keys are never written by this class; when no attempt is recorded the status
        // reads "No boot start recorded yet", otherwise it reads "attempt — result".
        val lastBootAttempt = sharedPreferences.getString("last_boot_start_attempt", null)
        val lastBootResult = sharedPreferences.getString("last_boot_start_result", "")
        val bootStatus = if (lastBootAttempt == null) {
            "No boot start recorded yet"
        } else {
            "$lastBootAttempt — ${lastBootResult ?: ""}"
        }
        addLogLine("Boot status: $bootStatus")
    }

    /**
     * Drops the static reference to this activity's listener so the service no longer holds it.
     */
    override fun onDestroy() {
        super.onDestroy()
        OverlayService.logListener = null
    }

    /**
     * Re-checks state that may have changed in system settings while the user was away, and
     * re-registers the listener, replacing any earlier one.
     */
    override fun onResume() {
        super.onResume()
        checkSystemSettingsState()
        OverlayService.logListener = OverlayService.LogListener { _, line -> mainHandler.post { addLogLine(line) } }
    }

    /**
     * Prefixes the line with the local HH:mm:ss time, appends it, trims the list to MAX_LOG_LINES,
     * and then rewrites the whole TextView from the list; callers must be on the main thread.
     */
    private fun addLogLine(line: String) {
        val time = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.getDefault())
            .format(java.util.Date())
        logLines.add("[$time] $line")
        if (logLines.size > MAX_LOG_LINES) {
            logLines.removeAt(0)
        }
        tvLogs?.text = logLines.joinToString("\n")
        // The scroll is posted so it runs after the new text has been laid out, which keeps the
        // newest line in view.
        scrollLogs?.post { scrollLogs?.fullScroll(View.FOCUS_DOWN) }
    }

    private fun isValidServerUrl(url: String): Boolean {
        val trimmed = url.trim()
        if (trimmed.isEmpty()) return false
        return trimmed.startsWith("http://", ignoreCase = true) ||
            trimmed.startsWith("https://", ignoreCase = true) ||
            trimmed.startsWith("ws://", ignoreCase = true) ||
            trimmed.startsWith("wss://", ignoreCase = true)
    }

    /**
     * The URL is stored before any network call, so it stays saved even if both fetches fail. The
     * worker thread runs the settings fetch to completion before it hands off to the table fetch,
     * so the timezone field already holds the server's value when the picker saves it.
     */
    private fun checkAndLoadTables() {
        val url = etWebsocketUrl.text.toString().trim()
        if (!isValidServerUrl(url)) {
            Toast.makeText(this, R.string.invalid_url, Toast.LENGTH_SHORT).show()
            addLogLine("❌ Enter a valid server URL (https://...)")
            return
        }
        sharedPreferences.edit().putString(KEY_SOCKET_URL, url).apply()
        Toast.makeText(this, R.string.loading_tables, Toast.LENGTH_SHORT).show()
        addLogLine("📋 Checking server: tables + session title/subtitle…")
        Thread {
            fetchAndCacheTvSettings(url)
            // fetchTableList calls addLogLine directly and starts its own thread, so it has to be
            // launched from the main thread.
            runOnUiThread { fetchTableList(url) }
        }.start()
    }

    private fun fetchAndCacheTvSettings(baseUrl: String) {
        try {
            val baseApi = baseUrl.trimEnd('/').replaceFirst(WS_SCHEME, "http")
            val settingsUrl = "$baseApi/api/tv/settings"
            val conn = URL(settingsUrl).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000

            // Reading responseCode is what sends the request; on a non-200 reply the method
            // returns without reading the body.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                runOnUiThread { addLogLine("⚠️ Settings HTTP ${conn.responseCode} — using defaults for title/subtitle") }
                return
            }

            val body = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
            val json = JSONObject(body)
            // A missing "success" field counts as false.
            if (!json.optBoolean("success", false)) {
                runOnUiThread { addLogLine("⚠️ Settings success=false — using defaults") }
                return
            }

            // A missing or blank timezone becomes "Asia/Kolkata"; a blank title or message, after
            // trimming, falls back to the string resources.
            val tz = json.optString("venueTimezone", "Asia/Kolkata").ifBlank { "Asia/Kolkata" }
            val title = json.optString("sessionCompleteTitle", "").trim().ifBlank {
                getString(R.string.session_complete_title_default)
            }
            val message = json.optString("sessionCompleteMessage", "").trim().ifBlank {
                getString(R.string.session_complete_message_default)
            }

            // All three values are written together, and only after a successful reply has been
            // parsed.
            sharedPreferences.edit()
                .putString(KEY_VENUE_TIMEZONE, tz)
                .putString(KEY_SESSION_COMPLETE_TITLE, title)
                .putString(KEY_SESSION_COMPLETE_MESSAGE, message)
                .apply()

            runOnUiThread {
                // Overwrites whatever the user had typed into the timezone field.
                etVenueTimezone.setText(tz)
                addLogLine("✅ Cached session text: \"$title\" / \"$message\"")
            }
        } catch (e: Exception) {
            runOnUiThread { addLogLine("⚠️ Settings fetch failed: ${e.message} — using defaults") }
        }
    }

    /**
     * Must be called on the main thread, because its first line logs directly; the fetch itself
     * runs on a new thread. Names and ids are built as parallel lists in the server's order. A
     * reply without a "tables" array throws, which lands in the catch block and produces a log
     * line and a toast.
     */
    private fun fetchTableList(baseUrl: String) {
        addLogLine("📋 Fetching table list from server...")

        Thread {
            try {
                // Same address rewrite as the settings fetch: a trailing slash is removed and a ws
                // or wss scheme becomes http or https.
                val baseApi = baseUrl.trimEnd('/').replaceFirst(WS_SCHEME, "http")
                val apiUrl = "$baseApi/api/tv/tables"

                val url = URL(apiUrl)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 10_000
                conn.readTimeout = 10_000

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8))
                    val result = reader.use { it.readText() }
                    val json = JSONObject(result)

                    if (json.optBoolean("success")) {
                        val arr = json.getJSONArray("tables")
                        val names = ArrayList<String>()
                        val ids = ArrayList<String>()

                        // A missing name becomes "Unknown" and a missing id becomes "", and both
                        // are still added so the two lists stay index-aligned.
                        for (i in 0 until arr.length()) {
                            val obj = arr.getJSONObject(i)
                            names.add(obj.optString("name", "Unknown"))
                            ids.add(obj.optString("id", ""))
                        }

                        runOnUiThread {
                            addLogLine("✅ Found ${names.size} tables")
                            showTableSelectionDialog(baseUrl, names, ids)
                        }
                    } else {
                        runOnUiThread { addLogLine("⚠️ Server returned success=false") }
                    }
                } else {
                    runOnUiThread { addLogLine("⚠️ HTTP ${conn.responseCode} from /api/tv/tables") }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    addLogLine("❌ Failed to fetch tables: ${e.message}")
                    Toast.makeText(this, R.string.load_tables_failed, Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /**
     * The dialog index "which" is used for both lists, which relies on them being the same length
     * and order. A choice saves at once, using the URL the fetch ran with and the timezone
     * currently in the field.
     */
    private fun showTableSelectionDialog(
        baseUrl: String,
        names: List<String>,
        ids: List<String>
    ) {
        // An empty list shows the same failure toast as a failed fetch and opens no dialog.
        if (names.isEmpty()) {
            Toast.makeText(this, R.string.load_tables_failed, Toast.LENGTH_LONG).show()
            addLogLine("⚠️ No tables returned by server")
            return
        }

        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.select_table_title)
        builder.setItems(names.toTypedArray()) { _, which ->
            val selectedName = names[which]
            val selectedId = ids[which]

            etTableId.setText(selectedId)
            updateSelectedTableLabel(selectedName, selectedId)
            addLogLine("✅ Selected: $selectedName ($selectedId)")
            Toast.makeText(
                this,
                getString(R.string.table_selected_saved, selectedName),
                Toast.LENGTH_SHORT
            ).show()

            // Passes the name explicitly so the chosen table's name is stored rather than the
            // previously stored one.
            saveConfigAndRestart(baseUrl, selectedId, etVenueTimezone.text.toString().trim(), selectedName)
        }
        builder.setNegativeButton(android.R.string.cancel, null)
        builder.show()
    }

    /**
     * A blank id shows the not-selected text; otherwise the label is the name, or the id when the
     * name is blank (name "" with id "t7" shows "t7").
     */
    private fun updateSelectedTableLabel(name: String, id: String) {
        if (id.isBlank()) {
            tvSelectedTable.text = getString(R.string.table_not_selected)
        } else {
            val label = if (name.isNotBlank()) name else id
            tvSelectedTable.text = getString(R.string.table_selected_fmt, label)
        }
    }

    /**
     * Reads the three fields and validates the URL; without a table id it opens the table picker
     * instead of saving, and the picker's choice then does the save.
     */
    private fun saveAndRestartService() {
        val url = etWebsocketUrl.text.toString().trim()
        val tableId = etTableId.text.toString().trim()
        val tz = etVenueTimezone.text.toString().trim()

        if (!isValidServerUrl(url)) {
            Toast.makeText(this, R.string.invalid_url, Toast.LENGTH_SHORT).show()
            addLogLine("❌ Enter a valid server URL (https://...)")
            return
        }

        if (tableId.isEmpty()) {
            // On this path nothing is stored until a table is picked, including the URL.
            fetchTableList(url)
            return
        }

        saveConfigAndRestart(url, tableId, tz)
    }

    /**
     * The name defaults to the stored one so a plain Save keeps the previously chosen table's
     * name.
     */
    private fun saveConfigAndRestart(url: String, tableId: String, tz: String, name: String = sharedPreferences.getString(KEY_TABLE_NAME, "") ?: "") {
        // A blank timezone is stored as "Asia/Kolkata"; apply() writes asynchronously, and the
        // in-memory preferences already hold the new values for the reads that follow.
        val editor = sharedPreferences.edit()
        editor.putString(KEY_SOCKET_URL, url)
        editor.putString(KEY_TABLE_ID, tableId)
        editor.putString(KEY_TABLE_NAME, name)
        editor.putString(KEY_VENUE_TIMEZONE, tz.ifBlank { "Asia/Kolkata" })
        editor.apply()

        // The label and the log show the name, or the id when the name is blank.
        updateSelectedTableLabel(name, tableId)
        addLogLine("💾 Saved: $url | ${name.ifBlank { tableId }}")

        // The reconnect intent goes through the helper's foreground start on API 26+ and through
        // startService below that; a failure to start is logged rather than thrown.
        val intent = Intent(this, OverlayService::class.java)
        intent.action = OverlayService.ACTION_RECONNECT_WEBSOCKET
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannelHelper.startForegroundCompat(this, intent)
            } else {
                startService(intent)
            }
            addLogLine("🔄 Reconnecting...")
        } catch (e: Exception) {
            addLogLine("❌ Service error: ${e.message}")
        }

        // The config check reads the values stored just above, so the panel is refreshed after the
        // save.
        checkSystemSettingsState()
    }

    /**
     * Copies stored values into the fields: the URL falls back to the default when missing or
     * blank, the timezone to "Asia/Kolkata", and the table id and name to empty.
     */
    private fun loadConfigurations() {
        val url = sharedPreferences.getString(KEY_SOCKET_URL, DEFAULT_SOCKET_URL) ?: DEFAULT_SOCKET_URL
        val name = sharedPreferences.getString(KEY_TABLE_NAME, "") ?: ""
        val tableId = sharedPreferences.getString(KEY_TABLE_ID, "") ?: ""
        val tz = sharedPreferences.getString(KEY_VENUE_TIMEZONE, "Asia/Kolkata") ?: "Asia/Kolkata"

        etWebsocketUrl.setText(url.ifBlank { DEFAULT_SOCKET_URL })
        etTableId.setText(tableId)
        etVenueTimezone.setText(tz)
        updateSelectedTableLabel(name, tableId)
    }

    /**
     * Clears every stored key, reloads the now-default fields, empties the log, and sends the
     * reconnect intent; any exception from that start is ignored.
     */
    private fun resetToDefaults() {
        sharedPreferences.edit().clear().apply()
        loadConfigurations()
        logLines.clear()
        tvLogs?.text = ""
        addLogLine("🗑️ Reset to defaults")

        val intent = Intent(this, OverlayService::class.java)
        intent.action = OverlayService.ACTION_RECONNECT_WEBSOCKET
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannelHelper.startForegroundCompat(this, intent)
            } else {
                startService(intent)
            }
        } catch (_: Exception) {}
    }

    /**
     * Without the overlay permission it shows the disclosure dialog instead of sending the test
     * intent.
     */
    private fun triggerOverlayTest() {
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, R.string.cannot_trigger_test, Toast.LENGTH_LONG).show()
            showOverlayPermissionDisclosure()
            return
        }
        addLogLine("🧪 Test alert fired")
        val intent = Intent(this, OverlayService::class.java)
        intent.action = OverlayService.ACTION_TEST_WARNING
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannelHelper.startForegroundCompat(this, intent)
            } else {
                startService(intent)
            }
        } catch (e: Exception) {
            addLogLine("❌ Test failed: ${e.message}")
        }
    }

    /**
     * Judges the stored values, not the fields, so unsaved edits do not count; the config is
     * complete only with a URL that has an accepted scheme and a non-empty table id.
     */
    private fun isConfigSaved(): Boolean {
        val url = sharedPreferences.getString(KEY_SOCKET_URL, "")?.trim() ?: ""
        val tableId = sharedPreferences.getString(KEY_TABLE_ID, "")?.trim() ?: ""
        return isValidServerUrl(url) && tableId.isNotEmpty()
    }

    /**
     * Called from onCreate, onResume, the refresh button, every save, the delayed re-check after a
     * service start and the overlay result. It updates the permission and service labels, disables
     * the grant button once permission is held, and passes both flags on to the readiness panel.
     */
    private fun checkSystemSettingsState() {
        val isOverlayGranted = Settings.canDrawOverlays(this)
        if (isOverlayGranted) {
            tvPermissionStatus.text = getString(R.string.overlay_permission_granted)
            tvPermissionStatus.setTextColor(0xFF4CAF50.toInt())
            btnGrantPermission.isEnabled = false
            btnGrantPermission.text = getString(R.string.overlay_rights_enabled)
        } else {
            tvPermissionStatus.text = getString(R.string.overlay_permission_denied)
            tvPermissionStatus.setTextColor(0xFFE53935.toInt())
            btnGrantPermission.isEnabled = true
            btnGrantPermission.text = getString(R.string.overlay_rights_grant_btn)
        }

        val isServiceRunning = isServiceRunning(OverlayService::class.java)
        tvServiceStatus.text = if (isServiceRunning) {
            getString(R.string.watchdog_active)
        } else {
            getString(R.string.watchdog_inactive)
        }
        tvServiceStatus.setTextColor(
            if (isServiceRunning) 0xFF4CAF50.toInt() else 0xFFB0BEC5.toInt()
        )

        updateReadinessPanel(isOverlayGranted, isServiceRunning)
    }

    /**
     * If PowerManager is unavailable the app is treated as battery-exempt. Network counts only
     * when the active network has both the INTERNET and VALIDATED capabilities; with no
     * ConnectivityManager it counts as absent.
     */
    private fun updateReadinessPanel(overlayGranted: Boolean, serviceRunning: Boolean) {
        val configSaved = isConfigSaved()

        val pm = getSystemService(POWER_SERVICE) as? PowerManager
        val batteryExempt = pm?.isIgnoringBatteryOptimizations(packageName) ?: true

        val cm = getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager
        val hasNetwork = cm?.let { connectivityManager ->
            val active = connectivityManager.activeNetwork
            val caps = active?.let { connectivityManager.getNetworkCapabilities(it) }
            caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } ?: false

        val lastBootAttempt = sharedPreferences.getString("last_boot_start_attempt", null)
        val lastBootResult = sharedPreferences.getString("last_boot_start_result", "")
        val bootStatus = if (lastBootAttempt == null) {
            "No boot start recorded yet"
        } else {
            "$lastBootAttempt — ${lastBootResult ?: ""}"
        }

        // The autostart entry is always marked passed and shows the boot status inside its detail
        // string. The summary below reads only each entry's passed flag and id, never its required
        // flag.
        val checks = listOf(
            ReadinessCheck(
                "overlay",
                getString(R.string.check_overlay),
                overlayGranted,
                if (overlayGranted) getString(R.string.check_ok) else getString(R.string.check_overlay_fail),
                required = !overlayGranted
            ),
            ReadinessCheck(
                "battery",
                getString(R.string.check_battery),
                batteryExempt,
                if (batteryExempt) getString(R.string.check_ok) else getString(R.string.check_battery_fail),
                required = !batteryExempt
            ),
            ReadinessCheck(
                "service",
                getString(R.string.check_service),
                serviceRunning,
                if (serviceRunning) getString(R.string.check_ok) else getString(R.string.check_service_fail),
                required = !serviceRunning
            ),
            ReadinessCheck(
                "config",
                getString(R.string.check_config),
                configSaved,
                if (configSaved) getString(R.string.check_ok) else getString(R.string.check_config_fail),
                required = false
            ),
            ReadinessCheck(
                "network",
                getString(R.string.check_network),
                hasNetwork,
                if (hasNetwork) getString(R.string.check_ok) else getString(R.string.check_network_fail),
                required = false
            ),
            ReadinessCheck(
                "autostart",
                getString(R.string.check_autostart),
                true,
                getString(R.string.check_autostart_unsupported, bootStatus),
                required = true
            )
        )

        // Each entry renders as an icon and label, with the detail on an indented second line.
        val lines = checks.map { check ->
            val icon = if (check.passed) "✅" else "❌"
            "$icon ${check.label}\n   ${check.detail}"
        }

        // The autostart entry is informational and never blocks readiness.
        val allRequiredOk = checks.all { it.passed || it.id == "autostart" }
        val summaryText = if (allRequiredOk) {
            getString(R.string.readiness_ready)
        } else {
            getString(R.string.readiness_not_ready)
        }

        // The summary, a blank line, and then the entries separated by blank lines.
        tvReadinessSummary.text = summaryText + "\n\n" + lines.joinToString("\n\n")

        // Only the battery and service fix buttons depend on their checks; the autostart button is
        // never hidden here.
        btnFixBattery.visibility = if (batteryExempt) View.GONE else View.VISIBLE
        btnStartService.visibility = if (serviceRunning) View.GONE else View.VISIBLE
    }

    /**
     * Opens this package's overlay permission page with a result code; if no activity can handle
     * that intent, it shows a toast and opens the general settings screen instead. It does nothing
     * when permission is already held.
     */
    private fun requestOverlayPermission() {
        if (!Settings.canDrawOverlays(this)) {
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName")
            )
            try {
                startActivityForResult(intent, PERMISSION_REQUEST_OVERLAY)
            } catch (e: Exception) {
                Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_LONG).show()
                startActivity(Intent(Settings.ACTION_SETTINGS))
            }
        }
    }

    /**
     * An explanation dialog comes before the system page; if permission is already held, it only
     * refreshes the status.
     */
    private fun showOverlayPermissionDisclosure() {
        if (Settings.canDrawOverlays(this)) {
            checkSystemSettingsState()
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.overlay_disclosure_title)
            .setMessage(R.string.overlay_disclosure_body)
            .setPositiveButton(R.string.overlay_disclosure_continue) { _, _ ->
                requestOverlayPermission()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * A start is requested only when the service is not in the running list, and the helper's
     * boolean result decides which line is logged. The status is re-read 800 ms later on every
     * call, even when the service was already running.
     */
    private fun startCoreForegroundServiceIfNeeded() {
        if (!isServiceRunning(OverlayService::class.java)) {
            val started = OverlayServiceStarter.startOverlayServiceSafely(
                this,
                OverlayService.ACTION_START_SERVICE,
                "main_activity"
            )
            if (!started) {
                addLogLine("❌ Service start failed — check battery / autostart settings")
            } else {
                addLogLine("▶️ Overlay service start requested")
            }
        }
        mainHandler.postDelayed({ checkSystemSettingsState() }, 800)
    }

    /**
     * When the app is not exempt, it tries the direct exemption request, then falls back to the
     * app details page; only if both throw does it show the denial toast and return early. The
     * prompt toast and log line appear in every other case, including when the app is already
     * exempt.
     */
    private fun requestBatteryExemption() {
        val pm = getSystemService(POWER_SERVICE) as? PowerManager
        if (pm != null && !pm.isIgnoringBatteryOptimizations(packageName)) {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:$packageName")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            try {
                startActivity(intent)
            } catch (e: Exception) {
                try {
                    startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        data = Uri.parse("package:$packageName")
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    })
                } catch (ex: Exception) {
                    Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_LONG).show()
                    return
                }
            }
        }
        Toast.makeText(this, R.string.battery_opt_prompt, Toast.LENGTH_LONG).show()
        addLogLine("🔋 Opened battery optimization settings")
    }

    /**
     * Picks vendor-specific settings screens by matching substrings of the lowercased
     * manufacturer, then appends the app details page. The first candidate whose startActivity
     * does not throw wins, so a vendor component missing on a device just moves on to the next
     * one.
     */
    private fun openAutostartSettings() {
        val manufacturer = Build.MANUFACTURER.lowercase()
        val candidates = mutableListOf<Intent>()

        when {
            manufacturer.contains("xiaomi") || manufacturer.contains("redmi") || manufacturer.contains("poco") -> {
                candidates.add(
                    Intent().apply {
                        component = ComponentName(
                            "com.miui.securitycenter",
                            "com.miui.permcenter.autostart.AutoStartManagementActivity"
                        )
                    }
                )
                candidates.add(
                    Intent().apply {
                        component = ComponentName(
                            "com.miui.securitycenter",
                            "com.miui.powercenter.PowerSettings"
                        )
                    }
                )
            }
            manufacturer.contains("oppo") || manufacturer.contains("realme") -> {
                candidates.add(
                    Intent().apply {
                        component = ComponentName(
                            "com.coloros.safecenter",
                            "com.coloros.safecenter.permission.startup.StartupAppListActivity"
                        )
                    }
                )
                candidates.add(
                    Intent().apply {
                        component = ComponentName(
                            "com.oppo.safe",
                            "com.oppo.safe.permission.startup.StartupAppListActivity"
                        )
                    }
                )
            }
            manufacturer.contains("vivo") -> {
                candidates.add(
                    Intent().apply {
                        component = ComponentName(
                            "com.vivo.permissionmanager",
                            "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
                        )
                    }
                )
            }
            manufacturer.contains("huawei") || manufacturer.contains("honor") -> {
                candidates.add(
                    Intent().apply {
                        component = ComponentName(
                            "com.huawei.systemmanager",
                            "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
                        )
                    }
                )
            }
            manufacturer.contains("samsung") -> {
                candidates.add(
                    Intent().apply {
                        component = ComponentName(
                            "com.samsung.android.lool",
                            "com.samsung.android.sm.battery.ui.BatteryActivity"
                        )
                    }
                )
            }
        }

        // Added for every device, so the list always has at least one candidate.
        candidates.add(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.parse("package:$packageName")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        )

        for (intent in candidates) {
            try {
                startActivity(intent)
                Toast.makeText(this, R.string.autostart_hint, Toast.LENGTH_LONG).show()
                addLogLine("🚀 Opened autostart / app settings")
                return
            } catch (_: Exception) {
            }
        }

        // Reached only if every candidate threw; it retries the app details page and ignores any
        // failure.
        try {
            startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:$packageName")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            )
        } catch (_: Exception) {}
    }

    private fun requestNotificationPermissionIfNeeded() {
        // TIRAMISU (API 33) is the first level where POST_NOTIFICATIONS is a runtime permission.
        // Below it nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The request runs only while the permission is not yet granted, so later launches do
            // not ask again once it is granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    PERMISSION_REQUEST_NOTIFICATIONS
                )
            }
        }
    }

    /**
     * Matches by fully qualified class name against the running-services list. On newer Android
     * versions that list covers only the caller's own services, which is enough for this app's own
     * service. If ActivityManager is unavailable, the service is reported as not running.
     */
    private fun isServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(ACTIVITY_SERVICE) as? ActivityManager ?: return false
        val runningServices = manager.getRunningServices(Integer.MAX_VALUE)
        for (service in runningServices) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * Only the overlay request code is handled. On return the screen is refreshed, and if
     * permission is now granted the service is started and the grant is logged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PERMISSION_REQUEST_OVERLAY) {
            checkSystemSettingsState()
            if (Settings.canDrawOverlays(this)) {
                startCoreForegroundServiceIfNeeded()
                addLogLine("✅ Overlay permission granted")
            }
        }
    }
}
