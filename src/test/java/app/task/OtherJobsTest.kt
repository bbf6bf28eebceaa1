package app.task

import android.graphics.Typeface
import android.os.Looper
import android.os.Process
import android.os.StrictMode
import android.print.IPrintManager
import android.print.PrintJob
import android.print.PrintJobInfo
import android.print.PrintManager
import android.widget.FrameLayout
import data.Controller
import data.Presenter
import data.Store
import dispatch.Dispatcher
import events.Listener
import futures.FutureUtils
import inject.DeferredValue
import java.io.IOException
import java.lang.reflect.Proxy
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import printing.PrintTask
import priority.ThreadPriority
import registry.Registry
import session.DbSession
import session.Handle
import storage.Cache
import threading.ThreadConfig
import transport.ClientProvider
import transport.Scheduler
import util.Executor
import util.FontCallback

@RunWith(RobolectricTestRunner::class)
class OtherJobsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun registersListenerAndUploads() {
        val registry = Registry()
        val listener = object : Listener {}
        TaskRunnable(9, registry, listener).run()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(listener), registry.listeners)

        val latch = CountDownLatch(2)
        TaskRunnable(8, DbSession(Handle(ClientProvider("cct"))), latch).run()
        assertEquals(ClientProvider("cct", ThreadPriority.HIGHEST) to 1, Scheduler.getInstance().uploader.uploads.last())
        TaskRunnable(8, DbSession(Handle("no context")), latch).run()
        assertEquals(0L, latch.count)
    }

    @Test
    fun savesSanitisedKeyOnce() {
        val cache = Cache(Dispatcher())
        TaskRunnable(7, Store(Controller(cache)), "  id ").run()
        TaskRunnable(7, Store(Controller(cache)), "id").run()
        cache.dispatcher.queue.apply { shutdown(); awaitTermination(5, TimeUnit.SECONDS) }
        assertEquals("id", cache.savedKey)
        assertEquals(1L, cache.dispatcher.queue.completedTaskCount)
    }

    @Test
    fun presenterViewGroupAndFont() {
        val presenter = Presenter()
        TaskRunnable(6, presenter, "v").run()
        assertEquals("v", presenter.value)
        assertThrows(NullPointerException::class.java) { TaskRunnable(5, FrameLayout(context), null).run() }
        var font: Typeface? = null
        TaskRunnable(99, FontCallback { font = it }, Typeface.DEFAULT).run()
        assertSame(Typeface.DEFAULT, font)
    }

    @Test
    fun printReports() {
        val reports = ArrayList<Pair<Boolean, String?>>()
        val task = PrintTask { _, done, message -> reports.add(done to message) }
        TaskRunnable(4, task, Exception("e")).run()
        task.printJob = job(5)
        TaskRunnable(4, task, Exception("e")).run()
        val cleared = listOf(5, 7, 6, 2, null).map { state ->
            task.printJob = state?.let { job(it) }
            !booleanArrayOf(true).also { TaskRunnable(3, task, it).run() }[0]
        }
        assertEquals(listOf(true, true, true, false, true), cleared)
        val unable = false to "Unable to print"
        assertEquals(listOf(false to "e", true to "e", true to null, false to null, unable, unable), reports)
    }

    private fun job(state: Int): PrintJob {
        val service = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IPrintManager::class.java)) { _, _, _ -> null }
        return ReflectionHelpers.callConstructor(
            PrintJob::class.java,
            from(PrintJobInfo::class.java, PrintJobInfo().apply { setState(state) }),
            from(PrintManager::class.java, PrintManager(context, service as IPrintManager, 0, 0)),
        )
    }

    @Test
    fun completesFuture() {
        val executor = Executor()
        TaskRunnable(2, Callable { null }, executor).run()
        TaskRunnable(2, Callable { "late" }, executor).run()
        assertSame(FutureUtils.nullValue, executor.future.value.get())
        assertTrue(executor.future.done)
        val error = IOException()
        val failing = Executor()
        TaskRunnable(2, Callable { throw error }, failing).run()
        assertSame(error, failing.future.value.get())
    }

    @Test
    fun threadConfigAndPending() {
        val policy = StrictMode.ThreadPolicy.Builder().detectAll().build()
        var priority = 0
        TaskRunnable(1, ThreadConfig(10, policy), Runnable { priority = Process.getThreadPriority(Process.myTid()) }).run()
        assertEquals(10, priority)
        assertEquals(policy.toString(), StrictMode.getThreadPolicy().toString())

        val pending = Pending()
        val value = DeferredValue { "v" }
        TaskRunnable(0, pending, value).run()
        assertEquals(setOf(value), pending.queued)
        pending.values = HashSet()
        TaskRunnable(0, pending, value).run()
        assertEquals(setOf("v"), pending.values)
    }
}
