/*
 * One Robolectric test puts two PersonalData records and a yellow health colour straight into the
 * default shared preferences. It then opens history from the input screen and checks the chart,
 * the date-span text, the list rows, and the colour circle with its dialog. The portal is started
 * in a field initializer and stopped after the test.
 */
package jp.lorberex.healthreport

import android.Manifest
import android.view.View
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.preference.PreferenceManager
import at.grabner.circleprogress.CircleProgressView
import com.github.mikephil.charting.charts.LineChart
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    private val portal = startPortal()

    @After
    fun tearDown() = portal.stop()

    @Test
    fun historyShowsChartListSpanAndColourDialog() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        signIn("taro@lorberex.example", "password01")
        // The two timestamps are exactly one day apart (86,400,000 ms). The newer record has no
        // symptoms set, and the list shows that as "--".
        val older = PersonalData().apply { bodyTemp = 36.5f; timestamp = 1_700_000_000_000; symptoms = "咳" }
        val newer = PersonalData().apply { bodyTemp = 37.8f; timestamp = 1_700_086_400_000 }
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("PERSONALDATA", Gson().toJson(listOf(older, newer)))
            .putString("healthColor", "yellow").commit()

        val activity = inputScreen()
        activity.findViewById<ImageButton>(R.id.historyLaunchButton).performClick()
        waitFor { activity.destination() == R.id.historyFragment }
        assertEquals("体温と症状の履歴", activity.toolbarTitle())

        val values = activity.findViewById<LineChart>(R.id.chart).data.dataSets[0].values
        // The chart keeps the stored order, oldest first, whereas the list puts the newest record
        // at position 0.
        assertEquals(listOf(36.5f, 37.8f), values.map { it.y })
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN)
        assertEquals(format.format(older.timestamp) + " to " + format.format(newer.timestamp),
            activity.findViewById<TextView>(R.id.dateSpanText).text.toString())

        val list = activity.findViewById<ListView>(R.id.listView)
        val first = list.adapter.getView(0, null, list)
        assertEquals("37.8", first.findViewById<TextView>(R.id.historyBodyTempText).text.toString())
        assertEquals("--", first.findViewById<TextView>(R.id.historySymptomText).text.toString())
        assertEquals("咳", list.adapter.getView(1, null, list).findViewById<TextView>(R.id.historySymptomText).text.toString())

        // The yellow colour maps to the caution label and the scoreYellow bar colour, and the
        // latest dialog holds exactly one view with the confirm text.
        assertEquals("注意", activity.findViewById<CircleProgressView>(R.id.circleView).text)
        assertEquals(app.getColor(R.color.scoreYellow), activity.findViewById<CircleProgressView>(R.id.circleView).barColor)
        val title = ArrayList<View>()
        ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(title, "確認", View.FIND_VIEWS_WITH_TEXT)
        assertEquals(1, title.size)
    }
}
