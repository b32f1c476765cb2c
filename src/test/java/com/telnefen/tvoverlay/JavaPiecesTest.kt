/*
 * Robolectric tests drive the Java helper classes directly: lazy values, pairs, lists and
 * iterators, OverlayTask by kind number, the font metadata callback, the countdown task and the
 * socket dispatchers. Several helpers choose their behaviour by an integer kind, so each test
 * walks the kinds it covers and checks the side effect each one leaves. Log output is read through
 * OverlayService.logListener.
 */
package com.telnefen.tvoverlay

import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.activity.ReportFullyDrawnExecutorImpl
import androidx.core.provider.FontsContractCompat.FontInfo
import androidx.emoji2.text.FontRequestMetadataLoader
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import app.collections.ArrayIterator
import app.collections.BaseList
import app.collections.Collections
import app.collections.EmptyList
import app.collections.MappedFunction
import app.collections.SubList
import app.overlay.CountdownTask
import app.overlay.OverlayTask
import app.overlay.ServiceSupplier
import app.overlay.WebSocketListener
import app.overlay.WebSocketRunnable
import app.util.Lazy
import app.util.Pair
import app.util.Unit as UnitValue
import common.CommonUtils
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.jvm.internal.Lambda
import sequences.DropSequence

@RunWith(RobolectricTestRunner::class)
class JavaPiecesTest {

    /**
     * Minimal BaseList whose element at index i is "e" followed by i, so contents are predictable
     * from the index.
     */
    private class Letters(private val count: Int) : BaseList() {
        override fun getSize() = count
        override fun get(index: Int): Any = "e$index"
    }

    @Test
    fun lazyComputesOnceRetriesAfterAThrowAndPrintsWithoutForcing() {
        val calls = AtomicInteger()
        val gate = CountDownLatch(1)
        // The first call throws and the second blocks on the gate, so concurrent readers must wait
        // for one computation instead of each running the lambda.
        val lazy = Lazy(object : Lambda<Any>(0), () -> Any {
            override fun invoke(): Any {
                if (calls.incrementAndGet() == 1) throw IllegalStateException("first")
                gate.await()
                return "value"
            }
        })
        // toString must not force the value. It reports "not initialized" both before and after a
        // failed attempt.
        assertEquals("Lazy value not initialized yet.", lazy.toString())
        assertThrows(IllegalStateException::class.java) { lazy.getValue() }
        assertEquals("Lazy value not initialized yet.", lazy.toString())
        // Four threads read while the second call is held at the gate, and every one must get the
        // same value.
        val readers = (1..4).map { Thread { assertEquals("value", lazy.getValue()) }.apply { start() } }
        gate.countDown()
        readers.forEach { it.join() }
        // Two calls: the failed first one and one successful second, none from the waiting
        // readers.
        assertEquals(2, calls.get())
        assertEquals("value", lazy.toString())
    }

    @Test
    fun pairAndUnit() {
        assertEquals(Pair(null, null), Pair(null, null))
        assertFalse(Pair(1, null) == Pair(null, 1))
        // The hash is 31 times the first hash plus the second, with null as 0: Pair(null, 7) gives
        // 0 * 31 + 7 = 7.
        assertEquals(7, Pair(null, 7).hashCode())
        assertEquals(31 * 1 + "b".hashCode(), Pair(1, "b").hashCode())
        assertEquals("(1, b)", Pair(1, "b").toString())
        // UnitValue prints the same text as Kotlin's own Unit.
        assertEquals("kotlin.Unit", UnitValue.INSTANCE.toString())
    }

    @Test
    fun subListIteratorsAndListOf() {
        // SubList(Letters(5), 1, 4) covers parent indices 1 to 3, three elements.
        val sub = SubList(Letters(5), 1, 4)
        assertEquals(listOf("e1", "e2", "e3"), sub.toList())
        assertEquals("[e1, e2, e3]", sub.toString())
        // Index 3 is past the sublist's own size of 3, even though the parent has an element
        // there.
        assertThrows(IndexOutOfBoundsException::class.java) { sub[3] }
        // toIndex 6 exceeds the parent size of 5, while fromIndex 3 above toIndex 2 is an argument
        // error.
        assertThrows(IndexOutOfBoundsException::class.java) { SubList(Letters(5), 0, 6) }
        assertThrows(IllegalArgumentException::class.java) { SubList(Letters(5), 3, 2) }
        val listIterator = sub.iterator()
        repeat(3) { listIterator.next() }
        assertThrows(NoSuchElementException::class.java) { listIterator.next() }
        // The iterator is read-only, so remove is unsupported.
        assertThrows(UnsupportedOperationException::class.java) { listIterator.remove() }

        val selfList = object : BaseList() {
            override fun getSize() = 2
            override fun get(index: Int): Any = if (index == 0) this else "x"
        }
        // A list that contains itself prints a marker for that element instead of recursing.
        assertEquals("[(this Collection), x]", selfList.toString())

        val arrayIterator = ArrayIterator(arrayOf<Any>("a", "b"))
        assertEquals(listOf<Any>("a", "b"), arrayIterator.asSequence().toList())
        assertThrows(NoSuchElementException::class.java) { arrayIterator.next() }
        // After exhaustion the index stays at the array length, 2, even after a failed next.
        assertEquals(2, arrayIterator.index)

        // ArrayIterator also wraps a DropSequence. Dropping 2 from [1, 2, 3, 4] yields 3 and 4,
        // and dropping 3 from a one-element list yields nothing.
        assertEquals(listOf<Any>(3, 4), ArrayIterator(DropSequence(listOf(1, 2, 3, 4), 2)).asSequence().toList())
        assertFalse(ArrayIterator(DropSequence(listOf(1), 3)).hasNext())

        assertEquals(listOf("a", "b"), Collections.listOf("a", "b"))
        // With no arguments, listOf returns the shared EmptyList, checked by identity.
        assertTrue(Collections.listOf() === EmptyList.INSTANCE)
        // Kind 1 slices the string by an inclusive range: 2..4 of abcdef is cde.
        assertEquals("cde", MappedFunction(1, "abcdef").invoke(IntRange(2, 4)))
    }

    @Test
    fun overlayTaskKinds() {
        val service = Robolectric.buildService(OverlayService::class.java).create().get()
        val logs = mutableListOf<String>()
        OverlayService.logListener = OverlayService.LogListener { _, msg -> logs.add(msg) }
        // Kind 0 on a freshly created service with no server URL only logs the empty-URL failure.
        OverlayTask(0, service).run()
        assertEquals("❌ Cannot connect: URL is empty", logs.last())

        val runs = AtomicInteger()
        val executor = ReportFullyDrawnExecutorImpl { runs.incrementAndGet() }
        // Kind 1 runs the executor's stored runnable once. The second run finds it cleared, so the
        // count stays at 1.
        OverlayTask(1, executor).run()
        OverlayTask(1, executor).run()
        assertEquals(1, runs.get())
        assertNull(executor.runnable)

        val owner = ProcessLifecycleOwner()
        owner.registry.currentState = Lifecycle.State.RESUMED
        // Counters at 1 mean the process is still started and resumed, so kind 3 must leave the
        // state at RESUMED.
        owner.startedCounter = 1
        owner.resumedCounter = 1
        OverlayTask(3, owner).run()
        assertEquals(Lifecycle.State.RESUMED, owner.registry.currentState)
        owner.resumedCounter = 0
        owner.startedCounter = 0
        // With both counters at zero, kind 3 moves the registry down to CREATED and records that
        // the stop was sent.
        OverlayTask(3, owner).run()
        assertEquals(Lifecycle.State.CREATED, owner.registry.currentState)
        assertTrue(owner.stopSent)
    }

    @Test
    fun fontLoadReportsTheMetadataOrTheFailure() {
        val context = RuntimeEnvironment.getApplication()
        val font = File.createTempFile("emoji", ".ttf")
        // Layout: a 12-byte header plus one 16-byte record is 28 bytes, so meta starts at 28. Its
        // 16-byte header and one 12-byte map take 28 more, so the data sits at meta + 28.
        val data = "emoji metadata".toByteArray()
        // An OpenType file with one table, "meta", whose one data map "Emji" holds the data.
        font.writeBytes(ByteBuffer.allocate(28 + 28 + data.size)
            .putInt(0x00010000).putShort(1).putShort(16).putShort(0).putShort(0)
            .putInt(0x6D657461).putInt(0).putInt(28).putInt(28 + data.size)
            .putInt(1).putInt(0).putInt(28).putInt(1)
            .putInt(0x456D6A69).putInt(28).putInt(data.size)
            .put(data).array())

        // Each load gets a fresh CommonUtils as its callback and runs kind 2 synchronously. The
        // loader must have dropped its callback afterwards.
        fun load(answer: FontInfo) = CommonUtils().also { callback ->
            val loader = FontRequestMetadataLoader(context, answer, callback)
            OverlayTask(2, loader).run()
            assertNull(loader.callback)
        }

        // The last FontInfo argument is the result code: 0 loads, and 1 fails with the code in the
        // message.
        val loaded = load(FontInfo(Uri.fromFile(font), 0, 400, false, 0)).loaded
        assertEquals("emoji metadata", Charsets.UTF_8.decode(loaded.metadata).toString())
        assertEquals("fetchFonts result is not OK. (1)", load(FontInfo(Uri.fromFile(font), 0, 400, false, 1)).failure.message)
        // A missing file fails before any parsing.
        assertEquals("Unable to open file.", load(FontInfo(Uri.fromFile(File(font.path + ".gone")), 0, 400, false, 0)).failure.message)
        // Twelve zero bytes give a table count of zero, so readMetadata finds no meta table and
        // throws.
        font.writeBytes(ByteArray(12))
        assertEquals("Cannot read metadata.", load(FontInfo(Uri.fromFile(font), 0, 400, false, 0)).failure.message)
        font.delete()
    }

    @Test
    fun countdownTaskTicksTheServiceDownAndLogsAtZero() {
        val host = Host()
        val service = Robolectric.buildService(OverlayService::class.java).create().get()
        // Starting at 2, the first run ticks to 1 at once and each advanced second ticks one more.
        // The tick after reaching 0 logs the waiting message.
        service.secondsRemaining = 2
        val task = CountdownTask(service)
        task.run()
        assertEquals(1, service.secondsRemaining)
        host.advance(1)
        assertEquals(0, service.secondsRemaining)
        host.advance(1)
        assertEquals("⏱️ Local countdown reached 0 — waiting for server status", host.logs.last())
        // No service start ran through this Host, so stop only clears the log listener.
        host.stop()
    }

    @Test
    fun socketDispatchersReachTheManagersHandlers() {
        val seen = mutableListOf<String>()
        val logs = mutableListOf<String>()
        val manager = WebSocketManager("http://127.0.0.1:1", "T1", object : WebSocketManager.WebSocketCallback {
            override fun onCountdownReceived(tableId: String, tableName: String, remainingMs: Long, remainingSeconds: Int,
                                             status: String, targetTime: String, venueTimezone: String) {
                seen.add("countdown $tableName $status $remainingSeconds $venueTimezone")
            }
            override fun onTableStatusChanged(tableId: String, isActive: Boolean, tableName: String) { seen.add("status $isActive") }
            override fun onConnectionStatusChanged(isConnected: Boolean) { seen.add("connected $isConnected") }
            override fun onLogMessage(message: String) { logs.add(message) }
            override fun onPreAlertReceived(tableId: String, targetTimeIso: String) { seen.add("pre-alert $targetTimeIso") }
        })
        val event = """{"tableId":"T1","tableName":"Pool","status":"critical","remainingSeconds":42,"isActive":false,"targetTimeIso":"t"}"""
        // Listener ids 0 to 5 each dispatch one event kind. Ids 2 and 3 receive a plain reason
        // string instead of JSON.
        for (id in 0..5) WebSocketListener(manager, id).call(arrayOf(if (id == 2 || id == 3) "reason" else event))
        // Idling the main looper lets any callbacks posted there run before the list is checked.
        shadowOf(Looper.getMainLooper()).idle()
        // Results follow id order. The countdown reports UTC because the event carries no
        // timezone.
        assertEquals(listOf("status false", "connected true", "connected false", "connected false",
            "countdown Pool critical 42 UTC", "pre-alert t"), seen)
        logs.clear()
        // Runnable ids 0 to 3 produce one log line each, in id order.
        for (id in 0..3) WebSocketRunnable(manager, id).run()
        assertEquals(listOf("ERROR: Server URL is empty", "Socket.IO connect() called...", "✅ CONNECTED to server",
            "WARNING: Table ID is empty, cannot filter events"), logs)
        // The supplied value's text must have the two-digit hours, minutes and seconds form.
        assertTrue(ServiceSupplier().invoke().toString().matches(Regex("\\d\\d:\\d\\d:\\d\\d")))
    }
}
