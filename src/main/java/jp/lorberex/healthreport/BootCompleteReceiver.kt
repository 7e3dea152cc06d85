/*
 * Restores state lost on reboot, reading every decision from DataUtils preferences: it re-arms the
 * reminder alarm only while a login token is stored, switches Bluetooth on if it is off, and
 * restarts BeaconScannerService only when today's saved attendance state is office.
 */
package jp.lorberex.healthreport

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import jp.ne.fenbefen.beaconscanner.BeaconScannerService

class BootCompleteReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        LogUtils.d(TAG, "Boot complete received. re-set reminder alarm.")
        // The receiver requires a non-null context, because the not-null assertion throws here
        // before any other step.
        if (DataUtils.getToken(context!!) != null) {
            InputFragment.setAlarmClock(context)
        }

        val btAdapter = BluetoothAdapter.getDefaultAdapter()
        if (!btAdapter.isEnabled) {
            LogUtils.d("UpdateReceiver", "Bluetooth adapter force enabled.")
            btAdapter.enable() // Bluetoothを有効にする
        }

        // 出社状態か否かに応じて、Beaconスキャンを再起動
        val s = DataUtils.getAttendanceState(context)
        if (s.equals(DataUtils.ATTENDANCE_STATE_OFFICE)) {
            val serviceIntent = Intent(context, BeaconScannerService::class.java)
            // From Android O on, a service started from the background must be started as a
            // foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent)
            } else {
                context.startService(serviceIntent)
            }
        }
    }

    companion object {
        const val TAG = "BootCompleteReceiver"
    }
}
