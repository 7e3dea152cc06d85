/*
 * Wraps each server endpoint in a blocking method. The method builds a JSON body, POSTs it to
 * DataUtils.getBaseURL plus a fixed path, and returns the reply parsed as a JSONObject. Each
 * method takes the stored account, attendance credentials or base URL from DataUtils, fills a
 * JSONObject, sends it through a new OkHttpClient and parses the reply body. Any exception during
 * the send or the parse is logged and becomes a null return, so a network failure and a malformed
 * reply look the same to the caller. The HTTP status code is never used to pick the result, so
 * callers must read success or error from the returned JSON itself.
 */
package jp.lorberex.healthreport

import android.content.Context
import android.location.Location

import com.onesignal.OneSignal

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * Has no instance state. Every member sits in the companion, so callers use it as
 * ApiAccessBase.signIn(...) and so on, without creating an object.
 */
class ApiAccessBase {
    companion object {
        /**
         * Tag passed to LogUtils for every debug and error line written by these methods.
         */
        const val TAG = "ApiAccessBase"

        /**
         * Each path is joined to the base URL by plain string concatenation, with no separator
         * added. The base URL therefore has to end with a slash, or the path is fused onto its
         * last segment.
         */
        const val SIGNIN_PATH = "api/signIn"
        const val REFRESH_TOKEN_PATH = "api/refreshToken"
        const val SIGNOUT_PATH = "api/signOut"
        const val PASSCHANGE_PATH = "api/changePassword"
        const val REPORT_PATH = "api/reporting"
        const val ATTENDANCE_PUNCHIN_PATH = "api/punchIn"
        const val ATTENDANCE_PUNCHOUT_PATH = "api/punchOut"
        const val WORKGOING_PATH = "api/workGoing"
        const val WORKLEAVING_PATH = "api/workLeaving"
        const val HEALTH_SCORE_PATH = "api/getScore"
        const val PUSHTOKEN_REGIST_PATH = "api/registerPushToken"
        const val BEACON_REGIST_PATH = "api/registerBeacon"
        const val BEACON_CONTACT_PATH = "api/getNumberContacts"

        /**
         * Applied separately to the connect, write and read phases. No whole-call timeout is set,
         * so one request can take well over 30000 ms in total, for example a slow connect followed
         * by a slow read.
         */
        const val HTTP_REQUEST_TIMEOUT_MS = 30000

        /**
         * Content type for every request body here. All requests are POSTs of UTF-8 JSON,
         * including the ones that only fetch data.
         */
        private val JSON =
            MediaType.get("application/json; charset=utf-8")

        /**
         * Builds a new client on every call, so no connection pool or cache is shared between
         * requests. retryOnConnectionFailure lets OkHttp quietly retry some connection failures
         * before execute() gives up.
         */
        private fun getHttpObject(): OkHttpClient {
            val client = OkHttpClient.Builder()
                .connectTimeout(HTTP_REQUEST_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
                .writeTimeout(HTTP_REQUEST_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
                .readTimeout(HTTP_REQUEST_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .build()

            return client;
        }

        /**
         * Sends the credentials entered by the user rather than stored ones, because no account
         * exists yet at sign-in. The returned JSON is presumably where the caller gets the tokens
         * that the other methods need.
         */
        fun signIn(context: Context, account: String, password: String): JSONObject? {
            val baseURL = DataUtils.getBaseURL(context)
            val json = JSONObject()
            json.put("account", account)
            json.put("password", password)
            json.put("device", "android")
            // The same fixed client version string is sent by signIn, refreshToken, signOut,
            // changePassword and reporting. Changing it in one place leaves the other methods
            // sending the old value.
            json.put("version", "2.5.1_50")

            val body = RequestBody.create(JSON, json.toString())
            val requestBuilder = Request.Builder()
            val url = baseURL + SIGNIN_PATH
            requestBuilder.url(url)
            requestBuilder.post(body)
            val request = requestBuilder.build()
            var respStr: JSONObject? = null

            try {
                // execute() blocks the calling thread until the reply arrives or a timeout fires.
                // On Android's main thread it throws NetworkOnMainThreadException, which the catch
                // below turns into a null result, so these methods must be called from a
                // background thread.
                val response = getHttpObject().newCall(request).execute()
                LogUtils.d(TAG, "code=" + response.code())
                // Reads and parses the body whatever the status code is, so a 4xx or 5xx reply
                // whose body is a JSON object is returned like a success. A body that is empty or
                // not a JSON object throws, and the method returns null.
                respStr = JSONObject(response.body()?.string())
                response.close()
                LogUtils.d(TAG, respStr.toString())
            } catch (e: Exception) {
                LogUtils.d(TAG, e.toString())
                respStr = null
            }
            return respStr
        }

        /**
         * Takes the refresh token as an argument but reads the account from storage. If nothing is
         * stored for the account, the request carries whatever DataUtils.getAccount returns for
         * that case.
         */
        fun refreshToken(context: Context, refreshToken: String): JSONObject? {
            val account = DataUtils.getAccount(context)
            val baseURL = DataUtils.getBaseURL(context)
            val json = JSONObject()
            json.put("refreshToken", refreshToken)
            json.put("account", account)
            json.put("device", "android")
            json.put("version", "2.5.1_50")

            val body = RequestBody.create(JSON, json.toString())
            val requestBuilder = Request.Builder()
            val url = baseURL + REFRESH_TOKEN_PATH
            requestBuilder.url(url)
            requestBuilder.post(body)
            val request = requestBuilder.build()
            var respStr: JSONObject? = null

            try {
                val response = getHttpObject().newCall(request).execute()

                respStr = JSONObject(response.body()?.string())
                response.close()
                LogUtils.d(TAG, respStr.toString())
            } catch (e: Exception) {
                LogUtils.d(TAG, e.toString())
                respStr = null
            }
            return respStr
        }

        /**
         * Sends the access token with the stored account. Unlike the other methods, it does not
         * log the reply on success.
         */
        fun signOut(context: Context, token: String): JSONObject? {
            val account = DataUtils.getAccount(context)
            val baseURL = DataUtils.getBaseURL(context)
            val json = JSONObject()
            json.put("token", token)
            json.put("account", account)
            json.put("device", "android")
            json.put("version", "2.5.1_50")

            val body = RequestBody.create(JSON, json.toString())
            val requestBuilder = Request.Builder()
            val url = baseURL + SIGNOUT_PATH
            requestBuilder.url(url)
            requestBuilder.post(body)
            val request = requestBuilder.build()
            var respStr: JSONObject? = null

            try {
                val response = getHttpObject().newCall(request).execute()
                respStr = JSONObject(response.body()?.string())
                response.close()
            } catch (e: Exception) {
                LogUtils.d(TAG, e.toString())
                respStr = null
            }
            return respStr
        }

        /**
         * startDate is sent unchanged as observationStartDate. No format is checked here, so the
         * caller must pass the string form the server expects.
         */
        fun changePassword(context: Context, token: String, password: String, startDate: String): JSONObject? {
            val account = DataUtils.getAccount(context)
            val baseURL = DataUtils.getBaseURL(context)
            val json = JSONObject()
            json.put("token", token)
            json.put("password", password)
            json.put("observationStartDate", startDate)
            json.put("account", account)
            json.put("device", "android")
            json.put("version", "2.5.1_50")

            val body = RequestBody.create(JSON, json.toString())
            val requestBuilder = Request.Builder()
            val url = baseURL + PASSCHANGE_PATH
            requestBuilder.url(url)
            requestBuilder.post(body)
            val request = requestBuilder.build()
            var respStr: JSONObject? = null

            try {
                val response = getHttpObject().newCall(request).execute()
                respStr = JSONObject(response.body()?.string())
                response.close()
                LogUtils.d(TAG, respStr.toString())
            } catch (e: Exception) {
                LogUtils.d(TAG, e.toString())
                respStr = null
            }
            return respStr
        }

        /**
         * Builds the daily report from the caller's raw values. Only bodyTemp is converted here,
         * and a location is attached only for one attendance state.
         */
        fun reporting(context: Context, token: String, datetime: String, location: Location?, bodyTemp: String, symptom: ArrayList<String>, comment: String, attState: String): JSONObject? {
            val account = DataUtils.getAccount(context)
            val baseURL = DataUtils.getBaseURL(context)
            // The symptom list becomes a JSON array of strings. An empty list is sent as [], not
            // left out.
            val symtomsObj = JSONArray(symptom)
            val json = JSONObject()
            json.put("token", token)
            json.put("dateTime", datetime)
            // The temperature is sent as a number: "36.5" becomes 36.5. A string that is not a
            // number throws NumberFormatException here, outside the try, so that error reaches the
            // caller instead of producing null.
            json.put("bodyTemperature", bodyTemp.toFloat())
            // Coordinates are added only when a location exists and attState equals
            // DataUtils.ATTENDANCE_STATE_OFFICE. With any other state, or a null location, the lat
            // and lng keys are missing from the body. Both conditions are evaluated before the
            // check, because `and` does not short-circuit.
            if ((null != location) and attState.equals(DataUtils.ATTENDANCE_STATE_OFFICE)) {
                // The safe call is needed only because location is still typed as nullable here.
                // The condition above has already ruled out null on this path.
                json.put("lat", location?.latitude)
                json.put("lng", location?.longitude)
            }
            json.put("symptom", symtomsObj)
            json.put("comment", comment)
            json.put("account", account)
            json.put("device", "android")
            json.put("version", "2.5.1_50")
            json.put("attendance", attState)


            // Logs the full report body, including comment and symptoms, before it is sent.
            LogUtils.d(TAG, "REPORT=" + json.toString())

            val body = RequestBody.create(JSON, json.toString())
            val requestBuilder = Request.Builder()
            val url = baseURL + REPORT_PATH
            requestBuilder.url(url)
            requestBuilder.post(body)
            val request = requestBuilder.build()
            var respStr: JSONObject? = null

            try {
                val response = getHttpObject().newCall(request).execute()
                respStr = JSONObject(response.body()?.string())
                response.close()
                LogUtils.d(TAG, respStr.toString())
            } catch (e: Exception) {
                LogUtils.d(TAG, e.toString())
                respStr = null
            }
            return respStr
        }

        /**
         * Signs in to the attendance service with the stored attendance account and password, not
         * the sign-in account. The time and message are passed through unchanged.
         */
        fun punchIn(context: Context, token: String, datetime: String, message: String): JSONObject? {
            val attendanceAccount = DataUtils.getAttendanceAccount(context)
            val attendancePassword = DataUtils.getAttendancePassword(context)
            val baseURL = DataUtils.getBaseURL(context)
            val json = JSONObject()
            json.put("token", token)
            json.put("attendanceAccount", attendanceAccount)
            json.put("attendancePassword", attendancePassword)
            json.put("time", datetime)
            json.put("message", message)

            // the password is left out of the log
            val logJson = JSONObject(json.toString())
            logJson.remove("attendancePassword")
            LogUtils.d(TAG, "ATT=" + logJson.toString())

            val body = RequestBody.create(JSON, json.toString())
            val requestBuilder = Request.Builder()
            val url = baseURL + ATTENDANCE_PUNCHIN_PATH
            requestBuilder.url(url)
            requestBuilder.post(body)
            val request = requestBuilder.build()
            var respStr: JSONObject? = null

            try {
                val response = getHttpObject().newCall(request).execute()
                respStr = JSONObject(response.body()?.string())
                response.close()
                LogUtils.d(TAG, respStr.toString())
            } catch (e: Exception) {
                // Attendance and later endpoints log failures at error level, while the earlier
                // account methods use debug level.
                LogUtils.e(TAG, e.toString())
                respStr = null
            }
            return respStr
        }

        /**
         * Same request shape as punchIn. Only the endpoint path differs.
         */
        fun punchOut(context: Context, token: String, datetime: String, message: String): JSONObject? {
            val attendanceAccount = DataUtils.getAttendanceAccount(context)
            val attendancePassword = DataUtils.getAttendancePassword(context)
            val baseURL = DataUtils.getBaseURL(context)
            val json = JSONObject()
            json.put("token", token)
            json.put("attendanceAccount", attendanceAccount)
            json.put("attendancePassword", attendancePassword)
            json.put("time", datetime)
            json.put("message", message)

            // the password is left out of the log
            val logJson = JSONObject(json.toString())
            logJson.remove("attendancePassword")
            LogUtils.d(TAG, "ATT=" + logJson.toString())

            val body = RequestBody.create(JSON, json.toString())
            val requestBuilder = Request.Builder()
            val url = baseURL + ATTENDANCE_PUNCHOUT_PATH
            requestBuilder.url(url)
            requestBuilder.post(body)
            val request = requestBuilder.build()
            var respStr: JSONObject? = null

            try {
                val response = getHttpObject().newCall(request).execute()
                respStr = JSONObject(response.body()?.string())
                response.close()
                LogUtils.d(TAG, respStr.toString())
            } catch (e: Exception) {
                LogUtils.e(TAG, e.toString())
                respStr = null
            }
            return respStr
        }

        /**
         * Sends only the token and the stored attendance credentials. No time or message is
         * included, unlike punchIn and punchOut.
         */
        fun workGoing(context: Context, token: String): JSONObject? {
            val attendanceAccount = DataUtils.getAttendanceAccount(context)
            val attendancePassword = DataUtils.getAttendancePassword(context)
            val baseURL = DataUtils.getBaseURL(context)
            val json = JSONObject()
            json.put("token", token)
            json.put("attendanceAccount", attendanceAccount)
            json.put("attendancePassword", attendancePassword)

            // the password is left out of the log
            val logJson = JSONObject(json.toString())
            logJson.remove("attendancePassword")
            LogUtils.d(TAG, "ATT=" + logJson.toString())

            val body = RequestBody.create(JSON, json.toString())
            val requestBuilder = Request.Builder()
            val url = baseURL + WORKGOING_PATH
            requestBuilder.url(url)
            requestBuilder.post(body)
            val request = requestBuilder.build()
            var respStr: JSONObject? = null

            try {
                val response = getHttpObject().newCall(request).execute()
                respStr = JSONObject(response.body()?.string())
                response.close()
                LogUtils.d(TAG, respStr.toString())
            } catch (e: Exception) {
                LogUtils.e(TAG, e.toString())
                respStr = null
            }
            return respStr
        }

        /**
         * Same body as workGoing. Only the endpoint path differs.
         */
        fun workLeaving(context: Context, token: String): JSONObject? {
            val attendanceAccount = DataUtils.getAttendanceAccount(context)
            val attendancePassword = DataUtils.getAttendancePassword(context)
            val baseURL = DataUtils.getBaseURL(context)
            val json = JSONObject()
            json.put("token", token)
            json.put("attendanceAccount", attendanceAccount)
            json.put("attendancePassword", attendancePassword)

            // the password is left out of the log
            val logJson = JSONObject(json.toString())
            logJson.remove("attendancePassword")
            LogUtils.d(TAG, "ATT=" + logJson.toString())

            val body = RequestBody.create(JSON, json.toString())
            val requestBuilder = Request.Builder()
            val url = baseURL + WORKLEAVING_PATH
            requestBuilder.url(url)
            requestBuilder.post(body)
            val request = requestBuilder.build()
            var respStr: JSONObject? = null

            try {
                val response = getHttpObject().newCall(request).execute()
                respStr = JSONObject(response.body()?.string())
                response.close()
                LogUtils.d(TAG, respStr.toString())
            } catch (e: Exception) {
                LogUtils.e(TAG, e.toString())
                respStr = null
            }
            return respStr
        }

        /**
         * The body holds only the token, with no account, device or version keys. The server must
         * identify the user from the token alone.
         */
        fun getHealthScore(context: Context, token: String): JSONObject? {
            val baseURL = DataUtils.getBaseURL(context)
            val json = JSONObject()
            json.put("token", token)

            LogUtils.d(TAG, "HEL=" + json.toString())

            val body = RequestBody.create(JSON, json.toString())
            val requestBuilder = Request.Builder()
            val url = baseURL + HEALTH_SCORE_PATH
            requestBuilder.url(url)
            requestBuilder.post(body)
            val request = requestBuilder.build()
            var respStr: JSONObject? = null

            try {
                val response = getHttpObject().newCall(request).execute()
                // Logs the response object's summary before the body is read. The body can be read
                // only once, so it must be read after this call, not logged here.
                LogUtils.d(TAG, "HEL RESP=" + response.toString())
                respStr = JSONObject(response.body()?.string())
                response.close()

                LogUtils.d(TAG, respStr.toString())
            } catch (e: Exception) {
                LogUtils.e(TAG, e.toString())
                respStr = null
            }
            return respStr
        }

        /**
         * Posts the push token together with the access token and stored account, so the server
         * can link push delivery to this user. A null pushToken cannot be passed because the
         * parameter is non-null.
         */
        fun registerNotificationToken(context: Context, token: String, pushToken: String): JSONObject? {
            val account = DataUtils.getAccount(context)
            val baseURL = DataUtils.getBaseURL(context)
            val json = JSONObject()
            json.put("account", account)
            json.put("token", token)
            // The value is stored exactly as given. An empty string is sent as an empty string,
            // not left out.
            json.put("pushToken", pushToken)

            LogUtils.d(TAG, "PSH=" + json.toString())

            val body = RequestBody.create(JSON, json.toString())
            val requestBuilder = Request.Builder()
            val url = baseURL + PUSHTOKEN_REGIST_PATH
            requestBuilder.url(url)
            requestBuilder.post(body)
            val request = requestBuilder.build()
            var respStr: JSONObject? = null

            try {
                val response = getHttpObject().newCall(request).execute()
                LogUtils.d(TAG, "PSH_RESP" + response.toString())
                respStr = JSONObject(response.body()?.string())
                response.close()

                LogUtils.d(TAG, respStr.toString())
            } catch (e: Exception) {
                LogUtils.e(TAG, e.toString())
                respStr = null
            }
            return respStr
        }

        /**
         * The caller's JSONArray is inserted under "list" unchanged, so its element format is
         * defined entirely by the caller. An empty array is sent as [].
         */
        fun registerBeaconData(context: Context, token: String, beaconData: JSONArray): JSONObject? {
            val account = DataUtils.getAccount(context)
            val baseURL = DataUtils.getBaseURL(context)
            val json = JSONObject()
            json.put("account", account)
            json.put("token", token)
            json.put("list", beaconData)

            // Logs the whole beacon list, so a large array produces one log line of matching size.
            LogUtils.d(TAG, "BEA=" + json.toString())

            val body = RequestBody.create(JSON, json.toString())
            val requestBuilder = Request.Builder()
            val url = baseURL + BEACON_REGIST_PATH
            requestBuilder.url(url)
            requestBuilder.post(body)
            val request = requestBuilder.build()
            var respStr: JSONObject? = null

            try {
                val response = getHttpObject().newCall(request).execute()
                LogUtils.d(TAG, "BEA_RESP" + response.toString())
                respStr = JSONObject(response.body()?.string())
                response.close()

                LogUtils.d(TAG, respStr.toString())
            } catch (e: Exception) {
                LogUtils.e(TAG, e.toString())
                respStr = null
            }
            return respStr
        }

        /**
         * Like getHealthScore, this sends only the token and leaves the meaning of the returned
         * fields to the caller.
         */
        fun getNumberContacts(context: Context, token: String): JSONObject? {
            val baseURL = DataUtils.getBaseURL(context)
            val json = JSONObject()
            json.put("token", token)

            LogUtils.d(TAG, "CONT=" + json.toString())

            val body = RequestBody.create(JSON, json.toString())
            val requestBuilder = Request.Builder()
            val url = baseURL + BEACON_CONTACT_PATH
            requestBuilder.url(url)
            requestBuilder.post(body)
            val request = requestBuilder.build()
            var respStr: JSONObject? = null

            try {
                val response = getHttpObject().newCall(request).execute()
                LogUtils.d(TAG, "CONT_RESP" + response.toString())
                respStr = JSONObject(response.body()?.string())
                response.close()

                LogUtils.d(TAG, respStr.toString())
            } catch (e: Exception) {
                LogUtils.e(TAG, e.toString())
                respStr = null
            }
            return respStr
        }

        // 配信のためのプッシュ通信に必要なOne Signal Player ID の取得
        fun getOneSignalPlayerId(): String? {
            // Reads the current subscription state from the OneSignal SDK and returns its userId
            // unchanged. The method does not wait or retry while the id is still missing.
            val status = OneSignal.getPermissionSubscriptionState()
            // Null until the push SDK has registered the device.
            return status.subscriptionStatus.userId
        }
    }

}
