/*
 * Gives any View a click listener that ignores repeat taps by disabling the view for one second
 * after each click.
 */
package jp.lorberex.healthreport

import android.os.Handler
import android.view.View

// view拡張関数
fun <T : View>T.setSafeClickListener(listener: (T) -> Unit) {
    setOnClickListener { view ->
        view?: return@setOnClickListener
        view.isEnabled = false
        // Handler() binds to the looper of the thread handling the click.
        Handler().postDelayed({
            view.isEnabled = true
        }, CLICKABLE_DELAY_TIME)

        listener(view as T)
    }
}

//連打の間隔
private const val CLICKABLE_DELAY_TIME = 1000L
