/*
 * Keeps a signed-in user's token current and steers outdated installs to an update, both from
 * onResume. Each resume compares the stored expiry time with the clock. When the expiry has
 * passed, it starts refreshTokenTask in GlobalScope, which shows a blocking progress dialog, calls
 * the refresh API and then, on the main thread, saves the new login info, shows an error and
 * finishes, or logs out and restarts this activity. The same resume fetches Remote Config and,
 * when the published version code is newer than this build, shows a notice, opens a page in a
 * browser and finishes. onCreate must run first because it sets up the Remote Config instance that
 * onResume uses.
 */
package jp.lorberex.healthreport

import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * メインアクティビティ
 *
 */
class MainActivity : AppCompatActivity() {

    companion object {
        const val TAG = "MainActivity"
    }

    private lateinit var prog: ProgressDialog // プログレスダイアログ
    private lateinit var firebaseAnalytics: FirebaseAnalytics // Firebase Analytics
    private lateinit var remoteConfig: FirebaseRemoteConfig // Remote Config
    /**
     * Holds the last launched refresh so onResume can tell whether one is still running; it stays
     * null until the first refresh.
     */
    private var refreshJob: Job? = null // 実行中のトークン更新

    /**
     * アクティビティ生成処理
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        LogUtils.d(TAG, "START APP onCreate() called")

        // Firebase Analyticsのインスタンスを取得
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // Remote Configのインスタンスを取得
        remoteConfig = FirebaseRemoteConfig.getInstance()

        // Remote Configの設定
        val remoteConfigSetting = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3000)
                .build()
        // With a 3000-second minimum interval, fetchAndActivate calls made within that window use
        // cached values instead of asking the server again.
        remoteConfig.setConfigSettingsAsync(remoteConfigSetting)

    }

    /**
     * ポーズ処理
     */
    override fun onPause() {
        super.onPause()
        LogUtils.d(TAG, "onPause()")
    }

    /**
     * 再開処理
     */
    override fun onResume() {
        super.onResume()
        LogUtils.d(TAG, "onResume()")

        // 期限切れの場合トークンを更新
        val expire = DataUtils.getExpire(this)
        // Expiry is a millisecond timestamp: expire 1000 with the clock at 2000 triggers a
        // refresh, expire 0 means no expiry could be read, and a future expiry leaves the token
        // alone.
        if ((System.currentTimeMillis() > expire) && (expire > 0)) {
            // 期限切れの場合
            // This runs on every resume while the token stays expired, one refresh at a time.
            if (refreshJob?.isActive != true) {
                // The job runs in GlobalScope, so pausing or finishing this activity does not
                // cancel it.
                refreshJob = GlobalScope.launch {
                    refreshTokenTask()
                }
            }
        } else if (expire == 0L) {
            // 有効期限が取得できない場合
            LogUtils.d(TAG, "can't get token expire time. may be app is logout.")
        } else {
            // 有効なトークンの場合
            LogUtils.d(TAG, "current token is active. no refresh token")
        }

        // バージョンチェック
        remoteConfig.fetchAndActivate().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // Remote Config returns 0 for a long key that has no value, so the update check
                // below cannot fire until the key is published.
                val latestVersionCode = remoteConfig.getLong("android_latest_version")
                LogUtils.d(TAG, "LATEST_VERSION=${latestVersionCode}")
                // バージョンアップ確認
                if (BuildConfig.VERSION_CODE < latestVersionCode) {
                    // Order matters here: the toast shows first, then the browser opens, then this
                    // activity finishes so only the browser page stays in front.
                    GlobalScope.launch {

                        withContext(Dispatchers.Main) {
                            // 新しいバージョンがリリースされている場合
                            val toast = Toast.makeText(applicationContext,"新しいバージョンがリリースされています。アップデートをお願いします。", Toast.LENGTH_LONG)
                            toast.setGravity(Gravity.CENTER, 0,0)
                            toast.show()
                        }


                        // Covid-19ページを開く
                        launchCovid19Page()

                        withContext(Dispatchers.Main) {
                            finish()
                        }

                    }
                }

            }
        }

    }

    /**
     * Covid-19ページを別ブラウザで開く
     */
    suspend fun launchCovid19Page() {
        // The URL comes from DataUtils and opens in whatever app handles ACTION_VIEW for it.
        val uri = Uri.parse(DataUtils.getCovid19AppURL(applicationContext))
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
    }

    /**
     * リフレッシュトークン更新処理
     */
    suspend fun refreshTokenTask() {

            try {

                // ローディング表示
                withContext(Dispatchers.Main) {
                    // A new dialog is created for every refresh, and back presses or outside
                    // touches cannot cancel it, so the user waits until the result is handled.
                    prog = ProgressDialog(this@MainActivity)
                    prog.setTitle("認証処理")
                    prog.setMessage(
                            "トークン更新処理中。お待ちください。"
                    )
                    prog.setCancelable(false) // ONでキャンセル可、OFFで不可
                    prog.setCanceledOnTouchOutside(false) // 画面外タッチでキャンセルするかどうか
                    prog.show()
                }

                LogUtils.d(TAG, "before get token")
                // A missing refresh token makes this throw, which sends control to the catch
                // block's error toast and finish.
                val token = DataUtils.getRefreshToken(applicationContext)!!

                LogUtils.d(TAG, "after get token")

                // リフレッシュトークンで更新処理
                val tokenResponse = ApiAccessBase.refreshToken(
                        applicationContext, token
                )!!

                // The status field selects one of three outcomes below: 200 saves the new login,
                // 500 shows an error and finishes, and any other value logs out.
                LogUtils.d(TAG, "API RESULT status=${tokenResponse.opt("status")}")

                withContext(Dispatchers.Main) {

                    // The dialog is dismissed before branching, so it is gone whichever outcome
                    // follows.
                    prog.dismiss()

                    if (tokenResponse.get("status") == 200) {

                        // リフレッシュトークン更新処理成功
                        val username = DataUtils.getAccount(applicationContext)!!
                        // ログイン情報として保存
                        DataUtils.saveLoginInfo(applicationContext, username, tokenResponse)
                        LogUtils.d(TAG, "refresh token success")

                    } else if (tokenResponse.get("status") == 500) {
                        // サーバーエラー
                        LogUtils.e(TAG, "refresh token error")

                        // エラーメッセージ
                        val toast = Toast.makeText(this@MainActivity,"トークンの更新処理に失敗しました。アプリを再起動してください。", Toast.LENGTH_LONG)
                        toast.setGravity(Gravity.CENTER, 0,0)
                        toast.show()

                        // This branch clears nothing, so the stored login remains and the next
                        // resume checks the expiry again.
                        finish()

                    } else {
                        // トークン更新処理失敗の場合はログアウト処理。
                        LogUtils.d(TAG, "token refresh failed. to logout.")

                        // (リマインダ)アラームを解除。
                        InputFragment.cancelAlarmClock(applicationContext)

                        // ログアウト処理
                        DataUtils.clearLoginInfo(applicationContext)
                        DataUtils.kintaiLogout(applicationContext)

                        val intent = Intent(this@MainActivity, MainActivity::class.java)
                        // Together these flags remove every activity in the task, including this
                        // one, before the new MainActivity starts.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        startActivity(intent)
                    }

                }
            } catch (e: Exception) {

                // ダイアログ表示中の場合はダイアログを消す
                if (prog.isShowing) {
                    // Any exception above reaches this point, including a null token or a null
                    // response from the two !! calls.
                    prog.dismiss()
                }

                withContext(Dispatchers.Main) {

                    // 例外処理
                    LogUtils.e(TAG, e.toString())

                    // 別スレッドのUIを操作しようとするとエラーなのでUIスレッドで実行することが必要。
                    withContext(Dispatchers.Main) {

                        // エラーメッセージ
                        val toast = Toast.makeText(this@MainActivity,"トークンの更新処理に失敗しました。アプリを再起動してください。", Toast.LENGTH_LONG)
                        toast.setGravity(Gravity.CENTER, 0,0)
                        toast.show()

                        // Finishing here ends the screen after any unexpected failure, the same
                        // way the 500 branch does.
                        finish()

                    }

                }

            }
    }


}
