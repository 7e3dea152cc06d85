/*
 * Runs a foreground service that scans for beacons carrying one fixed proximity UUID, records
 * nearby ones in a local database and keeps its notification showing how many are in range.
 * onCreate starts the foreground notification, configures and binds the AltBeacon manager,
 * enqueues periodic upload work, registers a Bluetooth state receiver and sets a 23:00 alarm.
 * Binding later triggers onBeaconServiceConnect, which registers the monitor and range notifiers
 * and starts both for the region. The Bluetooth receiver tears scanning down and rebuilds it as
 * the adapter goes off and on again. The alarm receiver stops the service, and onDestroy undoes
 * each setup step, including the alarm itself.
 */
package jp.ne.fenbefen.beaconscanner

import android.annotation.TargetApi
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.RemoteException
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import java.util.Calendar
import java.util.UUID
import java.util.concurrent.TimeUnit

import jp.lorberex.healthreport.LogUtils
import jp.lorberex.healthreport.MainActivity
import jp.lorberex.healthreport.R

import org.altbeacon.beacon.BeaconConsumer
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BeaconParser
import org.altbeacon.beacon.Identifier
import org.altbeacon.beacon.MonitorNotifier
import org.altbeacon.beacon.Region

@Suppress("NAME_SHADOWING")
class BeaconScannerService : Service(), BeaconConsumer {

    /**
     * Assigned in initBeaconManager, which onCreate runs before anything else reads it; every
     * Bluetooth-ON restart assigns it again.
     */
    private lateinit var mBeaconManager: BeaconManager
    /**
     * Kept so the Bluetooth-ON restart can pass the same foreground notification to
     * initBeaconManager.
     */
    var notification : Notification? = null
    var bleReceiver: BLEStatusReceiver? = null
    /**
     * Created in onCreate, so it posts to the thread that runs the service callbacks; the delayed
     * Bluetooth restart is posted here.
     */
    var handler : Handler? = null


    //距離を3mとする
    companion object {
        const val TAG = "SaveYouBeaconScanner"
        /**
         * Compared with the library's distance estimate using strict less-than, so an estimate of
         * 2.4 counts as detected and 3.0 does not.
         */
        const val DISTANCE = 3.0f

        /**
         * Only hour and minute are set, so the alarm keeps the current seconds; once 23:00 has
         * passed it is for 23:00 the next day.
         */
        fun setAlarmClock(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, AlarmReceiver::class.java)
            intent.action = "ACTION_SCANNER_FIRED"
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Request code 101 with the same class and action matches the PendingIntent that
            // cancelAlarmClock builds, so that method can find this alarm; setting it again with
            // the same PendingIntent replaces the earlier alarm.
            val broadcast = PendingIntent.getBroadcast(context, 101, intent, PendingIntent.FLAG_UPDATE_CURRENT)

            val calendar = Calendar.getInstance()
            calendar.timeInMillis = System.currentTimeMillis()
            calendar.set(Calendar.HOUR_OF_DAY, 23) // 23時
            calendar.set(Calendar.MINUTE, 0) //0分
            // At 22:30 the 23:00 target is still ahead and is kept; at 23:10 it has passed, so one
            // day is added.
            if (calendar.timeInMillis <= System.currentTimeMillis()) calendar.add(Calendar.DAY_OF_YEAR, 1)
            alarmManager.setAlarmClock(AlarmManager.AlarmClockInfo(calendar.timeInMillis,null), broadcast)
        }

        /**
         * Rebuilds the PendingIntent exactly as setAlarmClock does so both cancel calls reach that
         * alarm; onDestroy calls this, so an alarm-triggered stop also clears it.
         */
        fun cancelAlarmClock(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, AlarmReceiver::class.java)
            intent.action = "ACTION_SCANNER_FIRED"
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val broadcast = PendingIntent.getBroadcast(context, 101, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            broadcast.cancel()
            alarmManager.cancel(broadcast)
        }
    }

    override fun onCreate() {
        super.onCreate()
        handler = Handler()
        notification = createNotifications("SaveYouの接触検出サービスです。")
        // Id 1 is also given to enableForegroundServiceScanning and to updateNotifications, so all
        // three act on one notification.
        startForeground(1, notification)
        initBeaconManager(notification!!)

        // Reset to false in onDestroy and when Bluetooth starts turning off; set true again after
        // the delayed restart.
        DataUtils.setScanningState(applicationContext, true)

        //enqueue work
        executeWork()

        //Blutooth Status
        bleReceiver = BLEStatusReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        // Unregistered in onDestroy; until then it can rebuild scanning whenever Bluetooth comes
        // back on.
        registerReceiver(bleReceiver, intentFilter)
        setAlarmClock(applicationContext)//23時にアラームを設定
    }

    /**
     * With linear backoff a failed upload is retried after 10 s, then 20 s, then 30 s, growing by
     * 10 s per attempt. Because of REPLACE, every service start cancels the pending unique work
     * and restarts its schedule, with a new one-minute initial delay.
     */
    private fun executeWork() {
        // ネットワークへのアクセスを伴う Worker には、そのネットワークにアクセスできるときのみ
        // 動作するという制約を追加することができます。
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        //15分おきに追加
        val saveWorkInfoRequest = PeriodicWorkRequest.Builder(DataUploadWork::class.java, 15, TimeUnit.MINUTES)
            .setInitialDelay(1, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .addTag("BeaconDataUploadWork")
            .setBackoffCriteria(
                BackoffPolicy.LINEAR,//リニア
                10*1000, //sec×1000
                TimeUnit.MILLISECONDS )
            .build()

        //同じ名前の既存ワークはREPLACEで置き換える
        WorkManager.getInstance(applicationContext).enqueueUniquePeriodicWork("BeaconDataUploadWork", ExistingPeriodicWorkPolicy.REPLACE, saveWorkInfoRequest)

        LogUtils.d(TAG,"enqueue work")

    }


    /**
     * Undoes onCreate's setup before super.onDestroy: scanning, the Bluetooth receiver and the
     * 23:00 alarm.
     */
    override fun onDestroy() {
        // A restart still waiting after Bluetooth came back on must not run on a destroyed service.
        handler?.removeCallbacksAndMessages(null)
        DataUtils.setScanningState(applicationContext, false)

        disconnectBeaconManager()
        unregisterReceiver(bleReceiver)
        cancelAlarmClock(applicationContext)
        super.onDestroy()
    }

    /**
     * Posting under id 1 replaces the text of the existing foreground notification instead of
     * adding a second notification.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun updateNotifications(msg: String) {
        //Notificationを作成
        val notification = createNotifications(msg)
        //Notificationを知らせる
        NotificationManagerCompat.from(applicationContext).also { notificationManager ->
            notificationManager.notify(1, notification)
        }
    }


    /**
     * The channel is created once, on API 26 and above; later calls find it and reuse it. Low
     * importance and no sound keep the frequent updates silent.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun createNotifications(msg : String) : Notification {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel("saveyou_channel_id") == null) {
                val channel = NotificationChannel("saveyou_channel_id", "SaveYouの通知設定", NotificationManager.IMPORTANCE_LOW)
                channel.description = "接触検出サービスの通知"
                channel.setSound(null, null) //通知音は無し
                notificationManager.createNotificationChannel(channel)
            }
        }

        val mainIntent = Intent(this, MainActivity::class.java)
        // Tapping the notification opens MainActivity in a new task and clears any existing task
        // first.
        mainIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK;
        val contentIntent = PendingIntent.getActivity(this, 0, mainIntent, 0);

        // Notification を作成する。
        val builder = NotificationCompat.Builder(this, "saveyou_channel_id")

        builder.priority = NotificationCompat.PRIORITY_LOW
        builder.setContentTitle("SaveYou")
        builder.setContentText(msg)
        builder.setWhen(System.currentTimeMillis())
        builder.setSmallIcon(R.mipmap.ic_launcher_foreground) //ステータスバーに表示されるアイコンを指定
        builder.setContentIntent(contentIntent)

        //Notificationを作成
        return builder.build()
    }

    /**
     * Called from onCreate and again after Bluetooth comes back on, which only happens after
     * disconnectBeaconManager has unbound.
     */
    internal fun initBeaconManager(notification : Notification) {
        // beacon manager インスタンスを取得します
        mBeaconManager = BeaconManager.getInstanceForApplication(this)
        // AltBeaconのレイアウトで iBeacon の検出を有効 設定メモ。
        mBeaconManager.beaconParsers.add(
            BeaconParser().
            setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"))
        // Foreground scanning must be enabled before bind, so these settings precede it.
        mBeaconManager.enableForegroundServiceScanning(notification,1)
        mBeaconManager.setEnableScheduledScanJobs(false)
        // Sixty-second scans with no pause between them mean range callbacks arrive about once a
        // minute.
        mBeaconManager.foregroundBetweenScanPeriod = 0L
        mBeaconManager.foregroundScanPeriod = 60 * 1000
        mBeaconManager.setRegionStatePersistenceEnabled(true)
        // Binding is asynchronous; onBeaconServiceConnect runs later, when the library's scanning
        // service is connected.
        mBeaconManager.bind(this)

        LogUtils.d(TAG,"start BeaconScannerService")
    }

    private fun disconnectBeaconManager(){
        // Called from onDestroy and from both Bluetooth receiver paths, so the class lock keeps
        // teardowns from overlapping.
        synchronized(BeaconScannerService::class.java) {
            //stop
            LogUtils.d(TAG, "stop BeaconScannerService")
            if(mBeaconManager!= null) {
                mBeaconManager.rangedRegions?.forEach { rangedRegion ->
                    LogUtils.d(TAG, "remove region =" + rangedRegion.uniqueId)
                    mBeaconManager.stopRangingBeaconsInRegion(rangedRegion)
                }
                // Removing all notifiers means the next onBeaconServiceConnect does not stack
                // duplicate callbacks.
                mBeaconManager.removeAllRangeNotifiers()
                mBeaconManager.removeAllMonitorNotifiers()
                mBeaconManager.unbind(this)
                // Runs after unbind because, like the enable call in initBeaconManager, it may not
                // be called while bound.
                mBeaconManager.disableForegroundServiceScanning()
            }
        }
    }

    // ビーコンの監視/レンジングの開始処理
    override fun onBeaconServiceConnect() {

        //UUIDを決め打ち
        val identifier1 = Identifier.fromUuid(UUID.fromString("1d97d040-4b28-4d9e-8b88-631f888fa687"))
        // The null second and third identifiers act as wildcards, so any beacon with this UUID
        // matches; the package name serves as the region's unique id.
        val beaconRegion = Region(packageName, identifier1, null, null)

        // Only leaving the region changes the notification; entering and state changes are just
        // logged.
        mBeaconManager.addMonitorNotifier(object : MonitorNotifier {

            override fun didEnterRegion(region: Region) {
                LogUtils.d(TAG, "didEnterRegion")

            }

            override fun didExitRegion(region: Region) {
                LogUtils.d(TAG, "didExitRegion" + ":" + beaconRegion.uniqueId)

                updateNotifications("ビーコンの範囲外です。検出までお待ちください。")

            }

            override fun didDetermineStateForRegion(i: Int, region: Region) {
                LogUtils.d(TAG, "didDetermineStateForRegion" + ":" + beaconRegion.uniqueId + " status:" + i)

            }
        })
        // Each ranging cycle passes every matching beacon seen in that cycle; beacons are
        // processed first, then counted for the notification.
        mBeaconManager.addRangeNotifier { collection, region ->
            for (beacon in collection) {

                val area_id = beacon.id2//2バイトID
                val beacon_id = beacon.id3//2バイトID
                val rssi = beacon.rssi
                val distance = beacon.distance

                // minorの先頭3桁がエリア、残りがビーコン番号
                val beacon_id_str = beacon_id.toString()
                // The minor is two bytes, at most 65535. A minor of 12345 gives area 123 and
                // number 45; a minor of 123 leaves no number and is skipped.
                if (beacon_id_str.length <= 3) {
                    LogUtils.d(TAG, "Unexpected minor format:" + beacon_id_str)
                    continue
                }
                val beacon_area = beacon_id_str.substring(0, 3);
                val beacon_num = beacon_id_str.substring(3);

                LogUtils.d(TAG, "AREA:"+ beacon_area + " NUM:" + beacon_num + " UUID:" + beacon.id1.toUuidString()
                            + " TIME_last:"+ beacon.lastCycleDetectionTimestamp
                            + " TIME_first:"+ beacon.firstCycleDetectionTimestamp
                            + " RSSI:"+beacon.rssi + " RSSI_AVG:"+beacon.runningAverageRssi
                            + " DISTANCE:"+distance)

                // For a near beacon, a recent row for the same area and number is updated with the
                // new distance and RSSI; without one, an ENTER row is inserted that also stores
                // id2 as its own column.
                if(distance < DISTANCE) {//検出
                    val beaconList = BeaconResultSql.selectBefore3MinArea(
                        applicationContext,
                        beacon_area.toInt(),//エリアID
                        beacon_num.toInt()
                    )
                    //3分以内のデータがない場合
                    if(beaconList.size == 0) {
                        //DB保存
                        val uuid = beacon.id1.toUuidString()
                        BeaconResultSql.insertData(applicationContext, "ENTER", uuid, area_id.toInt(), beacon_area.toInt(), beacon_num.toInt(), beacon.rssi, beacon.distance)
                        LogUtils.d(TAG, "NEW Beacon Detect insert to DB :" + beacon_area)

                    } else {
                        //3分以内のデータがある場合は更新
                        BeaconResultSql.updateForLeaveToEnter(
                            applicationContext,
                            beaconList[0].id,
                            distance,
                            rssi
                        )
                        LogUtils.d(TAG, "UPDATE Beaon end_time area:" + beacon_area)
                    }
                } else {

                    // Beacons at or beyond DISTANCE are only looked up and logged; nothing is
                    // written.
                    val beaconList = BeaconResultSql.selectBefore3MinArea(
                            applicationContext,
                            beacon_area.toInt(),//エリアID
                            beacon_num.toInt()
                        )

                    //使用済みビーコン
                    if(beaconList.size > 0) {
                        LogUtils.d(TAG, "Leave area " + beacon_area + " beacon " + beacon_num )
                    } else {
                        LogUtils.d(TAG, "Past 3min no touch beacon data at DB")
                    }
                }

            }

            // The count covers every beacon in the cycle, including any skipped above for a short
            // minor. Distances 1.2, 2.9 and 4.0 give a count of 2.
            var detect = 0
            for (beacon in collection) {
                if (beacon.distance < DISTANCE) {
                    detect++
                }
            }

            if (detect > 0)
                updateNotifications("ビーコン " + detect + " 台捕捉中..")
            else
                updateNotifications("ビーコンの範囲外です。検出までお待ちください。")

        }

        // Separate try blocks let ranging start even when starting monitoring throws.
        try {
            mBeaconManager.startMonitoringBeaconsInRegion(beaconRegion)
        } catch (e: RemoteException) {
            Log.e(TAG, "Exception", e)
        }

        try {
            mBeaconManager.startRangingBeaconsInRegion(beaconRegion)
        } catch (e: RemoteException) {
            Log.e(TAG, "Exception", e)
        }

    }

    /**
     * Sends an implicit broadcast with action STATUS_UPDATE and the type in the TYPE extra.
     */
    private fun sendLocalBroadcast(type:String) {
        val intent = Intent()
        intent.action = "STATUS_UPDATE"
        intent.putExtra("TYPE", type)
        sendBroadcast(intent)
    }

    /**
     * Returning null makes the service start-only; nothing can bind to it.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * An inner class, so it can reach the service's handler, notification and scanning methods.
     */
    inner class BLEStatusReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                if (BluetoothAdapter.ACTION_STATE_CHANGED == intent.action) {
                    // The -1 default matches no case, so an intent without the state extra does
                    // nothing.
                    val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
                    when (state) {
                        BluetoothAdapter.STATE_OFF -> {
                            Log.d(TAG, "Bluetooth State OFF")

                        }

                        BluetoothAdapter.STATE_ON -> {
                            Log.d(TAG, "Bluetooth State ON")

                            // Waits 10 s after the adapter reports ON before scanning again.
                            // Scanning that is still bound is torn down first, as
                            // initBeaconManager may not run while bound.
                            handler?.postDelayed({
                                disconnectBeaconManager()
                                initBeaconManager(notification!!)
                                DataUtils.setScanningState(applicationContext, true)
                            }, 10 * 1000)

                        }

                        // Scanning stops as the adapter starts turning off, so STATE_OFF only
                        // needs to log.
                        BluetoothAdapter.STATE_TURNING_OFF -> {
                            disconnectBeaconManager()
                            DataUtils.setScanningState(applicationContext, false)

                            Log.d(TAG, "Bluetooth State TURN OFF")
                        }

                        BluetoothAdapter.STATE_TURNING_ON -> {

                            Log.d(TAG, "Bluetooth State TURN ON")
                        }

                    }
                }
            }
        }
    }


    /**
     * Stops the service when the 23:00 alarm fires; the service's onDestroy then cancels the alarm
     * and tears down scanning.
     */
    class AlarmReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent!!.action == "ACTION_SCANNER_FIRED") {
                LogUtils.d(TAG, "stop beacon scanner service..")

                //stop service
                val scanService = Intent(context, BeaconScannerService::class.java)
                context!!.stopService(scanService)

            }
        }
    }
}
