/*
 * Runs sdk.appUsage under Robolectric against the real process lifecycle. Before each test,
 * attachProcessLifecycle wires ProcessLifecycleOwner to the test Application. foreground() creates
 * and resumes an activity, and background() stops it and runs the main looper's clock past the
 * process-stop delay. The tests then check snapshots, drained sessions and their end reasons, the
 * session cap, the clock-jump flag and the main-thread rule.
 */
package com.velmeto.dtrac.sdk.usage

import android.app.Application
import android.content.pm.ProviderInfo
import android.os.Bundle
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import com.velmeto.dtrac.sdk.DtracSdk
import com.velmeto.dtrac.sdk.usage.UsageEndReason.BACKGROUND
import com.velmeto.dtrac.sdk.usage.UsageEndReason.SDK_CLOSED
import com.velmeto.dtrac.sdk.usage.UsageEndReason.TRACKING_STOPPED
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSystemClock

/**
 * The host's part of an app's merged manifest: androidx.startup's InitializationProvider attaches
 * ProcessLifecycleOwner to this Application. AppInitializer is a process singleton that outlives
 * Robolectric's per-test Application, so it is cleared first.
 */
fun attachProcessLifecycle(app: Application) {
    val info = ProviderInfo().apply {
        name = InitializationProvider::class.java.name
        packageName = app.packageName
        authority = "${app.packageName}.androidx-startup"
        // InitializationProvider runs each initializer listed in its metadata whose value is
        // "androidx.startup", so this entry makes it start ProcessLifecycleInitializer.
        metaData = Bundle().apply { putString("androidx.lifecycle.ProcessLifecycleInitializer", "androidx.startup") }
    }
    shadowOf(app.packageManager).addOrUpdateProvider(info)
    AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    // Creating the provider runs its onCreate, which reads the ProviderInfo registered above, so
    // that registration and the singleton reset must come first.
    Robolectric.setupContentProvider(InitializationProvider::class.java, info.authority)
}

fun foreground(): ActivityController<ComponentActivity> = Robolectric.buildActivity(ComponentActivity::class.java).setup()

/** The process stops about 700 ms after its last activity. */
fun ActivityController<*>.background() {
    pause().stop()
    // Idling one second moves the looper past the roughly 700 ms delay, so the process stop event
    // is delivered before this returns.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
}

@RunWith(RobolectricTestRunner::class)
class AppUsageTrackerTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun host() = attachProcessLifecycle(app)

    @Test
    fun recordsForegroundSessionsFromTheProcessLifecycle() {
        val sdk = DtracSdk.create(app)
        val usage = sdk.appUsage
        val first = foreground()
        // Tracking starts while an activity is already resumed, so the first session is marked
        // startedMidSession.
        usage.start()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val active = usage.snapshot()
        assertTrue(active.tracking && active.activeStartedAt != null)
        assertEquals(Duration.ofMillis(200), active.activeElapsed)
        first.background()
        assertEquals(null, usage.snapshot().activeStartedAt)
        foreground().background()
        val sessions = usage.drainCompleted()
        assertEquals(listOf(true to BACKGROUND, false to BACKGROUND), sessions.map { it.startedMidSession to it.endReason })
        // 200 ms idle while in the foreground, plus about 700 ms until the delayed process stop,
        // gives 900 ms: the session ends at the process stop, not at the activity stop.
        assertEquals(Duration.ofMillis(900), sessions[0].duration)
        // drainCompleted removed the sessions, so later snapshots no longer list them.
        assertEquals(emptyList<UsageSession>(), usage.snapshot().completedSessions)
        sdk.close()
    }

    @Test
    fun dropsTheOldestSessionAtTheCapAndMarksClockJumps() {
        val sdk = DtracSdk.create(app, maxUsageSessions = 1)
        sdk.appUsage.start()
        foreground().background()
        val activity = foreground()
        // The elapsed clock runs ten minutes on while the wall clock does not.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10))
        activity.background()
        val snapshot = sdk.appUsage.snapshot()
        // With maxUsageSessions = 1, the second completed session pushes out the first and the
        // discard counter rises to 1. The kept session is the one that spans the clock jump.
        assertEquals(1L, snapshot.discardedSessions)
        assertTrue(snapshot.completedSessions.single().clockChanged)
        sdk.close()
    }

    @Test
    fun stopAndCloseEndTheOpenSessionOnceAndEveryCallNeedsTheMainThread() {
        val sdk = DtracSdk.create(app)
        val usage = sdk.appUsage
        val activity = foreground()
        usage.start()
        usage.stop()
        assertTrue(!usage.snapshot().tracking)
        usage.start()
        usage.close()
        usage.close()
        activity.background()
        // stop ends the first session with TRACKING_STOPPED and close ends the second with
        // SDK_CLOSED. The repeated close and the later backgrounding add no further sessions.
        assertEquals(listOf(TRACKING_STOPPED, SDK_CLOSED), usage.drainCompleted().map { it.endReason })
        assertThrows(IllegalStateException::class.java) { usage.start() }
        val failures = mutableListOf<String?>()
        // Each of the five calls is made off the main thread. A call that threw leaves its message
        // in the list, and a call that didn't leaves null.
        thread {
            listOf(usage::start, usage::stop, usage::snapshot, usage::drainCompleted, usage::close)
                .forEach { failures += runCatching { it() }.exceptionOrNull()?.message }
        }.join()
        assertEquals(List(5) { "Use appUsage on the main thread" }, failures)
        sdk.close()
    }
}
