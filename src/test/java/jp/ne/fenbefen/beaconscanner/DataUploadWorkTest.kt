/*
 * Runs the beacon upload worker once per test under Robolectric against a local Portal. row()
 * seeds the scanner's table, and work() runs DataUploadWork and returns its Result. Each test then
 * checks that Result, the visits the portal recorded and the beacon numbers selectEnterNewData
 * still returns. JUnit builds a new instance for each test, so every test starts its own portal,
 * calls signIn on it, and has it stopped by tearDown.
 */
package jp.ne.fenbefen.beaconscanner

import android.content.ContentValues
import androidx.preference.PreferenceManager
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.UUID
import java.util.concurrent.Executors
import jp.lorberex.healthreport.signIn
import jp.lorberex.healthreport.startPortal
import jp.lorberex.healthreport.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import jp.lorberex.healthreport.DataUtils as AppData

@RunWith(RobolectricTestRunner::class)
class DataUploadWorkTest {
    private val app = RuntimeEnvironment.getApplication()
    private val portal = startPortal().also { signIn("taro@lorberex.example", "password01") }

    @After
    fun tearDown() = portal.stop()

    /** A row as the scanner stores it, seen from minutesAgo for lastedSeconds. */
    private fun row(beaconNum: Int, endedMinutesAgo: Int, lastedSeconds: Int) {
        // Times are epoch milliseconds. With endedMinutesAgo 10 and lastedSeconds 120, end_time is
        // now less 600,000 and start_time is 120,000 before that.
        val end = System.currentTimeMillis() - endedMinutesAgo * 60_000L
        val helper = BeaconResultSql.BeaconResultDbHelper(app, BeaconResultSql.BeaconResultDbHelper.dbName, null, 1)
        helper.writableDatabase.use { db ->
            db.insert(BeaconResultSql.BeaconResultDbHelper.tableName, null, ContentValues().apply {
                put("event_type", "ENTER"); put("uuid", "1d97d040-4b28-4d9e-8b88-631f888fa687")
                put("corp", 7); put("area", 101); put("beacon_num", beaconNum); put("rssi", -60); put("distance", 1.0)
                put("start_time", end - lastedSeconds * 1000L); put("end_time", end)
            })
        }
    }

    private fun work(): Result {
        val executor = Executors.newSingleThreadExecutor()
        // The parameters are built by hand with a single-thread executor and no input data. The
        // last two lambdas answer progress and foreground updates with futures that never
        // complete.
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0,
            executor, WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(),
            { _, _, _ -> SettableFuture.create() }, { _, _, _ -> SettableFuture.create() })
        // doWork is called straight on the worker inside runBlocking, so no WorkManager is
        // involved and the test waits here for the Result.
        return runBlocking { DataUploadWork(app, params).doWork() }
    }

    private fun rows() = BeaconResultSql.selectEnterNewData(app).map { it.beacon_num }

    @Test
    fun finishedVisitsAreUploadedThenDeleted() {
        // Rows 5 and 6 ended ten minutes ago and row 8 one minute ago. Only row 5, the 120-second
        // visit, is expected at the portal, as corp/area/two-digit beacon. Both older rows are
        // expected to leave the table and row 8 to stay.
        row(5, endedMinutesAgo = 10, lastedSeconds = 120)
        row(6, endedMinutesAgo = 10, lastedSeconds = 60)
        row(8, endedMinutesAgo = 1, lastedSeconds = 120)
        assertEquals(Result.success(), work())
        val sent = portal.visits.single()
        assertEquals("7/101/05", sent.beacon)
        assertEquals(120_000L, sent.outTime - sent.inTime)
        assertEquals(listOf(8), rows())
    }

    @Test
    fun nothingToSendSucceedsWithoutACall() {
        row(8, endedMinutesAgo = 1, lastedSeconds = 120)
        // With the portal stopped, success here shows the worker made no request while the only
        // row is one minute old.
        portal.stop()
        assertEquals(Result.success(), work())
        assertEquals(listOf(8), rows())
    }

    @Test
    fun refusedUploadRetriesAndKeepsTheRows() {
        row(5, endedMinutesAgo = 10, lastedSeconds = 120)
        // With no sessions the portal answers the stored token with 401, so retry is expected and
        // row 5 stays.
        portal.sessions.clear()
        assertEquals(Result.retry(), work())
        assertEquals(listOf(5), rows())
    }

    @Test
    fun expiredTokenIsRefreshedAndTheWorkRetried() {
        row(5, endedMinutesAgo = 10, lastedSeconds = 120)
        val old = AppData.getToken(app)
        // An expire time in the past is expected to give retry now and a new token later, hence
        // waitFor.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("expire", "2020-01-01 00:00:00").commit()
        assertEquals(Result.retry(), work())
        waitFor { AppData.getToken(app) != old }
        assertTrue(AppData.getExpire(app) > System.currentTimeMillis())
        assertEquals(listOf(5), rows())

        // A refresh the portal refuses logs out.
        portal.sessions.clear()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("expire", "2020-01-01 00:00:00").commit()
        assertEquals(Result.retry(), work())
        // waitFor is needed because the token may be cleared after work() has returned.
        waitFor { AppData.getToken(app) == null }
        assertEquals(0L, AppData.getExpire(app))
    }
}
