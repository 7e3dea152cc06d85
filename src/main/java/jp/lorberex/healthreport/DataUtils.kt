/*
 * Wraps the app's default SharedPreferences as one store for the login session, portal subdomain,
 * attendance credentials, health score, punch-time defaults and daily attendance markers. Every
 * writer commits synchronously, and every reader returns null, false, 0 or -1 when its key is
 * missing. The URL builders turn the saved subdomain into portal addresses. The attendance senders
 * run an ApiAccessBase call on a worker thread and show the outcome on the main thread. The rest
 * computes dates: today's local midnight for the once-a-day checks, and the next Japanese business
 * day from a built-in holiday calendar.
 */
package jp.lorberex.healthreport

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import org.json.JSONObject

/**
 * All members live in the companion object and take the Context only to reach the default
 * preferences, so callers use them without an instance.
 */
class DataUtils {
    companion object {
        // 本日の出社状態（attendance_state）の値
        const val ATTENDANCE_STATE_OFFICE = "office"
        /**
         * These are the values setAttendanceState is meant to hold; the boot receiver restarts
         * beacon scanning only for the office value.
         */
        const val ATTENDANCE_STATE_REMOTE = "remote"
        const val ATTENDANCE_STATE_OFF = "off"

        /**
         * ログイン情報保存
         * @param context
         * @param account
         * @param response
         */
        fun saveLoginInfo(context: Context, account: String, response: JSONObject) {
            // All keys are staged on one editor and written together. JSONObject.getString and
            // getBoolean throw when a field is missing, and that happens before commit, so a
            // partial response leaves the stored login untouched.
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            editor.putString("account", account)
            editor.putString("token", response.getString("token"))
            editor.putString("refreshToken", response.getString("refreshToken"))
            editor.putString("expire", response.getString("expire"))
            editor.putString("name", response.getString("name"))
            editor.putBoolean("initPasswordChanged", response.getBoolean("initPasswordChanged"))
            // commit writes synchronously and returns whether it succeeded; that result is ignored
            // here.
            editor.commit()
        }

        /**
         * ログイン情報削除
         * @param context
         */
        fun clearLoginInfo(context: Context) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            // Logout also drops the subdomain, cached personal data, attendance credentials,
            // health score and attendance state. corpName, showNotice, the punch and message
            // defaults and the work going and leaving timestamps are kept.
            editor.remove("account")
            editor.remove("token")
            editor.remove("refreshToken")
            editor.remove("expire")
            editor.remove("name")
            editor.remove("initPasswordChanged")
            editor.remove("baseURL")
            editor.remove("PERSONALDATA")
            editor.remove("attendanceAccount")
            editor.remove("attendancePassword")
            editor.remove("healthScore")
            editor.remove("healthColor")
            editor.remove("healthScoreGetTime")
            editor.remove("attendance_state")
            editor.commit()
        }

        /**
         * 初期パスワード変更済みフラグセット
         * @param context
         * @param changed 初期パスワード変更済みフラグ
         */
        fun setPasswordChanged(context: Context, changed: Boolean) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            editor.putBoolean("initPasswordChanged", changed)
            editor.commit()
        }

        /**
         * 初期パスワード変更済みフラグ取得
         * @param context
         * @return
         */
        fun isChangePass(context: Context): Boolean {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            // Defaults to false, so an account that has never logged in counts as not having
            // changed the initial password.
            return preferences.getBoolean("initPasswordChanged", false)
        }

        /**
         * ログインアカウント取得
         * @param context
         * @return
         */
        fun getAccount(context: Context): String? {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            return preferences.getString("account", null)
        }

        /**
         * トークン取得
         * @param context
         * @return
         */
        fun getToken(context: Context): String? {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            return preferences.getString("token", null)
        }

        /**
         * トークンリフレッシュ用トークン取得
         * @param context
         * @return
         */
        fun getRefreshToken(context: Context): String? {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            return preferences.getString("refreshToken", null)
        }

        /**
         * ログイン者氏名取得
         * @param context
         * @return
         */
        fun getName(context: Context): String? {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            return preferences.getString("name", null)
        }

        /**
         * トークン有効期限取得
         * @param context
         * @return
         */
        fun getExpire(context: Context): Long {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            // NULLならば0(＝トークン無効)
            val expireDateText = preferences.getString("expire", null)?: return 0
            // The stored text must match this pattern, for example 2024-01-31 18:00:00, and it is
            // read in the device's default time zone.
            val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            // The result is in epoch milliseconds, so it compares directly with
            // System.currentTimeMillis; text that does not match makes parse throw ParseException.
            return df.parse(expireDateText)!!.time
        }

        /**
         * 【運用】システム利用に関するお知らせメッセージ表示
         * @param context
         */
        fun setShowNoticeMessage(context: Context) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            editor.putBoolean("showNotice", true)
            editor.commit()
        }

        /**
         * 【運用】システム利用に関するお知らせメッセージ表示要否
         * @param context
         * @return
         */
        fun getShowNoticeMessage(context: Context): Boolean {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            // Stays false until setShowNoticeMessage has run; clearLoginInfo does not remove this
            // key, so it survives logout.
            return preferences.getBoolean("showNotice", false)
        }

        /**
         * APIベースURL保存
         * @param context
         * @param url
         */
        fun setBaseURL(context: Context, url: String) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            editor.putString("baseURL", url)
            editor.commit()
        }

        /**
         * APIベースURL
         * @param context
         * @return
         */
        fun getBaseURLPart(context: Context): String? {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            // Returns the raw subdomain as saved by setBaseURL, without the scheme and host that
            // getBaseURL adds.
            return preferences.getString("baseURL", null)
        }

        /**
         * APIベースURL
         * @param context
         * @return
         */
        fun getBaseURL(context: Context): String? {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            // サブドメインが取得できない場合NULLを返す。
            val urlPart = preferences.getString("baseURL", null) ?: return null
            return portalBase(urlPart)
        }

        /**
         * サブドメインのポータルURL。システムプロパティ portal.url（例 http://127.0.0.1:8080/）が
         * あればその下の「サブドメイン/」を指す（ポータルのスタンドインで動かすとき）。
         */
        private fun portalBase(urlPart: String): String =
            System.getProperty("portal.url")?.let { "$it$urlPart/" } ?: "https://$urlPart.portal.example/"

        /**
         * パスワードリセットURL
         * @param context
         * @return
         */
        fun getResetPasswordURL(context: Context): String? {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            // サブドメインが取得できない場合NULLを返す。
            val urlPart = preferences.getString("baseURL", null) ?: return null
            return portalBase(urlPart) + "user/resetPassword"
        }

        /**
         * 予約リンクURL
         * @param context
         * @return
         */
        fun getBookingForWorkURL(context: Context): String? {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            // サブドメインが取得できない場合NULLを返す。
            val urlPart = preferences.getString("baseURL", null) ?: return null
            // The current token is read separately and placed in the query string as-is; with no
            // token saved, string concatenation writes the text null.
            return portalBase(urlPart) + "bookingForWork/?token=" + getToken(context)
        }

        /**
         * 会社名
         * @param context
         * @param corpName
         */
        fun setCorpName(context: Context, corpName: String) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            editor.putString("corpName", corpName)
            editor.commit()
        }

        /**
         * 会社名
         * @param context
         * @return
         */
        fun getCorpName(context: Context): String? {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            return preferences.getString("corpName", null)
        }

        /**
         * 勤太郎アカウント
         * @param context
         * @param attAccount
         */
        fun setAttendanceAccount(context: Context, attAccount: String) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            editor.putString("attendanceAccount", attAccount)
            editor.commit()
        }

        /**
         * 勤太郎パスワード
         * @param context
         * @param attPassword
         */
        fun setAttendancePassword(context: Context, attPassword: String) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            editor.putString("attendancePassword", attPassword)
            editor.commit()
        }

        /**
         * 勤太郎アカウント
         * @param context
         * @return
         */
        fun getAttendanceAccount(context: Context): String? {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            return preferences.getString("attendanceAccount", null)
        }

        /**
         * 勤太郎パスワード
         * @param context
         * @return
         */
        fun getAttendancePassword(context: Context): String? {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            return preferences.getString("attendancePassword", null)
        }

        /**
         * 勤怠状況入力ログアウト
         * @param context
         */
        fun kintaiLogout(context: Context) {
            // Clears only the attendance credentials, leaving the main login and every other key
            // in place.
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            editor.remove("attendanceAccount")
            editor.remove("attendancePassword")
            editor.commit()
        }

        /**
         * あなたの健康スコア（データ保存）
         * @param context
         * @param response
         */
        fun setHealthScoreData(context: Context, response: JSONObject) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            // score is read as a double and narrowed to Float, because SharedPreferences has no
            // double type.
            editor.putFloat("healthScore", response.getDouble("score").toFloat())
            editor.putString("healthColor", response.getString("color"))
            // The time of saving is stored beside the score, and getHealthScoreGetTimestamp reads
            // it back as epoch milliseconds.
            editor.putLong("healthScoreGetTime", System.currentTimeMillis())
            editor.commit()
        }

        /**
         * あなたの健康スコア
         * @param context
         */
        fun getHealthScore(context: Context): Float? {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            // Returns -1f, not null, when no score has been saved, so a missing score shows up as
            // a negative value.
            return preferences.getFloat("healthScore", -1f)
        }

        /**
         * あなたの健康スコア
         * @param context
         */
        fun getHealthColor(context: Context): String? {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            return preferences.getString("healthColor", null)
        }

        /**
         * あなたの健康スコア取得日
         * @param context
         */
        fun getHealthScoreGetTimestamp(context: Context): Long {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            // -1 means that no score has ever been saved.
            return preferences.getLong("healthScoreGetTime", -1)
        }

        /**
         * 出社予定時刻
         * @param context
         */
        fun setPunchInDefault(context: Context, time: String) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            // The time text is stored exactly as given; no format is checked here.
            editor.putString("punchInDefault", time)
            editor.commit()
        }

        /**
         * 終了予定時刻
         * @param context
         */
        fun setPunchOutDefault(context: Context, time: String) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            editor.putString("punchOutDefault", time)
            editor.commit()
        }

        /**
         * 出社予定時刻
         * @param context
         */
        fun getPunchInDefault(context: Context): String? {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            return preferences.getString("punchInDefault", null)
        }

        /**
         * 終了予定時刻
         * @param context
         */
        fun getPunchOutDefault(context: Context): String? {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            return preferences.getString("punchOutDefault", null)
        }

        /**
         * 出社予定メッセージ
         * @param context
         */
        fun setMessageDefault(context: Context, message: String) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            editor.putString("messageDefault", message)
            editor.commit()
        }

        /**
         * 出社予定メッセージ
         * @param context
         */
        fun getMessageDefault(context: Context): String? {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            return preferences.getString("messageDefault", null)
        }

        /**
         * 本日の登録情報の出社・出社状態を保存
         * @param context
         */
        fun setAttendanceState(context: Context, attendance: String) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            // clearLoginInfo removes this key, so after logout getAttendanceState returns null.
            editor.putString("attendance_state", attendance)
            editor.commit()
        }

        /**
         * 本日の登録情報の出社・出社状態を取得
         * @param context
         */
        fun getAttendanceState(context: Context): String? {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            return preferences.getString("attendance_state", null)
        }

        /**
         * 出社した日を保存
         * @param context
         */
        fun setWorkGoingToday(context: Context) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            // Only the instant of the call is stored. isWorkGoingToday compares it with today's
            // midnight, so the marker stops counting as today once local midnight passes, with no
            // reset needed.
            editor.putLong("work_going_today", System.currentTimeMillis())
            editor.commit()
        }

        /**
         * 退社した日を保存
         * @param context
         */
        fun setWorkLeavingToday(context: Context) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            // Uses the same scheme as the going marker under its own key, and isWorkLeavingToday
            // reads it back.
            editor.putLong("work_leaving_today", System.currentTimeMillis())
            editor.commit()
        }

        /**
         * 本日出社処理したかどうか
         * @param context
         */
        fun isWorkGoingToday(context: Context): Boolean {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val timestamp = preferences.getLong("work_going_today", -1)
            // -1 is the default for a key never written, so a user who has never checked in gets
            // false.
            if(timestamp < 0) return false
            val lastTime = Date(timestamp)
            val today = Date(midnight)
            // after is strict, so a timestamp of exactly 00:00:00.000 today does not count. For
            // example, a save at 08:30 today gives true, and a save at 23:00 yesterday gives
            // false.
            return lastTime.after(today)
        }

        /**
         * 本日退社処理したかどうか
         * @param context
         */
        fun isWorkLeavingToday(context: Context): Boolean {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val timestamp = preferences.getLong("work_leaving_today", -1)
            if(timestamp < 0) return false
            val lastTime = Date(timestamp)
            val today = Date(midnight)
            // Uses the same strict comparison as isWorkGoingToday, applied to the
            // work_leaving_today key.
            return lastTime.after(today)
        }

        /**
         * 本日出社時の健康情報送信済みかどうか
         * @param context
         */
        fun isSendHealthDataToday(context: Context): Boolean {
            val gson = Gson()
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            // PERSONALDATA holds a Gson-serialized JSON array of PersonalData; when the key is
            // absent, the result is false.
            val string = preferences.getString("PERSONALDATA", null)
            if (string != null) {
                // The TypeToken gives Gson the element type, so each entry becomes a PersonalData
                // rather than a generic map.
                val cachedList = gson.fromJson<ArrayList<PersonalData>>(
                    string,
                    object : TypeToken<List<PersonalData?>?>() {}.type
                )
                // Only the instant matters for before; Locale.JAPAN does not set the time zone,
                // which stays the device default.
                val today = Calendar.getInstance(Locale.JAPAN)
                today.timeInMillis = midnight
                for (i in cachedList.indices) {
                    val registDay = Calendar.getInstance(Locale.JAPAN)
                    // Every cached record needs a non-null timestamp, because the not-null
                    // assertion throws otherwise.
                    registDay.timeInMillis = cachedList[i].timestamp!!
                    // Returns at the first record registered after today's midnight; an empty
                    // list, or one with only older records, falls through to false.
                    if (today.before(registDay)) {
                        // 本日の日付がレコードの時刻より前＝本日登録済み
                        return true
                    }
                }
            }
            return false
        }

        /**
         * 本日の0:00:00時点のミリ秒取得
         * @return
         */
        private val midnight: Long
            /**
             * Recomputed on each read, so the value follows the current day in the device's
             * default time zone.
             */
            private get() {
                // Starts from now and zeroes the time fields, so 14:25:10.300 on a given day
                // becomes 00:00:00.000 on that same day.
                val c: Calendar = GregorianCalendar(Locale.JAPAN)
                c[Calendar.HOUR_OF_DAY] = 0
                c[Calendar.MINUTE] = 0
                c[Calendar.SECOND] = 0
                c[Calendar.MILLISECOND] = 0
                return c.timeInMillis
            }

        /**
         * 出勤申請（対象日 yyyyMMdd と申請理由）を送信し、結果をトーストで表示する。
         * 勤怠アカウントとパスワードは保存済みのものを ApiAccessBase が読む。
         */
        fun sendAttendancePunchIn(context: Context, view: View, account: String, password: String, date: String, text: String) {
            // The lambda captures date and text, and the request goes out only after
            // sendAttendanceApplication has read the stored token.
            sendAttendanceApplication(context, view) { token -> ApiAccessBase.punchIn(context, token, date, text) }
        }

        /**
         * 退勤申請（対象日 yyyyMMdd と退勤時間）を送信し、結果をトーストで表示する。
         */
        fun sendAttendanceLeaving(context: Context, view: View, account: String, password: String, date: String, text: String) {
            // Follows the same path as punch-in; only the ApiAccessBase call differs.
            sendAttendanceApplication(context, view) { token -> ApiAccessBase.punchOut(context, token, date, text) }
        }

        /**
         * The given view must contain kintaiProgressBar, because the result handler hides that bar
         * before showing the toast.
         */
        private fun sendAttendanceApplication(context: Context, view: View, send: (String) -> JSONObject?) {
            // 通信は別Thread、結果表示はUIスレッド
            Thread {
                // The network call runs off the main thread. When no token is stored, send is
                // never called and result stays null.
                val result = getToken(context)?.let(send)
                // Views and toasts must be touched on the main thread, so the outcome is posted to
                // the main Looper.
                Handler(Looper.getMainLooper()).post {
                    view.findViewById<ProgressBar>(R.id.kintaiProgressBar).visibility = View.GONE
                    // Only a status of exactly 200 counts as success. Any other status, a missing
                    // status or a null result shows ERR: followed by the error field, which prints
                    // as null when absent.
                    val message = if (result?.opt("status") == 200) "申請を送信しました。" else "ERR:${result?.opt("error")}"
                    val toast = Toast.makeText(context, message, Toast.LENGTH_LONG)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                }
            }.start()
        }

        /**
         * 翌営業日（today の翌日以降で土日・祝日でない最初の日）を yyyy/MM/dd で返す
         */
        fun getJpBusinessDay(today: LocalDate = LocalDate.now()): String {
            // Starts at tomorrow, so today itself is never returned, even when it is a business
            // day.
            var day = today.plusDays(1)
            // Example from Thursday 2024-05-02: 05-03 is a named holiday, 05-04 and 05-05 are
            // weekend days, and 05-06 is a substitute holiday because 05-05 was a Sunday holiday.
            // The result is 2024/05/07.
            while (day.dayOfWeek == DayOfWeek.SATURDAY || day.dayOfWeek == DayOfWeek.SUNDAY || isJpHoliday(day)) {
                day = day.plusDays(1)
            }
            // The output uses slashes, for example 2024/05/07.
            return day.format(DateTimeFormatter.ofPattern("yyyy/MM/dd"))
        }

        /**
         * 国民の祝日、振替休日（日曜の祝日に続く最初の平日）、国民の休日（祝日に挟まれた日）
         */
        private fun isJpHoliday(day: LocalDate): Boolean {
            if (isNamedJpHoliday(day)) return true
            // Substitute-holiday rule: walk back over the unbroken run of named holidays before
            // this day, and return true if any of them falls on a Sunday. For example, Sunday
            // 2024-02-11 makes Monday 02-12 a holiday.
            var before = day.minusDays(1)
            while (isNamedJpHoliday(before)) {
                if (before.dayOfWeek == DayOfWeek.SUNDAY) return true
                before = before.minusDays(1)
            }
            // The day between rule holds when this day is not a holiday itself but named holidays
            // lie on both sides. For example, 2026-09-22 falls between the third Monday 09-21 and
            // equinox day 09-23.
            return isNamedJpHoliday(day.minusDays(1)) && isNamedJpHoliday(day.plusDays(1))
        }

        private fun isNamedJpHoliday(day: LocalDate): Boolean {
            val d = day.dayOfMonth
            // 第n月曜日（ハッピーマンデー）
            val monday = if (day.dayOfWeek == DayOfWeek.MONDAY) (d - 1) / 7 + 1 else 0
            // Months with no entry, such as June and December, fall to false. Fixed dates are
            // compared directly, and moving ones go through the Monday ordinal or equinoxDay.
            return when (day.monthValue) {
                1 -> d == 1 || monday == 2
                2 -> d == 11 || d == 23
                // equinoxDay adds 0.242194 per year since 1980, subtracts (year - 1980) / 4 in
                // integer division and truncates. For 2024, 20.8431 + 10.6565 - 11 = 20.4996,
                // which gives March 20.
                3 -> d == equinoxDay(day.year, 20.8431)
                4 -> d == 29
                // The range 3..5 is inclusive, so three consecutive days match.
                5 -> d in 3..5
                7 -> monday == 3
                8 -> d == 11
                // The same formula with this base gives 23.2488 + 10.6565 - 11 = 22.9053 for 2024,
                // so September 22; a third Monday or the equinox day each matches.
                9 -> monday == 3 || d == equinoxDay(day.year, 23.2488)
                10 -> monday == 2
                11 -> d == 3 || d == 23
                else -> false
            }
        }

        // 春分の日・秋分の日（1980〜2099年の近似式）
        private fun equinoxDay(year: Int, base: Double): Int =
            (base + 0.242194 * (year - 1980) - (year - 1980) / 4).toInt()

        /**
         * サブドメインを省略したcovid19appのURLを渡す
         * @param context
         * @return
         */
        fun getCovid19AppURL(context: Context): String {
            // Returns the same fixed address for every context; nothing is read from preferences.
            return "https://health.portal.example/app"
        }
    }
}
