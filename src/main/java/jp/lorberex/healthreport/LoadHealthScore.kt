/*
 * Puts the health-score circle into spinning mode with a loading label, pauses two seconds, then
 * hands both views to the fragment's getHealthScoreTask to fetch and show the score.
 */
package jp.lorberex.healthreport

import android.widget.TextView
import at.grabner.circleprogress.CircleProgressView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadHealthScore(
    fragment: InputFragment,
    circleProgress: CircleProgressView,
    healthScoreText: TextView
) {
    circleProgress.spin()
    circleProgress.setShowTextWhileSpinning(true) // Show/hide text in spinning mode
    withContext(Dispatchers.Main){
        healthScoreText.text = "loading.."
    }
    Thread.sleep(2000L)
    fragment.getHealthScoreTask(circleProgress, healthScoreText)
}
