/*
 * When a OneSignal subscription change ends in the subscribed state, this waits three seconds in a
 * GlobalScope coroutine, then passes the new state's userId to the fragment's
 * registerPushTokenTask.
 */
package jp.lorberex.healthreport

import com.onesignal.OSSubscriptionObserver
import com.onesignal.OSSubscriptionStateChanges
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class InputFragmentSubscriptionObserver(val fragment: InputFragment) :
    OSSubscriptionObserver {
    override fun onOSSubscriptionChanged(stateChanges: OSSubscriptionStateChanges) {
        if (stateChanges.to.subscribed) {
            GlobalScope.launch {
                // This blocks the coroutine's thread.
                Thread.sleep(3000L)
                val userid = stateChanges.to.userId
                fragment.registerPushTokenTask(userid)
            }
        }
    }
}
