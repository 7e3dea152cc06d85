/*
 * Groups stateless helpers used by the scanner. The only shared state is the SCAN_STATE flag in
 * the default shared preferences. setScanningState writes that flag and getScanningState reads it
 * back, returning false when it was never set.
 */
package jp.ne.fenbefen.beaconscanner

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.preference.PreferenceManager
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import kotlin.jvm.JvmStatic

object DataUtils {

    /**
     * UUID型をバイト配列に変換
     */
    @JvmStatic fun getBytesFromUUID(uuid: UUID): ByteArray? {
        val byteBuffer = ByteBuffer.wrap(ByteArray(16))
        // ByteBuffer is big-endian by default, so the most significant half fills bytes 0–7 and
        // the least significant half fills bytes 8–15. getUUIDFromBytes reads them back in the
        // same order.
        byteBuffer.putLong(uuid.getMostSignificantBits())
        byteBuffer.putLong(uuid.getLeastSignificantBits())
        return byteBuffer.array()
    }

    /**
     * バイト配列をUUID型に変換
     */
    @JvmStatic fun getUUIDFromBytes(bytes: ByteArray?): UUID? {
        // At least 16 bytes are needed, because fewer makes getLong throw
        // BufferUnderflowException; any bytes after the first 16 are ignored.
        val byteBuffer = ByteBuffer.wrap(bytes)
        val high = byteBuffer.getLong()
        val low = byteBuffer.getLong()
        return UUID(high, low)
    }

    /**
     * スキャン状態の保存.
     *     true:スキャン中
     *     false:停止中
     */
    fun setScanningState(context: Context, state: Boolean) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val ed = prefs.edit()
        ed.putBoolean("SCAN_STATE", state)
        // commit writes synchronously, so the state is stored before this returns.
        ed.commit()
    }

    /**
     * スキャン状態を取得.
     */
    fun getScanningState(context: Context): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getBoolean("SCAN_STATE", false)
    }

    /**
     * 現在日付を作成
     */
    fun getNowDate(time: Long): String? {
        // The default locale and time zone apply, with slashes as date separators.
        val dataFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
        return dataFormat.format(Date(time))
    }

    /**
     * BluetoothのON/OFF
     */
    fun bluetoothAdapterOnOff(state: Boolean) {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (state == true) {
            // The adapter is toggled only when its state differs, so repeating a call changes
            // nothing.
            if (!adapter.isEnabled) adapter.enable()
        } else {
            if (adapter.isEnabled) adapter.disable()
        }
    }

}
