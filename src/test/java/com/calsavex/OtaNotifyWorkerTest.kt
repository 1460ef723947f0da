/*
 * Runs OtaNotifyWorker once against a local HTTP server that serves pulse.json and version.json
 * under the configured OTA base url, then once more after the server stops. runWorker builds
 * WorkerParameters by hand and calls doWork inside runBlocking. After the first run the test
 * expects a notification with id 9002 for the pulsed version and one with id 9001 for
 * version.json. Tapping the 9001 notification must carry an update-check flag, and an in-app
 * pending mark must be set. The second run must ask for a retry.
 */
package com.calsavex

import android.app.Notification
import android.app.NotificationManager
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.common.util.concurrent.Futures
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OtaNotifyWorkerTest {

    private val ctx = RuntimeEnvironment.getApplication()

    /** One run of the worker, with the parameters WorkManager would hand it. */
    private fun runWorker(): ListenableWorker.Result {
        // The executor runs each task on the calling thread, so any work handed to it finishes
        // inside doWork's call.
        val direct = Executor { it.run() }
        // Arguments in order: random id, empty input, no tags, default extras, run attempt 0,
        // generation 0, then the executors and the default factory. The two trailing lambdas are
        // the progress and foreground updaters, and both return completed futures.
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            direct, WorkManagerTaskExecutor(direct), WorkerFactory.getDefaultWorkerFactory(),
            { _, _, _ -> Futures.immediateFuture(null) }, { _, _, _ -> Futures.immediateFuture(null) },
        )
        return runBlocking { OtaNotifyWorker(ctx, params).doWork() }
    }

    /**
     * Returns the title of the posted notification with that id, or null when none is posted.
     */
    private fun title(id: Int): String? = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        .getNotification(id)?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    @Test
    fun workerNotifiesAPushedAndANewVersionOnceAndRetriesWhenTheServerIsDown() {
        val server = otaServer(ctx, mapOf(
            "pulse.json" to """{"version":"1.0.136","version_code":136,"pulse_at":1000}""".toByteArray(),
            "version.json" to """{"version":"1.0.135","version_code":135}""".toByteArray(),
        ))
        try {
            assertEquals(ListenableWorker.Result.success(), runWorker())
            assertEquals("脑口袋有新版本 1.0.136", title(9002))
            assertEquals("脑口袋有新版本 1.0.135", title(9001))
            val tap = shadowOf(shadowOf(ctx.getSystemService(NotificationManager::class.java)).getNotification(9001).contentIntent).savedIntent
            assertTrue(tap.getBooleanExtra("auto_check_update", false))
            assertTrue(PushPulse.hasInAppPending(ctx))
            // After the run, shouldPush for the same base url and version code 134 gives null, so
            // the pulsed version is not offered a second time.
            assertEquals(null, PushPulse.shouldPush(ctx, OtaConfig.load(ctx).otaBaseUrl, 134))
        } finally {
            // The server is stopped in finally, so the retry run below finds nothing listening
            // even if an assertion fails.
            server.stop(0)
        }
        assertEquals(ListenableWorker.Result.retry(), runWorker())
    }
}
