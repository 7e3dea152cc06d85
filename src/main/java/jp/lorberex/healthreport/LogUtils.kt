/*
 * Wraps android.util.Log so that verbose, debug, info and error messages are written only in debug
 * builds, and calls in release builds do nothing.
 */
package jp.lorberex.healthreport

import android.util.Log

class LogUtils {
    companion object {
        fun v(TAG: String, message: String) {
            // The caller still builds the message string before the call, even in release builds
            // where nothing is logged.
            if (BuildConfig.DEBUG) {
                Log.v(TAG, message)
            }
        }
        fun d(TAG: String, message: String) {
            if (BuildConfig.DEBUG) {
                Log.d(TAG, message)
            }
        }
        fun i(TAG: String, message: String) {
            if (BuildConfig.DEBUG) {
                Log.i(TAG, message)
            }
        }
        fun e(TAG: String, message: String) {
            if (BuildConfig.DEBUG) {
                Log.e(TAG, message)
            }
        }
    }
}
