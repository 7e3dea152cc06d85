/*
 * Runs as a WorkManager coroutine worker that sends recent beacon detections to the server and
 * then prunes the local table. doWork first checks the stored token expiry. If the expiry has
 * passed, it launches a token refresh in the background and asks for a retry instead of uploading.
 * Otherwise makeData turns rows from BeaconResultSql into a JSON array and uploadData posts it.
 * Only a successful post deletes old rows, and a failed one returns retry so WorkManager runs the
 * work again later.
 */
package jp.ne.fenbefen.beaconscanner

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import jp.lorberex.healthreport.ApiAccessBase
import jp.lorberex.healthreport.DataUtils
import jp.lorberex.healthreport.InputFragment
import jp.lorberex.healthreport.LogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class DataUploadWork(context: Context, params: WorkerParameters):
        CoroutineWorker(context, params) {

    companion object {
        const val TAG = "DataUploadWork"
    }

    /**
     * ワークスレッド
     * ビーコンの検出情報をサーバーに送信する.
     */
    override suspend fun doWork(): Result = coroutineScope {
        //デバイストークンのチェック
        val expire = DataUtils.getExpire(applicationContext)
        val nowTime = System.currentTimeMillis()
        // An expiry of zero or less counts as no expiry, so the token check is skipped.
        if (nowTime > expire && expire > 0) {
            //有効期限切れならトークンをリフレッシュ後、リトライとする.
            GlobalScope.launch {
                // The refresh is not awaited, so the retry below is returned before the refresh
                // finishes.
                refreshTokenTask()
            }
            return@coroutineScope Result.retry()
        }

        //送信するデータを作成
        val array = makeData()
        if(array == null) {
            // No rows in the window means nothing to send, which counts as success rather than a
            // retry.
            return@coroutineScope Result.success()
        }

        //送信
        val result = uploadData(array)
        if(result) {
            //5分前までのデータを削除
            val time = System.currentTimeMillis() - 300000 //単位はミリ秒
            BeaconResultSql.deleteData(applicationContext, time)

            Result.success()
        } else {
            Result.retry()
        }
    }

    /**
     * ビーコン情報を送信.
     * @param data beacon情報
     */
    fun uploadData(data: JSONArray): Boolean {
        LogUtils.d(TAG, "uploadData begin")
        // makeData never returns an empty array, so this branch only matters for other callers,
        // where an empty array counts as sent.
        if(data.length() > 0) {
            LogUtils.d(TAG, "list:" + data.toString());
            // A stored token is required here; if none is stored, the call throws instead of
            // returning false.
            val accessToken = DataUtils.getToken(applicationContext)!!

            //ビーコン情報の送信
            val json = ApiAccessBase.registerBeaconData(applicationContext, accessToken, data)
            if(json != null) {
                val stat = json.get("status")
                // The status matches only an integer 200; a string "200" would not be equal.
                if(stat.equals(200)) {
                    LogUtils.d(TAG, "beacon data regist success")
                    return true
                } else {
                    LogUtils.d(TAG, "beacon data regist fail:" + json.get("status"))
                }
            }
        } else {
            LogUtils.d(TAG, "no upload data")
            return true
        }
        // Both a null response and a non-200 status fall through to false, which doWork turns into
        // a retry.
        return false
    }

    /**
     * 5分以内のデータを送信用に作成
     */
    fun makeData(): JSONArray? {
        //5分以内のデータを取得
        val list: List<BeaconData> = BeaconResultSql.selectAllFixedAll5Min(applicationContext)

        //送信用データを作成
        if(list.isEmpty()) {
            return null
        }
        val uploadArray = JSONArray()
        for(b in list) {
            val json = JSONObject()
            // corp and area become plain decimal strings, and the beacon number is zero-padded to
            // two digits, so 7 becomes "07" while 123 stays "123".
            json.put("companyCode", String.format("%d", b.corp)) //企業ID
            json.put("areaNumber", String.format("%d", b.area))  //エリア番号
            json.put("beaconNumber", String.format("%02d", b.beacon_num)) //ビーコン番号
            json.put("in", convDateStr(b.start_time))
            json.put("out", convDateStr(b.end_time))
            uploadArray.put(json)
        }
        return uploadArray
    }

    /**
     * タイムスタンプ → yyyy-MM-dd HH:mm:ss
     */
    private fun convDateStr(time: Long): String {
        // A new formatter is made on each call, so no SimpleDateFormat instance, which is not
        // thread-safe, is shared. The device's default time zone applies.
        val formatter =  SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN)
        return formatter.format(Date(time))
    }

    /**
     * デバイストークンのリフレッシュ.
     * (CoroutineScopeで実行)
     */
    internal suspend fun refreshTokenTask() {
        try {
            LogUtils.d(TAG, "before get token");
            val refreshToken = DataUtils.getRefreshToken(applicationContext)!!
            LogUtils.d(TAG, "after get token=" + refreshToken)
            var json = ApiAccessBase.refreshToken(applicationContext, refreshToken)!!
            LogUtils.d(TAG, "API RESULT=" + json.toString())
            // The status handling and the changes to the saved login run on the main thread.
            withContext(Dispatchers.Main) {
                val stat = json.get("status")
                if (stat.equals(200)) {
                    val account = DataUtils.getAccount(applicationContext)!!
                    //ユーザ情報を保存
                    DataUtils.saveLoginInfo(applicationContext, account ,json)
                    LogUtils.d(TAG, "refresh token success")
                } else if (stat.equals(500)) {
                    // A 500 only logs and keeps the login, so the expired token is still there and
                    // the next doWork launches the refresh again.
                    LogUtils.e(TAG, "refresh token error")
                } else {
                    // Any other status logs out, as MainActivity does.
                    LogUtils.d(TAG, "token refresh failed. to logout.")
                    InputFragment.cancelAlarmClock(applicationContext)
                    DataUtils.clearLoginInfo(applicationContext)
                    DataUtils.kintaiLogout(applicationContext)
                }
            }
        } catch (e: Exception) {
            // Any exception is logged and swallowed here, including a null hit by one of the !!
            // calls, so nothing reaches the retry doWork already returned.
            LogUtils.e(TAG, e.toString())
        }
    }
}
