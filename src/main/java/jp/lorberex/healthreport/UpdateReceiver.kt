/*
 * Handles a broadcast, logged as this app's package update, by turning Bluetooth on if it is off.
 * It then restarts BeaconScannerService only when the stored attendance state equals the office
 * state.
 */
package jp.lorberex.healthreport

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import jp.ne.fenbefen.beaconscanner.BeaconScannerService

class UpdateReceiver : BroadcastReceiver() {
    companion object {
        const val TAG = "UpdateReceiver"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // アプリ更新時にBluetoothを有効化し、出社中ならビーコンスキャナーを再開する
        LogUtils.d(TAG, "receive MY package updated.")

        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (!adapter.isEnabled) {
            LogUtils.d(TAG, "Bluetooth adapter force enabled.")
            adapter.enable()
        }

        // A null context throws here, after the Bluetooth step has already run, because the
        // attendance lookup and the service start both need it.
        if (context == null) { throw NullPointerException() }
        if (DataUtils.getAttendanceState(context).equals(DataUtils.ATTENDANCE_STATE_OFFICE)) {
                val service = Intent(context, BeaconScannerService::class.java)
                // From Android 8.0 (O), a service started from the background must be started with
                // startForegroundService; older versions use startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(service)
                } else {
                    context.startService(service)
                }
        }
    }

}
