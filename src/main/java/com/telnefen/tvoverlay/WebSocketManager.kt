package com.telnefen.tvoverlay

import android.os.Handler
import android.os.Looper
import android.util.Log
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URISyntaxException
import org.json.JSONObject

/**
 * Owns at most one Socket.IO connection for a single table. Every callback method is posted
 * through the main-thread handler, so implementations run on the UI thread whichever thread the
 * socket listeners fire on.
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
    }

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

    private var socket: Socket? = null
    private val handler = Handler(Looper.getMainLooper())

    fun connect() {
        // Disconnect if already connected
        disconnect()

        // Validate URL
        if (url.isNullOrBlank()) {
            Log.e(TAG, "Cannot connect: URL is blank")
            handler.post { callback.onLogMessage("ERROR: Server URL is empty") }
            return
        }

        // A blank table ID does not abort. Events whose tableId is missing or empty still match,
        // because optString falls back to "".
        if (tableId.isNullOrBlank()) {
            Log.w(TAG, "Table ID is blank — will receive events but cannot filter")
            handler.post { callback.onLogMessage("WARNING: Table ID is empty, cannot filter events") }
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
                // WebSocket is the only transport, with no polling fallback.
                transports = arrayOf("websocket")
                reconnection = true
                reconnectionDelay = 3000
                // Retries without a practical limit, 3000 ms apart, and allows 60000 ms per
                // connection attempt.
                reconnectionAttempts = Int.MAX_VALUE
                timeout = 60000
            }

            // All listeners are registered before connect() below, so the first CONNECT event
            // cannot be missed.
            socket = IO.socket(socketUrl, options)

            // Connection events
            socket?.on(Socket.EVENT_CONNECT) {
                Log.d(TAG, "Socket.IO CONNECTED")
                handler.post {
                    callback.onConnectionStatusChanged(true)
                    callback.onLogMessage("✅ CONNECTED to server")
                }
            }

            socket?.on(Socket.EVENT_DISCONNECT) { args ->
                val reason = args.getOrNull(0)?.toString() ?: "unknown"
                Log.d(TAG, "Socket.IO DISCONNECTED: $reason")
                handler.post {
                    callback.onConnectionStatusChanged(false)
                    callback.onLogMessage("❌ DISCONNECTED: $reason")
                }
            }

            socket?.on(Socket.EVENT_CONNECT_ERROR) { args ->
                val error = args.getOrNull(0)?.toString() ?: "Unknown"
                Log.e(TAG, "Socket.IO CONNECTION ERROR: $error")
                handler.post {
                    callback.onConnectionStatusChanged(false)
                    callback.onLogMessage("⚠️ CONNECTION ERROR: $error")
                }
            }

            // tv-countdown event handler
            socket?.on(EVENT_TV_COUNTDOWN) { args ->
                Log.d(TAG, "Received event: $EVENT_TV_COUNTDOWN")
                if (args.isEmpty()) return@on
                try {
                    // Accepts either a JSONObject or any argument whose toString() is JSON text.
                    // Anything else throws and is caught below.
                    val data = args[0] as? JSONObject ?: JSONObject(args[0].toString())
                    // A missing tableId reads as "", so it only matches when the configured ID is
                    // also empty.
                    val receivedTableId = data.optString("tableId", "")
                    val receivedTableName = data.optString("tableName", "")
                    // A missing status is treated as "active", and a missing remainingSeconds as
                    // 0.
                    val receivedStatus = data.optString("status", "active")
                    val remainingSeconds = data.optInt("remainingSeconds", 0)

                    // Show every received event in the log
                    handler.post {
                        callback.onLogMessage("📡 tv-countdown: $receivedTableName | $receivedStatus | ${remainingSeconds}s | id=$receivedTableId")
                    }

                    // Filter by tableId
                    if (receivedTableId == tableId) {
                        val remainingMs = data.optLong("remainingMs", 0)
                        val targetTime = data.optString("targetTime", "")
                        // Without a venueTimezone, the overlay uses "UTC".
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
                    Log.e(TAG, "Error parsing tv-countdown payload", e)
                    handler.post {
                        callback.onLogMessage("❌ Parse error: ${e.message}")
                    }
                }
            }

            // Reminder pre-alert event handler
            socket?.on(EVENT_REMINDER_PRE_ALERT) { args ->
                Log.d(TAG, "Received event: $EVENT_REMINDER_PRE_ALERT")
                if (args.isEmpty()) return@on
                try {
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
                    // Parse failures here are only written to Logcat. The callback gets no log
                    // message.
                    Log.e(TAG, "Error parsing reminder-pre-alert", e)
                }
            }

            // Table status changed event
            socket?.on("table:status-changed") { args ->
                if (args.isNotEmpty()) {
                    try {
                        val data = args[0] as? JSONObject ?: JSONObject(args[0].toString())
                        val receivedTableId = data.optString("tableId", "")

                        // Status changes for other tables are dropped without any log line, unlike
                        // the two events above.
                        if (receivedTableId == tableId) {
                            // A missing isActive counts as active.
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

            socket?.connect()
            handler.post { callback.onLogMessage("Socket.IO connect() called...") }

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

    /**
     * off() comes before disconnect(), so the EVENT_DISCONNECT listener is already gone and a
     * manual disconnect does not report onConnectionStatusChanged(false). Calling this with no
     * socket does nothing.
     */
    fun disconnect() {
        socket?.off()
        socket?.disconnect()
        socket = null
    }
}
