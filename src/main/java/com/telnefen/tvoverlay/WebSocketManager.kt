/*
 * Connects a TV overlay to a Socket.IO server and passes table events for one configured table to
 * a WebSocketCallback. connect() tears down any old socket, turns ws/wss URLs into http/https,
 * opens a websocket-only connection with retrying, and registers WebSocketListener objects for
 * connection and table events. The static handlers in the companion take the manager as an
 * argument, read the JSON payload, compare its tableId with the configured one, and post callback
 * calls to the main-thread handler. disconnect() removes all listeners and drops the socket, and
 * connect() calls it first.
 */
package com.telnefen.tvoverlay

import android.os.Handler
import android.os.Looper
import android.util.Log
import app.overlay.WebSocketListener
import app.overlay.WebSocketRunnable
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URISyntaxException
import org.json.JSONObject

/**
 * tableId is matched exactly against the tableId field of each incoming payload, and url is only
 * read in connect().
 */
class WebSocketManager(
    private var url: String,
    private val tableId: String,
    private val callback: WebSocketCallback
) {
    companion object {
        private const val TAG = "WebSocketManager"
        private const val EVENT_TV_COUNTDOWN = "table:tv-countdown"
        private const val EVENT_REMINDER_PRE_ALERT = "table:reminder-pre-alert"

        @JvmStatic
        fun handleConnected(manager: WebSocketManager, args: Array<Any?>): Unit = with(manager) {
            Log.d(TAG, "Socket.IO CONNECTED")
            // The callback is not called here on the socket's thread. A WebSocketRunnable is
            // posted to the main looper instead.
            handler.post(WebSocketRunnable(this, 2))
        }

        @JvmStatic
        fun reportConnected(manager: WebSocketManager): Unit = with(manager) {
            callback.onConnectionStatusChanged(true)
            callback.onLogMessage("✅ CONNECTED to server")
        }

        @JvmStatic
        fun handleDisconnect(manager: WebSocketManager, args: Array<Any?>): Unit = with(manager) {
            // A disconnect with no arguments is reported with the reason "unknown".
            val reason = args.getOrNull(0)?.toString() ?: "unknown"
            Log.d(TAG, "Socket.IO DISCONNECTED: $reason")
            handler.post {
                callback.onConnectionStatusChanged(false)
                callback.onLogMessage("❌ DISCONNECTED: $reason")
            }
        }

        @JvmStatic
        fun handleConnectError(manager: WebSocketManager, args: Array<Any?>): Unit = with(manager) {
            val error = args.getOrNull(0)?.toString() ?: "Unknown"
            Log.e(TAG, "Socket.IO CONNECTION ERROR: $error")
            handler.post {
                callback.onConnectionStatusChanged(false)
                callback.onLogMessage("⚠️ CONNECTION ERROR: $error")
            }
        }

        @JvmStatic
        fun handleCountdown(manager: WebSocketManager, args: Array<Any?>): Unit = with(manager) {
            Log.d(TAG, "Received event: $EVENT_TV_COUNTDOWN")
            // An empty payload is dropped silently, with no callback log message.
            if (args.isEmpty()) return@with
            try {
                // Accepts an already parsed JSONObject or text holding JSON. A null argument
                // becomes the string "null", fails to parse and lands in the catch below.
                val data = args[0] as? JSONObject ?: JSONObject(args[0].toString())
                // Missing fields fall back to defaults. A payload without tableId yields "", so it
                // matches only when the configured tableId is also "".
                val receivedTableId = data.optString("tableId", "")
                val receivedTableName = data.optString("tableName", "")
                val receivedStatus = data.optString("status", "active")
                val remainingSeconds = data.optInt("remainingSeconds", 0)

                // Show every received event in the log
                handler.post {
                    // Posted before filtering, so events meant for other tables still show up in
                    // the log.
                    callback.onLogMessage("📡 tv-countdown: $receivedTableName | $receivedStatus | ${remainingSeconds}s | id=$receivedTableId")
                }

                // Filter by tableId
                if (receivedTableId == tableId) {
                    // These fields are read only for a matching table. remainingMs falls back to 0
                    // and venueTimezone to "UTC".
                    val remainingMs = data.optLong("remainingMs", 0)
                    val targetTime = data.optString("targetTime", "")
                    val venueTimezone = data.optString("venueTimezone", "UTC")
                    handler.post {
                        callback.onLogMessage("✅ MATCH! Showing overlay for $receivedTableName")
                        callback.onCountdownReceived(
                            receivedTableId,
                            receivedTableName,
                            remainingMs,
                            remainingSeconds,
                            receivedStatus,
                            targetTime,
                            venueTimezone
                        )
                    }
                } else {
                    // Show mismatch for debugging
                    handler.post {
                        callback.onLogMessage("⏭️ Skipped: event tableId=$receivedTableId ≠ configured=$tableId")
                    }
                }
            } catch (e: Exception) {
                // Parse failures reach both Logcat and the callback's log.
                Log.e(TAG, "Error parsing tv-countdown payload", e)
                handler.post {
                    callback.onLogMessage("❌ Parse error: ${e.message}")
                }
            }
        }

        @JvmStatic
        fun handlePreAlert(manager: WebSocketManager, args: Array<Any?>): Unit = with(manager) {
            Log.d(TAG, "Received event: $EVENT_REMINDER_PRE_ALERT")
            if (args.isEmpty()) return@with
            try {
                // Uses the same payload handling and tableId matching as handleCountdown, but
                // reads only targetTimeIso.
                val data = args[0] as? JSONObject ?: JSONObject(args[0].toString())
                val receivedTableId = data.optString("tableId", "")

                handler.post {
                    callback.onLogMessage("📡 reminder-pre-alert: tableId=$receivedTableId")
                }

                if (receivedTableId == tableId) {
                    val targetTimeIso = data.optString("targetTimeIso", "")
                    handler.post {
                        callback.onLogMessage("✅ Pre-alert MATCH! Triggering warning overlay")
                        callback.onPreAlertReceived(receivedTableId, targetTimeIso)
                    }
                } else {
                    handler.post {
                        callback.onLogMessage("⏭️ Pre-alert skipped: $receivedTableId ≠ $tableId")
                    }
                }
            } catch (e: Exception) {
                // Unlike handleCountdown, a failure here goes only to Logcat, and the callback
                // gets no message.
                Log.e(TAG, "Error parsing reminder-pre-alert", e)
            }
        }

        @JvmStatic
        fun handleStatusChanged(manager: WebSocketManager, args: Array<Any?>): Unit = with(manager) {
            // Only a matching table produces any callback call. Mismatches and parse failures
            // leave no log trace at all.
            if (args.isNotEmpty()) {
                try {
                    val data = args[0] as? JSONObject ?: JSONObject(args[0].toString())
                    val receivedTableId = data.optString("tableId", "")

                    if (receivedTableId == tableId) {
                        // A payload without isActive counts as active.
                        val isActive = data.optBoolean("isActive", true)
                        val tableName = data.optString("tableName", "")
                        handler.post {
                            callback.onLogMessage("📡 status-changed: isActive=$isActive")
                            callback.onTableStatusChanged(receivedTableId, isActive, tableName)
                        }
                    }
                } catch (e: Exception) {
                    // ignore
                }
            }
        }

        /**
         * These three log helpers call the callback directly without posting, so the thread they
         * run on is whatever their caller uses.
         */
        @JvmStatic
        fun logEmptyUrl(manager: WebSocketManager): Unit = with(manager) { callback.onLogMessage("ERROR: Server URL is empty") }

        @JvmStatic
        fun logConnectCalled(manager: WebSocketManager): Unit = with(manager) { callback.onLogMessage("Socket.IO connect() called...") }

        @JvmStatic
        fun logEmptyTableId(manager: WebSocketManager): Unit = with(manager) { callback.onLogMessage("WARNING: Table ID is empty, cannot filter events") }
    }

    /**
     * connect() and the companion handlers call these methods through the main-looper handler. The
     * one exception is the three log helpers, which run on their caller's thread.
     */
    interface WebSocketCallback {
        fun onCountdownReceived(
            tableId: String, 
            tableName: String, 
            remainingMs: Long, 
            remainingSeconds: Int,
            status: String,
            targetTime: String,
            venueTimezone: String
        )
        fun onTableStatusChanged(tableId: String, isActive: Boolean, tableName: String)
        fun onConnectionStatusChanged(isConnected: Boolean)
        fun onLogMessage(message: String)
        fun onPreAlertReceived(tableId: String, targetTimeIso: String)
    }

    /**
     * Null before the first connect(), after disconnect(), and when connect() stops on a blank
     * URL.
     */
    private var socket: Socket? = null
    /**
     * Bound to the main looper, so posted callback work runs on the main thread whatever thread
     * the socket events arrive on.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Calling disconnect() first means a repeated connect() does not leave a second socket alive
     * with its listeners still attached.
     */
    fun connect() {
        // Disconnect if already connected
        disconnect()

        // Validate URL
        if (url.isNullOrBlank()) {
            Log.e(TAG, "Cannot connect: URL is blank")
            // Returns before any socket is created, so socket stays null.
            handler.post(WebSocketRunnable(this, 0))
            return
        }

        // A blank table ID only produces a warning, and the connection still goes ahead.
        if (tableId.isNullOrBlank()) {
            Log.w(TAG, "Table ID is blank — will receive events but cannot filter")
            handler.post(WebSocketRunnable(this, 3))
        }

        // Socket.IO uses http/https, not ws/wss
        val cleanUrl = url.trim().trimEnd('/')
        val socketUrl = when {
            cleanUrl.startsWith("ws://") -> "http://" + cleanUrl.substring(5)
            cleanUrl.startsWith("wss://") -> "https://" + cleanUrl.substring(6)
            else -> cleanUrl
        }

        Log.d(TAG, "Connecting to: $socketUrl | tableId: $tableId")
        handler.post { callback.onLogMessage("Connecting to $socketUrl ...") }

        try {
            val options = IO.Options().apply {
                path = "/socket.io/"
                // Websocket is the only transport listed, so there is no polling fallback.
                transports = arrayOf("websocket")
                reconnection = true
                reconnectionDelay = 3000
                // The first retry waits 3000 ms, and Int.MAX_VALUE attempts keeps it retrying for
                // as long as the socket lives.
                reconnectionAttempts = Int.MAX_VALUE
                timeout = 60000
            }

            // A malformed URL makes IO.socket throw URISyntaxException, which the first catch
            // below handles.
            socket = IO.socket(socketUrl, options)

            // Connection events
            socket?.on(Socket.EVENT_CONNECT, WebSocketListener(this, 1))
            socket?.on(Socket.EVENT_DISCONNECT, WebSocketListener(this, 2))
            socket?.on(Socket.EVENT_CONNECT_ERROR, WebSocketListener(this, 3))

            // tv-countdown event handler
            socket?.on(EVENT_TV_COUNTDOWN, WebSocketListener(this, 4))

            // Reminder pre-alert event handler
            socket?.on(EVENT_REMINDER_PRE_ALERT, WebSocketListener(this, 5))

            // Table status changed event
            socket?.on("table:status-changed", WebSocketListener(this, 0))

            socket?.connect()
            // connect() returns before the connection is made, so this post only marks that the
            // connect call was issued. The real result arrives later through the EVENT_CONNECT or
            // EVENT_CONNECT_ERROR listeners.
            handler.post(WebSocketRunnable(this, 1))

        } catch (e: URISyntaxException) {
            Log.e(TAG, "Malformed URI: $socketUrl", e)
            handler.post {
                callback.onConnectionStatusChanged(false)
                callback.onLogMessage("❌ INVALID URL: $socketUrl")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Unexpected error", e)
            handler.post {
                callback.onConnectionStatusChanged(false)
                callback.onLogMessage("❌ ERROR: ${e.message}")
            }
        }
    }

    fun disconnect() {
        // off() comes first, so none of the listeners registered in connect() run during or after
        // this teardown.
        socket?.off()
        socket?.disconnect()
        socket = null
    }
}
