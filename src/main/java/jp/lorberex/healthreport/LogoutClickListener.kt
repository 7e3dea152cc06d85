/*
 * Runs the fragment's logoutTask in a GlobalScope coroutine on each click, without blocking the
 * handler.
 */
package jp.lorberex.healthreport

import android.view.View
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class LogoutClickListener(val fragment: InputFragment) : View.OnClickListener {
    override fun onClick(view: View?) {
        GlobalScope.launch {
            fragment.logoutTask()
        }
    }
}
