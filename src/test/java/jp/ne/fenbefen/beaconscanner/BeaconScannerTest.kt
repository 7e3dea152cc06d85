/*
 * Tests the beacon scanner service as the input screen starts it for office attendance: its
 * foreground notification, the 23:00 stop alarm, the upload work, and how ranged beacons become
 * BeaconResultSql rows. setUp declares BLE support and binds a created AltBeacon BeaconService. It
 * then starts the service from the intent the fragment sent and idles the main looper. range feeds
 * beacons straight to the registered ranging notifiers, so no radio scanning is involved. tearDown
 * clears the BeaconManager singleton so each test builds a fresh one.
 */
package jp.ne.fenbefen.beaconscanner

import android.app.AlarmManager
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.work.WorkManager
import java.time.Duration
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone
import jp.lorberex.healthreport.BootCompleteReceiver
import jp.lorberex.healthreport.InputFragment
import jp.lorberex.healthreport.UpdateReceiver
import jp.lorberex.healthreport.installProviders
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.Region
import org.altbeacon.beacon.service.BeaconService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class BeaconScannerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private lateinit var controller: ServiceController<BeaconScannerService>

    @Before
    fun setUp() {
        installProviders()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        // bindService calls for BeaconService are answered with the binder of a created
        // BeaconService, so the manager can bind under Robolectric.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, BeaconService::class.java),
            Robolectric.buildService(BeaconService::class.java).create().get().onBind(Intent()))
        // Started as the input screen starts it at the office.
        InputFragment().startBeaconScannerService(app)
        // Builds the service from the exact intent the fragment started, so it gets the same
        // extras as in the app.
        controller = Robolectric.buildService(BeaconScannerService::class.java, shadowOf(app).nextStartedService).create()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun tearDown() {
        BeaconManager::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Picks the alarm whose PendingIntent carries ACTION_SCANNER_FIRED; null when none is
     * scheduled.
     */
    private fun scannerAlarm() =
        alarms.scheduledAlarms.find { shadowOf(it.operation).savedIntent.action == "ACTION_SCANNER_FIRED" }

    /**
     * id2 becomes the row's corp (7 below) and the minor string carries the area, so 10105 is
     * recorded as 101 and 5; an rssi equal to the tx power of -59 counts as near.
     */
    private fun beacon(minor: String, rssi: Int) = Beacon.Builder()
        .setId1("1d97d040-4b28-4d9e-8b88-631f888fa687").setId2("7").setId3(minor)
        .setRssi(rssi).setTxPower(-59).build()

    private fun range(vararg beacons: Beacon) {
        val manager = BeaconManager.getInstanceForApplication(app)
        // Every registered notifier gets the same list, so a second notifier would record twice;
        // the tests assert there is exactly one.
        manager.rangingNotifiers.forEach { it.didRangeBeaconsInRegion(beacons.toList(), Region("r", null, null, null)) }
    }

    /**
     * Reads the notification with id 1, whose text the service updates with the beacon count.
     */
    private fun notificationText() =
        shadowOf(shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager)
            .getNotification(1)).contentText.toString()

    @Test
    fun serviceStartsScanningAndRecordsNearBeacons() {
        val service = controller.get()
        assertEquals("SaveYouの接触検出サービスです。", shadowOf(shadowOf(service).lastForegroundNotification).contentText.toString())
        // DataUtils here, with no import, is this package's own class, not the app's.
        assertTrue(DataUtils.getScanningState(app))
        val at = Calendar.getInstance().apply { timeInMillis = scannerAlarm()!!.triggerAtTime }
        assertEquals(23, at.get(Calendar.HOUR_OF_DAY))
        // One unique upload work is queued and one ranging notifier is registered.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("BeaconDataUploadWork").get().size)
        assertEquals(1, BeaconManager.getInstanceForApplication(app).rangingNotifiers.size)

        range(beacon("10105", -59))
        val row = BeaconResultSql.selectBefore3MinArea(app, 101, 5).single()
        assertEquals(7, row.corp)
        assertEquals("ビーコン 1 台捕捉中..", notificationText())

        // Seen again within three minutes: the same row is carried on.
        Thread.sleep(5)
        // The short sleep above makes this sighting's time strictly later, so end_time can be seen
        // to grow on the same row.
        range(beacon("10105", -59))
        val again = BeaconResultSql.selectBefore3MinArea(app, 101, 5).single()
        assertEquals(row.id, again.id)
        assertTrue(again.end_time > row.end_time)
    }

    @Test
    fun farBeaconsAndShortMinorsAreNotRecorded() {
        // The -95 beacon is too weak to record, and the three-digit minor 105 yields no area,
        // checked as 105 and 0.
        range(beacon("10106", -95), beacon("105", -59))
        assertTrue(BeaconResultSql.selectBefore3MinArea(app, 101, 6).isEmpty())
        assertTrue(BeaconResultSql.selectBefore3MinArea(app, 105, 0).isEmpty())
        // The notification counts every near beacon, the short minor too.
        assertEquals("ビーコン 1 台捕捉中..", notificationText())
        range(beacon("10106", -95))
        // With only the far beacon in range, the notification switches to the out-of-range text.
        assertEquals("ビーコンの範囲外です。検出までお待ちください。", notificationText())
    }

    @Test
    fun bluetoothOffStopsAndOnRestartsScanning() {
        // On while still scanning (no off before it): scanning is started again.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        // Ten seconds of looper time let any delayed restart run; afterwards there is still
        // exactly one notifier, not a second one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, BeaconManager.getInstanceForApplication(app).rangingNotifiers.size)

        // Turning off stops scanning at once: the state is false and no notifiers remain.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(DataUtils.getScanningState(app))
        assertTrue(BeaconManager.getInstanceForApplication(app).rangingNotifiers.isEmpty())
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(DataUtils.getScanningState(app))
        assertEquals(1, BeaconManager.getInstanceForApplication(app).rangingNotifiers.size)
    }

    @Test
    fun elevenPmAlarmStopsTheServiceAndDestroyClearsTheState() {
        // The alarm receiver only asks for the service to stop; destroy then clears the scanning
        // state and cancels the stop alarm.
        BeaconScannerService.AlarmReceiver().onReceive(app, Intent("ACTION_SCANNER_FIRED"))
        assertEquals(BeaconScannerService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        controller.destroy()
        assertFalse(DataUtils.getScanningState(app))
        assertNull(scannerAlarm())

        // Started again at 23:30 local time: stopped at 23:00 the next day, not at once.
        val zone = TimeZone.getDefault()
        // The offset puts local time at 23:30 and stays within ±12 hours. For example, at 10:00
        // UTC, utcMinutes is 600; (1410 - 600 + 720) mod 1440 is 90, and 90 - 720 gives -630. Then
        // 600 - 630 is 23:30 the day before.
        val utcMinutes = System.currentTimeMillis() / 60_000 % (24 * 60)
        val offsetMinutes = Math.floorMod(23 * 60 + 30 - utcMinutes + 12 * 60, 24 * 60L) - 12 * 60
        try {
            // The default zone is swapped only around the service's creation and restored in
            // finally, so later tests keep the real zone.
            TimeZone.setDefault(SimpleTimeZone((offsetMinutes * 60_000).toInt(), "late"))
            Robolectric.buildService(BeaconScannerService::class.java).create()
            val at = scannerAlarm()!!.triggerAtTime
            // More than 20 hours ahead and at hour 23 means tomorrow's 23:00, since today's has
            // just passed.
            assertTrue(at > System.currentTimeMillis() + 20 * 60 * 60_000L)
            assertEquals(23, Calendar.getInstance().apply { timeInMillis = at }.get(Calendar.HOUR_OF_DAY))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun receiversRestartScanningOnlyAtTheOffice() {
        // Cleared so the checks below see only services started by the receivers.
        shadowOf(app).clearStartedServices()
        // Written in full because the app's attendance state decides whether the receivers start
        // the scanner.
        jp.lorberex.healthreport.DataUtils.setAttendanceState(app, "remote")
        BootCompleteReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        UpdateReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertNull(shadowOf(app).nextStartedService)
        // Bluetooth is still enabled after the remote case.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled)

        jp.lorberex.healthreport.DataUtils.setAttendanceState(app, "office")
        // At the office, both boot and package replacement start the scanner.
        BootCompleteReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(BeaconScannerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        UpdateReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertEquals(BeaconScannerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
