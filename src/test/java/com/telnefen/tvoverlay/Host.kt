package com.telnefen.tvoverlay

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import java.io.Closeable
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The venue-server stand-in of stubs/server as a child process, on a copy of its sample data, at any free port. */
class VenueServer : Closeable {
    val dataFile: File = File.createTempFile("venue", ".json").also { reset(it) }
    private val process = ProcessBuilder("node", "stubs/server/server.js", "0", dataFile.path).redirectErrorStream(true).start()
    val url = "http://127.0.0.1:" + process.inputStream.bufferedReader().readLine().substringAfterLast(' ')

    /** Sends the event to every connected client; the answer names how many there were. */
    fun emit(event: String, payload: String): String {
        val conn = URL("$url/emit/$event").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use { it.write(payload.toByteArray()) }
        check(conn.responseCode == 200) { "emit $event: HTTP ${conn.responseCode}" }
        return conn.inputStream.bufferedReader().readText()
    }

    /** Puts the sample venue data back. */
    fun reset(file: File = dataFile) = File("stubs/server/venue.json").copyTo(file, true)

    override fun close() {
        process.destroy()
        dataFile.delete()
    }
}

/** One stand-in for all the tests that need it, stopped when the JVM ends. */
val sharedVenueServer by lazy { VenueServer().also { Runtime.getRuntime().addShutdownHook(Thread(it::close)) } }

/** The Android host's part: carries out the service starts the app asks for, runs the main looper, collects log lines. */
class Host(private val runServices: Boolean = true) {
    val logs = CopyOnWriteArrayList<String>()
    var service: ServiceController<OverlayService>? = null
    private var startId = 0

    init {
        OverlayService.logListener = OverlayService.LogListener { _, msg -> logs.add(msg) }
    }

    /** Starts OverlayService (once, then listed as running) and hands it each intent that was sent to it. */
    fun runStartedServices() {
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            val intent: Intent = shadowOf(app).nextStartedService ?: return
            val running = service
            service = if (running == null) {
                val info = ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, OverlayService::class.java) }
                shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(info))
                Robolectric.buildService(OverlayService::class.java, intent).create().startCommand(0, ++startId)
            } else {
                running.withIntent(intent).startCommand(0, ++startId)
            }
        }
    }

    /** Runs the main looper, and any service starts, until the condition holds; fails after the timeout. */
    fun until(seconds: Long = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            if (runServices) runStartedServices()
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out; log:\n" + logs.joinToString("\n") }
            Thread.sleep(20)
        }
    }

    fun untilLog(text: String, seconds: Long = 10) = until(seconds) { logs.any { text in it } }

    /** Runs the main looper with its clock moved on by the given seconds, one second at a time. */
    fun advance(seconds: Int) = repeat(seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }

    /** Lets every fetch that the service started end first, so that none reaches the next test; then destroys it. */
    fun stop() {
        fun count(text: String) = logs.count { text in it }
        if (service != null) until {
            count("Fetching TV settings") == count("Connecting Socket.IO to") + count("Cannot connect") &&
                count("Socket CONNECTED") == count("Table is ") + count("Table status")
        }
        service?.destroy()
        OverlayService.logListener = null
    }
}

/** The actions of the OverlayService starts that the app asked for since the last call. */
fun startedServiceActions(): List<String?> = generateSequence {
    shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
}.map { it.action }.toList()
