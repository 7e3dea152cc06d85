/*
 * Puts the health-score views in an error state: spinning stops, the label reads error, and the
 * circle shows E instead of a value.
 */
package jp.lorberex.healthreport

import android.widget.TextView
import at.grabner.circleprogress.CircleProgressView
import at.grabner.circleprogress.TextMode

fun showHealthScoreError(
    circleProgress: CircleProgressView,
    healthScoreText: TextView
) {
    circleProgress.stopSpinning()
    healthScoreText.text = "error"
    circleProgress.textMode = TextMode.TEXT
    circleProgress.text = "E"
    LogUtils.d(InputFragment.TAG, "health score get error")
}
