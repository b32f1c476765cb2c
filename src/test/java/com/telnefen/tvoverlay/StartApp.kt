/*
 * Manual launcher, kept out of the test run: it fills MainActivity's form from system properties
 * and saves it. It then echoes each new log line to stdout while it pumps started services and the
 * main looper in real time for the given number of seconds. At the end it prints the readiness
 * summary and writes PNG screenshots of the activity and of each overlay window.
 */
package com.telnefen.tvoverlay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * Starts the app the way its host starts it, against a running venue server (see README); not part of the tests:
 *   mvn test -Dtest=StartApp -Durl=http://127.0.0.1:3000 -Dtable=T1 -Dseconds=30
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
class StartApp {

    @Test
    fun run() {
        val url = System.getProperty("url", "http://127.0.0.1:3000")
        // An empty table property leaves the form's table field as it is.
        val table = System.getProperty("table", "")
        // A value that is not a number makes `toLong` throw before anything starts.
        val seconds = System.getProperty("seconds", "30").toLong()
        ShadowSettings.setCanDrawOverlays(true) // the user's grant of the overlay permission
        val host = Host()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.etWebsocketUrl).setText(url)
        if (table.isNotEmpty()) activity.findViewById<EditText>(R.id.etTableId).setText(table)
        activity.findViewById<Button>(R.id.btnSaveConfig).performClick()

        // The screen keeps only its newest lines, but sets its log text once per line added, with that line last.
        val logs = activity.findViewById<TextView>(R.id.tvLogs)
        // Prints the log text that exists before the watcher is attached, so earlier lines are not
        // lost.
        println(logs.text)
        logs.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            // Prints only the last line, because each update adds exactly one line at the end.
            // Empty text is skipped.
            override fun afterTextChanged(s: Editable) { if (s.isNotEmpty()) println(s.lines().last()) }
        })
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            host.runStartedServices()
            // Advances the paused main looper by 100 ms on each pass while the thread sleeps 100
            // ms, which keeps the looper's clock roughly in step with wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        println("\n" + activity.findViewById<TextView>(R.id.tvReadinessSummary).text)

        val metrics = activity.resources.displayMetrics
        // Sizes come from the display metrics of the w960dp-h540dp landscape configuration.
        shoot(activity.window.decorView, "target/screen.png", metrics.widthPixels, metrics.heightPixels)
        val windowManager = activity.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Every overlay window is written to the same path, so only the last one remains.
        Shadow.extract<ShadowWindowManagerImpl>(windowManager).views
            .filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }
            .forEach { shoot(it, "target/overlay.png", metrics.widthPixels, metrics.heightPixels) }
    }

    private fun shoot(view: View, path: String, width: Int, height: Int) {
        val params = view.layoutParams
        // A dimension of WRAP_CONTENT is measured AT_MOST the screen size. Any other value, or
        // missing params, gets exactly the screen size.
        fun spec(size: Int, wanted: Int?) = MeasureSpec.makeMeasureSpec(
            size, if (wanted == ViewGroup.LayoutParams.WRAP_CONTENT) MeasureSpec.AT_MOST else MeasureSpec.EXACTLY)
        view.measure(spec(width, params?.width), spec(height, params?.height))
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        // The size is raised to at least 1×1, since a bitmap cannot have zero width or height.
        val bitmap = Bitmap.createBitmap(maxOf(1, view.measuredWidth), maxOf(1, view.measuredHeight), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Fails if the target directory does not exist.
        File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $path")
    }
}
