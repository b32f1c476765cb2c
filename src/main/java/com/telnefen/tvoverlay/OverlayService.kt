/*
 * Runs as a foreground service that keeps a table's session overlay drawn over other apps on a TV.
 * Settings are fetched over HTTP on a worker thread and cached in SharedPreferences, after which
 * OverlayTask is posted to the main handler; the companion's initWebSocket lets outside code open
 * the socket connection, and that connection's callbacks drive the overlay. Socket events and
 * status checks switch one inflated layout between a floating countdown bar in the top-right
 * corner and a fullscreen session-complete screen, adding it to or updating it in the
 * WindowManager. A one-second Runnable on the main handler ticks the countdown and, at zero, plays
 * a buzzer and shows the fullscreen screen. The countdown, the socket callbacks and the HTTP
 * results posted back to the main handler all change the same fields: secondsRemaining,
 * currentTableName and the attached flag.
 */
package com.telnefen.tvoverlay

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PixelFormat
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.core.app.NotificationCompat
import compat.ForegroundServiceHelper
import org.json.JSONObject
import app.overlay.NotificationChannelHelper
import app.overlay.OverlayTask
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

/**
 * Implements WebSocketManager.WebSocketCallback so that the manager built in initWebSocket reports
 * countdowns, pre-alerts, connection changes, table status and log lines straight into the
 * overrides below.
 */
class OverlayService : Service(), WebSocketManager.WebSocketCallback {
    
    companion object {
        private const val TAG = "OverlayService"
        const val CHANNEL_ID = "TelneFenOverlayServiceChannel"
        /**
         * The foreground start and every later notify call use this same id, so each status update
         * replaces the one notification instead of adding another.
         */
        const val NOTIFICATION_ID = 2026
        /**
         * This private preferences file holds the server address, the table ID and the values
         * cached from the settings API.
         */
        private const val PREFS_NAME = "TelneFenOverlayPrefs"
        private const val KEY_SOCKET_URL = "websocket_url"
        private const val KEY_TABLE_ID = "table_id"
        private const val KEY_VENUE_TIMEZONE = "venue_timezone"
        private const val KEY_SESSION_COMPLETE_TITLE = "session_complete_title"
        private const val KEY_SESSION_COMPLETE_MESSAGE = "session_complete_message"
        // A ws:// or wss:// address, which the screen accepts, is fetched over http:// or https://.
        private val WS_SCHEME = Regex("^ws(?=s?://)", RegexOption.IGNORE_CASE)
        
        /**
         * These are the intent actions handled in onStartCommand; any other action falls through
         * the when and is ignored.
         */
        const val ACTION_START_SERVICE = "com.telnefen.tvoverlay.ACTION_START"
        const val ACTION_TEST_WARNING = "com.telnefen.tvoverlay.ACTION_TEST"
        const val ACTION_RECONNECT_WEBSOCKET = "com.telnefen.tvoverlay.ACTION_RECONNECT"

        // Static callback that receives every log line
        @JvmField
        @Volatile
        var logListener: LogListener? = null

        /**
         * Writes to Logcat, then passes the same line with a time stamp to logListener if one is
         * set. It runs on whatever thread calls it, including the HTTP worker threads, so the
         * listener may be invoked off the main thread.
         */
        fun log(message: String) {
            Log.d(TAG, message)
            val time = logTime()
            logListener?.onLog(time, message)
        }

        /** The time stamp of a log line, made anew on every call. */
        @JvmStatic
        fun logTime(): String = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())

        /**
         * Gives code outside the class a way to reach the private initWebSocket, which disconnects
         * any current manager before opening a new one.
         */
        @JvmStatic
        fun initWebSocket(service: OverlayService) {
            service.initWebSocket()
        }
    }

    /**
     * A log listener that can also be called as a plain function. Invoking it with any value
     * stamps the current time and passes the value's toString, so a null argument arrives as the
     * text "null".
     */
    fun interface LogListener : (Any?) -> Unit {
        fun onLog(time: String, msg: String)

        override fun invoke(msg: Any?) = onLog(logTime(), msg.toString())
    }

    /**
     * This field and sharedPreferences are lateinit and assigned in onCreate, so nothing that
     * reads them, including fetchTimezoneAndConnect, may run before that.
     */
    private lateinit var windowManager: WindowManager
    /**
     * Inflated once by ensureOverlayInflated and kept for the service's life. dismissOverlay
     * detaches it from the window but keeps the reference, so later shows reuse the same view
     * tree.
     */
    private var overlayLayout: View? = null
    private var webSocketManager: WebSocketManager? = null
    private lateinit var sharedPreferences: SharedPreferences

    /**
     * This main-looper handler runs the countdown and receives every result posted back from
     * worker threads, so the view and field updates made through it happen on the UI thread.
     */
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    /**
     * True only while overlayLayout is attached to the WindowManager. It decides between addView
     * and updateViewLayout, and it guards removeView so that a detached view is not removed again.
     */
    private var isOverlayAddedToWindowManager = false
    
    /**
     * Flipped on each tick in the warning and critical zones to alternate the bar's colours. Both
     * zones share it, so crossing from one zone to the other keeps the current phase.
     */
    private var showFlashState = false
    
    // Views
    private var floatingContainer: android.widget.LinearLayout? = null
    private var fullscreenContainer: android.widget.LinearLayout? = null
    
    private var tvTableLabel: TextView? = null
    private var tvTimerCountdown: TextView? = null
    private var tvWarningMessage: TextView? = null
    private var statusIndicator: View? = null
    
    private var tvFullscreenTable: TextView? = null
    private var tvFullscreenWarning: TextView? = null
    private var tvFullscreenMessage: TextView? = null

    // ── Table status tracking ───────────────────────────────────────────────
    private var currentTableName: String = ""
    /**
     * Starts as "active", which lets onPreAlertReceived begin a five-minute countdown before any
     * countdown event has arrived.
     */
    private var currentStatus: String = "active"
    private var isTableActive = false       // true = session running
    /**
     * Checked when cached session-complete texts arrive, so that they are applied at once to a
     * fullscreen screen already on display.
     */
    private var isIdleOverlayShowing = false

    // ── Screen-wake receiver (ACTION_SCREEN_ON / ACTION_USER_PRESENT) ─────────
    private val screenWakeReceiver = object : BroadcastReceiver() {
        // Only logs the broadcast action; the receiver is registered in registerScreenWakeReceiver
        // and unregistered in onDestroy.
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d(TAG, "Screen wake received: ${intent?.action}")
        }
    }

    // Countdown loop — drives the real-time MM:SS display every second during active mode.
    private val countdownRunnable = object : Runnable {
        override fun run() {
            // For a start at 12, the ticks show 00:12 down to 00:01 and the value reaches 0 after
            // the twelfth tick. The next tick, about 12 s after the start, fires the alert and
            // does not repost, which ends the loop. A start at 0 or below goes straight to the
            // alert.
            if (secondsRemaining <= 0) {
                triggerTimeUpAlert()
                return
            }
            // The display is drawn before the decrement, so each tick shows the seconds left at
            // the moment it runs.
            updateOverlayUI()
            secondsRemaining--
            mainHandler.postDelayed(this, 1000L)
        }
    }

    /** Re-reads session-complete text from SharedPreferences and applies it to the idle overlay. */
    private fun applySessionCompleteTexts() {
        // Missing, blank or whitespace-only cached text falls back to the bundled string resource.
        // The views are filled only if the layout is already inflated, so callers inflate first.
        val title = sharedPreferences.getString(KEY_SESSION_COMPLETE_TITLE, null)?.trim()
            .orEmpty()
            .ifBlank { getString(R.string.overlay_end_title) }
        val message = sharedPreferences.getString(KEY_SESSION_COMPLETE_MESSAGE, null)?.trim()
            .orEmpty()
            .ifBlank { getString(R.string.overlay_end_subtitle) }
        tvFullscreenWarning?.text = title
        tvFullscreenMessage?.text = message
    }

    override fun onCreate() {
        super.onCreate()
        // Runs ahead of startServiceForeground so that channel setup is finished before the first
        // notification is posted.
        createNotificationChannel()
        startServiceForeground()
        log("Service created")
        
        // Both lateinit fields are assigned here, before fetchTimezoneAndConnect reads the
        // preferences.
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)

        // Register receiver for screen wake / user-present broadcasts
        registerScreenWakeReceiver()

        fetchTimezoneAndConnect()
    }

    // ── Foreground Setup ─────────────────────────────────────────────────────────
    
    private fun startServiceForeground() {
        val notification = buildServiceNotification("Starting...")
        try {
            // API 34 and API 29 starts go through ForegroundServiceHelper; older releases call
            // startForeground directly with NOTIFICATION_ID.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) { // API 34+
                ForegroundServiceHelper.startForegroundApi34(this, notification)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ForegroundServiceHelper.startForegroundApi29(this, notification)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
        } catch (e: Exception) {
            // A failed start is only logged, so the service keeps running and the rest of onCreate
            // still executes.
            Log.e(TAG, "Foreground start failed", e)
        }
    }
    
    private fun buildServiceNotification(status: String?): Notification {
        // Tapping the notification opens MainActivity. With request code 0 and
        // FLAG_UPDATE_CURRENT, every rebuild reuses and refreshes one PendingIntent; Android 12
        // and later require the mutability flag.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        
        // The notification is ongoing, so it cannot be swiped away while the service runs; the
        // status argument becomes its body text.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("TelneFen TV Overlay")
            .setContentText(status)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()
    }

    // ── Notification Channel (via NotificationChannelHelper) ─────────────────
    private fun createNotificationChannel() {
        // Notification channels exist only from API 26; on older releases the notification is
        // posted without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelHelper.initChannelGroup()
            val channel = NotificationChannelHelper.buildChannel()
            NotificationChannelHelper.registerChannel(channel)
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
    }

    // ── WebSocket Logic ──────────────────────────────────────────────────────────

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        log("onStartCommand: $action")
        
        when (action) {
            ACTION_TEST_WARNING -> {
                log("🧪 Test alert triggered")
                currentTableName = "TABLE TEST"
                // The test path runs a 12-second countdown labelled "TABLE TEST". It lands
                // straight in the critical zone and ends with the buzzer and the fullscreen
                // screen.
                startActiveCountdown(12)
            }
            ACTION_RECONNECT_WEBSOCKET -> {
                log("Reconnecting WebSocket...")
                fetchTimezoneAndConnect()
            }
            // With START_STICKY the system may restart the service with a null intent. That case
            // and an explicit start fetch settings only when no socket manager exists yet, while
            // ACTION_RECONNECT_WEBSOCKET always refetches.
            ACTION_START_SERVICE, null -> if (webSocketManager == null) fetchTimezoneAndConnect()
        }
        
        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY
    }

    private fun fetchTimezoneAndConnect() {
        val serverUrl = sharedPreferences.getString(KEY_SOCKET_URL, "")?.trim() ?: ""
        val tableId = sharedPreferences.getString(KEY_TABLE_ID, "")?.trim() ?: ""
        log("Config: URL=$serverUrl | TableID=$tableId")
        
        // Without an address nothing is fetched and OverlayTask is not posted. A blank table ID
        // only logs a warning, and the fetch goes on.
        if (serverUrl.isBlank()) {
            log("⚠️ No server URL configured!")
            return
        }
        if (tableId.isBlank()) {
            log("⚠️ No table ID configured!")
        }
        
        // Network I/O cannot run on the main thread, so the request runs on a new thread and every
        // step that touches state or views is posted back to mainHandler.
        thread {
            try {
                val apiUrl = serverUrl.trimEnd('/').replaceFirst(WS_SCHEME, "http") + "/api/tv/settings"
                log("Fetching TV settings from $apiUrl ...")
                val conn = URL(apiUrl).openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                // Both timeouts are 10 s, so an unreachable or silent server ends in the catch
                // below instead of blocking the thread indefinitely.
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                val code = conn.responseCode
                if (code == HttpURLConnection.HTTP_OK) {
                    val response = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8), DEFAULT_BUFFER_SIZE).use { it.readText() }
                    val json = JSONObject(response)
                    // A body without success=true leaves the cached values untouched; a body that
                    // is not JSON throws and is reported by the catch.
                    if (json.optBoolean("success", false)) {
                        // If the field is absent, this default zone name is stored.
                        val timezone = json.optString("venueTimezone", "Asia/Kolkata")
                        val t = json.optString("sessionCompleteTitle", "").trim()
                        val m = json.optString("sessionCompleteMessage", "").trim()
                        // A blank title or message is stored as the bundled string resource, so
                        // later reads find text. apply writes to disk asynchronously.
                        sharedPreferences.edit()
                            .putString(KEY_VENUE_TIMEZONE, timezone)
                            .putString(KEY_SESSION_COMPLETE_TITLE, t.ifBlank { getString(R.string.overlay_end_title) })
                            .putString(KEY_SESSION_COMPLETE_MESSAGE, m.ifBlank { getString(R.string.overlay_end_subtitle) })
                            .apply()
                        mainHandler.post {
                            log("✅ Settings fetched: tz=$timezone | session text cached")
                            // The new texts reach the screen at once only while the fullscreen
                            // screen is showing; otherwise showIdleOverlay reads them the next
                            // time it runs.
                            if (isIdleOverlayShowing) {
                                applySessionCompleteTexts()
                            }
                        }
                    } else {
                        mainHandler.post { log("⚠️ TV settings API returned success=false") }
                    }
                } else {
                    mainHandler.post { log("⚠️ TV settings API HTTP ${conn.responseCode}") }
                }
            } catch (e: Exception) {
                mainHandler.post { log("⚠️ TV settings fetch failed: ${e.message}") }
            }
            // Posted after success and after every failure path alike. this refers to the service,
            // because the thread lambda has no receiver of its own.
            mainHandler.post(OverlayTask(0, this))
        }
    }

    private fun initWebSocket() {
        // Disconnecting first keeps at most one live manager per service.
        webSocketManager?.disconnect()
        val serverUrl = sharedPreferences.getString(KEY_SOCKET_URL, "")?.trim() ?: ""
        val tableId = sharedPreferences.getString(KEY_TABLE_ID, "")?.trim() ?: ""
        
        if (serverUrl.isBlank()) {
            log("❌ Cannot connect: URL is empty")
            return
        }
        log("Connecting Socket.IO to $serverUrl ...")
        // The manager receives this service as its callback and connects right after it is
        // constructed.
        webSocketManager = WebSocketManager(serverUrl, tableId, this).apply { connect() }
    }

    // ── WebSocketCallback implementation ─────────────────────────────────────────

    override fun onCountdownReceived(
        tableId: String, tableName: String, remainingMs: Long,
        remainingSeconds: Int, status: String, targetTime: String, venueTimezone: String
    ) {
        // A blank name falls back to "TABLE". The name is set before the switch so that the
        // branches below draw it.
        currentTableName = tableName.ifBlank { "TABLE" }
        currentStatus    = status
        log("🎯 COUNTDOWN: $tableName | $status | ${remainingSeconds}s")

        // A status not listed here changes only the name, currentStatus and the stored timezone.
        when (status) {
            // ── Session running → overlay stays hidden ─────────────────────────
            "active" -> log("⏳ Active (${remainingSeconds}s left) — overlay hidden until ≤5min")

            // ── Reminder expired → show 'Time is up!' bar ──────────────────────
            "expired" -> {
                // Stopping the loop here matters: a pending tick would see 0 and run
                // triggerTimeUpAlert, replacing this bar with the fullscreen screen and the
                // buzzer.
                secondsRemaining = 0
                mainHandler.removeCallbacks(countdownRunnable)
                // Inflating before the view writes below is needed, because the null-checked calls
                // would otherwise skip every update without notice.
                ensureOverlayInflated()
                floatingContainer?.visibility = View.VISIBLE
                fullscreenContainer?.visibility = View.GONE
                tvTimerCountdown?.text = "00:00"
                tvTimerCountdown?.setTextColor(0xFFFF1744.toInt())
                tvWarningMessage?.text = "⏰ Time is up!"
                tvTableLabel?.text = currentTableName
                statusIndicator?.setBackgroundResource(R.drawable.status_dot_red)
                floatingContainer?.setBackgroundColor(0xEECC1C1C.toInt())
                // Adds or updates the window as the non-touchable corner bar.
                setOverlayWindowParams(isFullscreen = false)
                isIdleOverlayShowing = false
                log("🔔 Reminder expired — showing 'Time is up!' bar")
            }

            // ── Reminder cleared → drop overlay entirely ───────────────────────
            "cleared" -> {
                secondsRemaining = 0
                mainHandler.removeCallbacks(countdownRunnable)
                dismissOverlay()
                isIdleOverlayShowing = false
                log("🗑️ Reminder cleared — overlay dismissed")
            }

            // ── Session ended → idle fullscreen ────────────────────────────────
            "ended" -> {
                // "ended" shows the fullscreen screen without the buzzer; only a countdown
                // reaching zero plays it.
                secondsRemaining = 0
                mainHandler.removeCallbacks(countdownRunnable)
                showIdleOverlay()
            }

            "warning"  -> { hideIdleOverlay(); startActiveCountdown(remainingSeconds) }
            "critical" -> { hideIdleOverlay(); startActiveCountdown(remainingSeconds) }
        }

        // The zone is stored only when the event carries one, so an empty field keeps the value
        // cached from the settings API.
        if (venueTimezone.isNotBlank()) {
            sharedPreferences.edit().putString(KEY_VENUE_TIMEZONE, venueTimezone).apply()
        }
    }

    override fun onPreAlertReceived(tableId: String, targetTimeIso: String) {
        log("🔔 PRE-ALERT received! Triggering 5-min warning")
        // Only trigger if we haven't already got a countdown going
        if (currentStatus == "active" || secondsRemaining <= 0) {
            // The stored table ID serves as the label here; "TABLE" is used only when the key is
            // absent.
            currentTableName = sharedPreferences.getString(KEY_TABLE_ID, "TABLE") ?: "TABLE"
            currentStatus = "warning"
            hideIdleOverlay()
            // 300 seconds is five minutes. With status "warning" and 200 s left, the branch is
            // skipped; with status "active", the countdown restarts at 300 even if one is already
            // ticking.
            startActiveCountdown(300)
        }
    }

    // ── Idle fullscreen (table stopped) ──────────────────────────────────────────

    private fun showIdleOverlay() {
        mainHandler.removeCallbacks(countdownRunnable)
        secondsRemaining = 0
        // Inflation must come before applySessionCompleteTexts, whose view writes are skipped
        // while the text views are still null.
        ensureOverlayInflated()
        // Show configured session-complete title/message for the event moment.
        applySessionCompleteTexts()
        floatingContainer?.visibility = View.GONE
        fullscreenContainer?.visibility = View.VISIBLE
        tvFullscreenTable?.text = currentTableName.ifBlank { "—" }
        // The fullscreen params keep the screen on and let the overlay take the touches that land
        // on it.
        setOverlayWindowParams(isFullscreen = true)
        isIdleOverlayShowing = true
        isFullscreenMode = true
        log("🟢 Idle overlay shown (waiting for table start)")
    }

    /**
     * Clears both flags and detaches the window; a following startActiveCountdown reattaches it as
     * the corner bar.
     */
    private fun hideIdleOverlay() {
        isIdleOverlayShowing = false
        isFullscreenMode = false
        dismissOverlay()
        log("👋 Idle overlay hidden")
    }

    private fun playBuzzerAlarm() {
        thread {
            try {
                // Runs on its own thread because three 600 ms tones started 800 ms apart, at full
                // alarm-stream volume, take about 2.4 s and would otherwise stall the main thread.
                val generator = ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME)
                for (i in 1..3) {
                    generator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 600)
                    Thread.sleep(800L)
                }
                // Releases the generator's native resources after the last pause has passed.
                generator.release()
            } catch (e: Exception) {
                Log.e(TAG, "Buzzer error", e)
            }
        }
    }

    /**
     * Stops any further ticks, starts the buzzer without waiting for it, and switches to the
     * fullscreen session-complete screen.
     */
    private fun triggerTimeUpAlert() {
        mainHandler.removeCallbacks(countdownRunnable)
        isFullscreenMode = true
        log("🚨 TIME'S UP! Showing end screen + buzzer")
        playBuzzerAlarm()
        showIdleOverlay()
    }

    // ── Display Logic ─────────────────────────────────────────────────────────────

    // ── Screen-Wake Receiver registration (API 33 boundary via helper) ──────────────────────
    private fun registerScreenWakeReceiver() {
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        // From API 33 the receiver is registered through NotificationChannelHelper; earlier
        // releases use the plain two-argument registerReceiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NotificationChannelHelper.registerWakeReceiver(this, screenWakeReceiver, filter)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(screenWakeReceiver, filter)
        }
    }

    private fun ensureOverlayInflated() {
        if (overlayLayout == null) {
            val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Inflated with no parent, so the root's layout parameters come only from the
            // WindowManager params set in setOverlayWindowParams.
            overlayLayout = inflater.inflate(R.layout.overlay_layout, null)
            
            // The lookups happen once, and every later write goes through null-checked calls in
            // case an id is not found.
            floatingContainer = overlayLayout?.findViewById(R.id.floatingContainer)
            fullscreenContainer = overlayLayout?.findViewById(R.id.fullscreenContainer)
            
            tvTableLabel = overlayLayout?.findViewById(R.id.tvTableLabel)
            tvTimerCountdown = overlayLayout?.findViewById(R.id.tvTimerCountdown)
            tvWarningMessage = overlayLayout?.findViewById(R.id.tvWarningMessage)
            statusIndicator = overlayLayout?.findViewById(R.id.statusIndicator)
            
            tvFullscreenTable = overlayLayout?.findViewById(R.id.tvFullscreenTable)
            tvFullscreenWarning = overlayLayout?.findViewById(R.id.tvFullscreenWarning)
            tvFullscreenMessage = overlayLayout?.findViewById(R.id.tvFullscreenMessage)
        }
    }

    /**
     * The seconds left in the running countdown; zero means no countdown. The runnable decrements
     * it once per tick, and callers set it to 0 whenever they stop the loop.
     */
    @JvmField var secondsRemaining = 0
    private var isFullscreenMode = false

    // ── Active Countdown (warning / critical stages — seconds-accurate) ──────────
    /**
     * Starts the ticking countdown for warning and critical stages.
     * [seconds] is the number of seconds the session has left.
     */
    private fun startActiveCountdown(seconds: Int) {
        // Removing pending ticks first prevents two loops from decrementing secondsRemaining at
        // the same time.
        mainHandler.removeCallbacks(countdownRunnable)
        secondsRemaining = seconds
        isFullscreenMode = false
        log("▶️ Starting overlay countdown: ${seconds}s")
        ensureOverlayInflated()
        // Drawn at once so the bar shows the new value before the first tick. That first tick,
        // posted with no delay, draws the same value again before decrementing.
        updateOverlayUI()
        // The attach is posted to the main handler, so the visibility changes below are already
        // applied when the window is added.
        setOverlayWindowParams(isFullscreen = false)
        floatingContainer?.visibility = View.VISIBLE
        fullscreenContainer?.visibility = View.GONE
        // Start ticking — countdownRunnable will call updateOverlayUI() every second
        mainHandler.post(countdownRunnable)
    }

    // ── Live Notification Updater ──────────────────────────────────────────────────
    // Refreshes the foreground notification with the given status text.
    private fun updateLiveNotification(status: String?) {
        // Replaces the foreground notification in place, because it posts under NOTIFICATION_ID.
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(NOTIFICATION_ID, buildServiceNotification(status))
    }

    // Called every second by countdownRunnable and when an active countdown starts.
    fun updateOverlayUI() {
        // Prevention of NullPointerExceptions if called before ensureOverlayInflated()
        if (overlayLayout == null) {
            ensureOverlayInflated()
        }
        
        tvTableLabel?.text = currentTableName
        tvFullscreenTable?.text = currentTableName
        // Minutes are not wrapped into hours: 3725 s shows "62:05", and 125 s shows "02:05".
        val mins = secondsRemaining / 60
        val secs = secondsRemaining % 60
        val timeStr = String.format(Locale.getDefault(), "%02d:%02d", mins, secs)
        
        tvTimerCountdown?.text = timeStr
        
        // The zones depend on the seconds left. 305 stays green with "Session Active", 300 down to
        // 61 is the five-minute warning, and 60 or less is critical; for example, 300 shows
        // "05:00" in red.
        if (secondsRemaining > 300) {
            // Safe Zone
            statusIndicator?.setBackgroundResource(R.drawable.status_dot_green)
            tvTimerCountdown?.setTextColor(Color.WHITE)
            tvWarningMessage?.text = "Session Active"
            floatingContainer?.setBackgroundResource(R.drawable.bg_floating_container)
        } else if (secondsRemaining > 60) {
            // 5-min Warning Zone
            statusIndicator?.setBackgroundResource(R.drawable.status_dot_red)
            tvTimerCountdown?.setTextColor(0xFFE53935.toInt())
            tvWarningMessage?.text = "⚠️ 5 Minutes Left!"
            
            // Pulse effect
            showFlashState = !showFlashState
            // The flag flips on every call, so with one call per tick the background and message
            // colours alternate each second.
            if (showFlashState) {
                floatingContainer?.setBackgroundColor(0xEECC1C1C.toInt())
                tvWarningMessage?.setTextColor(Color.WHITE)
            } else {
                floatingContainer?.setBackgroundResource(R.drawable.bg_floating_container)
                tvWarningMessage?.setTextColor(0xFFFFEB3B.toInt())
            }
        } else {
            // 1-min Critical Zone
            statusIndicator?.setBackgroundResource(R.drawable.status_dot_red)
            tvTimerCountdown?.setTextColor(0xFFFF1744.toInt())
            tvWarningMessage?.text = "🚨 1 MINUTE LEFT!"
            
            // Pulse effect
            showFlashState = !showFlashState
            // The critical zone alternates between two solid reds instead of returning to the
            // drawable background.
            if (showFlashState) {
                floatingContainer?.setBackgroundColor(0xFFB71C1C.toInt())
                tvWarningMessage?.setTextColor(Color.WHITE)
            } else {
                floatingContainer?.setBackgroundColor(0xEE8B0000.toInt())
                tvWarningMessage?.setTextColor(0xFFFFEB3B.toInt())
            }
        }
    }

    private fun dismissOverlay() {
        // Stopping the loop along with the view means no tick redraws or fires the alert after the
        // overlay is gone.
        mainHandler.removeCallbacks(countdownRunnable)
        floatingContainer?.visibility = View.GONE
        fullscreenContainer?.visibility = View.GONE
        
        val layout = overlayLayout
        // Removal is skipped when the view was never attached. The flag is cleared in finally, so
        // even a failed remove lets the next show call addView.
        if (isOverlayAddedToWindowManager && layout != null) {
            try {
                windowManager.removeView(layout)
            } catch (e: Exception) {
                Log.e(TAG, "Error removing overlay", e)
            } finally {
                isOverlayAddedToWindowManager = false
            }
        }
    }

    private fun setOverlayWindowParams(isFullscreen: Boolean) {
        // Without the overlay permission nothing is attached, although callers may already have
        // changed the containers' visibility.
        if (!Settings.canDrawOverlays(this)) {
            log("❌ SYSTEM_ALERT_WINDOW not granted! Cannot show overlay.")
            return
        }
        
        // TYPE_APPLICATION_OVERLAY is required for overlays from API 26; TYPE_PHONE is used before
        // that.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else
            WindowManager.LayoutParams.TYPE_PHONE
            
        // When idle/fullscreen, cover the full screen; when active/floating, wrap the content
        val width = if (isFullscreen) WindowManager.LayoutParams.MATCH_PARENT else WindowManager.LayoutParams.WRAP_CONTENT
        val height = if (isFullscreen) WindowManager.LayoutParams.MATCH_PARENT else WindowManager.LayoutParams.WRAP_CONTENT
        // The fullscreen flags omit FLAG_NOT_TOUCHABLE, so that window takes the touches that land
        // on it. Both modes stay unfocusable, so key input keeps going to the app below.
        val flags = if (isFullscreen) {
            // Idle mode: not focusable, keeps the screen on
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
        } else {
            // Active mode: 100% passthrough — touches go to the app underneath
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
        }
            
        val params = WindowManager.LayoutParams(
            width,
            height,
            type,
            flags,
            PixelFormat.TRANSLUCENT
        )
        // Floating bar is anchored to the top-right corner
        if (isFullscreen) {
            // x and y are zero, so the fullscreen window is centred with no offset.
            params.gravity = Gravity.CENTER
            params.x = 0
            params.y = 0
        } else {
            params.gravity = Gravity.TOP or Gravity.END  // top-right corner
            // With END gravity, x is counted in from the right edge, so the bar sits 32 px from
            // the top and the right.
            params.x = 32
            params.y = 32
        }
        
        // The layout is read when the post runs, not when it is queued, and a null layout skips
        // the attach.
        mainHandler.post {
            try {
                val layout = overlayLayout ?: return@post
                
                // The first call adds the view; later calls only change its parameters, for
                // example switching from bar to fullscreen without removing it.
                if (!isOverlayAddedToWindowManager) {
                    windowManager.addView(layout, params)
                    isOverlayAddedToWindowManager = true
                    log("✅ Overlay added to screen")
                } else {
                    windowManager.updateViewLayout(layout, params)
                }
            } catch (e: Exception) {
                // Window manager errors are logged, and the attached flag keeps its previous
                // value.
                log("❌ Overlay error: ${e.message}")
            }
        }
    }

    // ── Callbacks ───────────────────────────────────────────────────────────────

    override fun onLogMessage(message: String) = log(message)
    
    override fun onConnectionStatusChanged(isConnected: Boolean) {
        // The table ID falls back to "?" when unset, giving a body such as "Socket: Connected |
        // Table: ?".
        val tableId = sharedPreferences.getString(KEY_TABLE_ID, "?") ?: "?"
        val status = if (isConnected) "Connected" else "Disconnected"
        log(if (isConnected) "✅ Socket CONNECTED" else "❌ Socket DISCONNECTED")
        updateLiveNotification("Socket: $status | Table: $tableId")

        // On reconnect, fetch the real table status from the server.
        if (isConnected) {
            // Each connect, reconnects included, asks the server for the current table state so
            // the overlay matches it.
            fetchCurrentTableStatus()
        }
    }

    /**
     * Fetches the real table status from the server and corrects the overlay state.
     * Called on every socket reconnect.
     */
    private fun fetchCurrentTableStatus() {
        val serverUrl = sharedPreferences.getString(KEY_SOCKET_URL, "")?.trim() ?: ""
        val tableId   = sharedPreferences.getString(KEY_TABLE_ID, "")?.trim() ?: ""
        // Both settings are needed to build the query, so a missing one skips the check without a
        // log line.
        if (serverUrl.isBlank() || tableId.isBlank()) return

        thread {
            try {
                val apiUrl = serverUrl.trimEnd('/').replaceFirst(WS_SCHEME, "http") + "/api/tv/table-status?id=$tableId"
                log("📡 Checking table status...")
                val conn = (URL(apiUrl).openConnection() as HttpURLConnection).apply {
                    requestMethod  = "GET"
                    connectTimeout = 10000
                    readTimeout    = 10000
                }
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val body = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8), DEFAULT_BUFFER_SIZE).use { it.readText() }
                    val json = JSONObject(body)
                    // A reply with success=false is dropped without a log line; an unreadable body
                    // goes to the catch.
                    if (json.optBoolean("success", false)) {
                        val isActive  = json.optBoolean("isActive", false)
                        val tableName = json.optString("tableName", "")

                        // The state changes are posted so that they run on the main thread along
                        // with the overlay's other view work.
                        mainHandler.post {
                            isTableActive    = isActive
                            // A blank name from the server keeps the label already set.
                            if (tableName.isNotBlank()) currentTableName = tableName

                            if (isActive) {
                                log("✅ Table is ACTIVE — no overlay")
                                dismissOverlay()
                            } else {
                                log("⏹️ Table is IDLE — showing overlay")
                                showIdleOverlay()
                            }
                        }
                    }
                } else {
                    mainHandler.post { log("⚠️ Table status API: HTTP ${conn.responseCode}") }
                }
            } catch (e: Exception) {
                mainHandler.post { log("⚠️ Table status check failed: ${e.message}") }
            }
        }
    }
    
    override fun onTableStatusChanged(tableId: String, isActive: Boolean, tableName: String) {
        isTableActive    = isActive
        // A blank name keeps the earlier label, so a status event without a name does not erase
        // it.
        currentTableName = tableName.ifBlank { currentTableName }

        if (isActive) {
            log("▶️ Table STARTED — hiding idle overlay")
            // An active table means no overlay at all: the countdown stops and the window is
            // detached.
            mainHandler.removeCallbacks(countdownRunnable)
            dismissOverlay()
        } else {
            log("⏹️ Table STOPPED — showing idle overlay")
            // Zeroing here means no old countdown value remains for a later updateOverlayUI call
            // to draw.
            secondsRemaining = 0
            mainHandler.removeCallbacks(countdownRunnable)
            showIdleOverlay()
        }
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Unregistering can throw if the receiver is not registered, so the error is swallowed. The
     * overlay is then detached, the socket closed and any pending tick removed before the base
     * class finishes.
     */
    override fun onDestroy() {
        try {
            unregisterReceiver(screenWakeReceiver)
        } catch (_: Exception) { }
        dismissOverlay()
        webSocketManager?.disconnect()
        mainHandler.removeCallbacks(countdownRunnable)
        super.onDestroy()
    }
}
