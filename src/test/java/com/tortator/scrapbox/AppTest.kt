/*
 * Base class for Robolectric tests that run the real application. Before each test it waits until
 * the application scope has no running child jobs. After each test it cancels that scope and
 * clears two process-wide caches by reflection: the ScrapDatabase singleton and FileProvider's
 * root cache. The next test then starts from its own database and cache folder. Subclasses use
 * waitUntil to poll while the main looper runs, and db to call suspending repository methods from
 * test code.
 */
package com.tortator.scrapbox

import android.os.Looper
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.tortator.scrapbox.data.ScrapDatabase
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf

/** Base of the tests that run the app under Robolectric: each test gets its own database. */
abstract class AppTest {
    /**
     * A getter rather than a stored value, so every access returns the application of the test
     * currently running.
     */
    val app: ScrapBoxApp get() = ApplicationProvider.getApplicationContext()

    /** Waits for the app's background work (the startup sweep, routing) to finish. */
    @Before
    fun idleApp() = runBlocking {
        // The loop joins the first child job until none remain, and it re-checks after each join,
        // so jobs started by earlier jobs are also waited for.
        while (true) app.appScope.coroutineContext.job.children.firstOrNull()?.join() ?: break
    }

    /**
     * Reflective access to ScrapDatabase's private static field named instance, which is used both
     * to read and to clear the singleton.
     */
    private val instance = ScrapDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }

    @After
    fun forgetDatabase() {
        // Cancelling the scope stops background work before the database field is cleared.
        app.appScope.cancel()
        // ScrapDatabase keeps one instance per process: the next test's app must open its own file. This one
        // stays open for what a closing screen may still read.
        instance.set(null, null)
        // FileProvider keeps its roots per process, and each test has its own cache folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * For tests that need the database file closed: it closes any open instance and then empties
     * the field.
     */
    fun closeDatabase() {
        (instance.get(null) as ScrapDatabase?)?.close()
        instance.set(null, null)
    }

    /** Runs the main looper until [done] holds: the app works on background threads. */
    fun waitUntil(timeoutMillis: Long = 10_000, done: () -> Boolean) {
        // The loop polls every 10 ms and idles the main looper each time, so work posted there can
        // run. After timeoutMillis, check throws IllegalStateException with the message "timed
        // out".
        val end = System.currentTimeMillis() + timeoutMillis
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Blocks the test thread until the suspending block returns its value.
     */
    fun <T> db(block: suspend () -> T): T = runBlocking { block() }
}
