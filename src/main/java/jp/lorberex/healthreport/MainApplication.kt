/*
 * Sets up the OneSignal push SDK once at process start, before any activity: notifications
 * received in the foreground still show as notifications, unsubscription follows disabled
 * notifications, and location prompting and sharing are off.
 */
package jp.lorberex.healthreport

import android.app.Application
import com.onesignal.OneSignal

class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        OneSignal.startInit(this)
            .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
            .autoPromptLocation(false)
            .unsubscribeWhenNotificationsAreDisabled(true)
            .init()
        // OneSignalから位置情報の取得をOFFにする
        OneSignal.setLocationShared(false)
    }
}
