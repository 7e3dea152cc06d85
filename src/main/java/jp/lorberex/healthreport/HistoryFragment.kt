/*
 * Shows a history of stored health records. When the view is created, it sets up a line chart and
 * fills it with body temperatures parsed from a JSON list kept in default shared preferences under
 * "PERSONALDATA". The same parse also sets the date-span text and binds the records, newest first,
 * to the list view. A color string from DataUtils sets the text and color of a circular status
 * indicator and opens a matching dialog. On each resume, the activity's shared toolbar is reset.
 */
package jp.lorberex.healthreport

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import at.grabner.circleprogress.CircleProgressView
import at.grabner.circleprogress.TextMode
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

/**
 * Chart and list references are bound in onViewCreated, so they must not be touched before the
 * view exists.
 */
class HistoryFragment : Fragment() {
    companion object {
        const val TAG = "HistoryFragment"
    }

    private lateinit var lineChart: LineChart
    private lateinit var listView: ListView
    /**
     * One typeface instance is shared by the legend and both chart axes so their text matches.
     */
    private val mTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
    private val chartDataCount = 20

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        LogUtils.d(TAG, "onResume")
        setupToolbarMenu()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_history, container, false)
    }

    /**
     * setupLineChart runs before data is assigned so axis limits and legend style are in place
     * when the chart first draws. lineData also fills the list and the span text as side effects,
     * so the view must already be inflated.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lineChart = view.findViewById(R.id.chart)
        setupLineChart()
        lineChart.data = lineData(view, chartDataCount, 100f)
        listView = view.findViewById(R.id.listView)
        val circleView: CircleProgressView = view.findViewById(R.id.circleView)
        circleView.spin()
        // Set Health Score
        setupHealthScore(circleView)
        val scoreText: TextView = view.findViewById(R.id.healthScoreText)
        setupHealthScoreText(scoreText)
    }
    /**
     * The color argument is a color resource id, not a color value; it is resolved through
     * resources to fill the custom title background. The OK button has an empty handler and only
     * closes the dialog.
     */
    private fun showHealthAlertDialog(title: String, msg: String, color: Int) {
        val iTitle = TextView(requireContext())
        iTitle.text = title
        iTitle.textSize = 24f
        iTitle.setTextColor(Color.WHITE)
        iTitle.setBackgroundColor(resources.getColor(color))
        iTitle.setPadding(20, 20, 20, 20)
        iTitle.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL

        val dlg = AlertDialog.Builder(requireContext())
            .setCustomTitle(iTitle)
            .setMessage(msg)
            .setPositiveButton("OK") { _, _ -> }
        dlg.show()
    }

    /**
     * Runs on every onViewCreated, so the dialog appears each time the view is rebuilt. Any color
     * string other than "red", "yellow" or "green" leaves the text unchanged and shows no dialog.
     */
    private fun setupHealthScoreText(scoreText: TextView) {
        val healthColor = DataUtils.getHealthColor(requireContext())

        if (healthColor == "red") {
            scoreText.text = "体調スコア"
            showHealthAlertDialog("出社禁止", """
                熱が高いため、出社を控えてください。
                速やかに上長への報告をお願いします。連絡方法については部署ごとに異なりますので、部門長の指示に従ってください。
                """.trimIndent(), R.color.scoreRed)
        } else if (healthColor == "yellow") {
            scoreText.text = "体調スコア"
            showHealthAlertDialog("確認", """
                出社判断を上長がおこないますので、速やかに上長への報告をお願いします。
                連絡方法については部署ごとに異なりますので、部門長の指示に従ってください。
                """.trimIndent(), R.color.scoreYellow)
        } else if (healthColor == "green") {
            scoreText.text = "体調スコア"
            showHealthAlertDialog("出社可能", """
                出社問題ありません
                出社予定の方は密を避けて出社を行なってください。
                """.trimIndent(), R.color.scoreGreen)
        }
    }

    /**
     * The circle is always set to the full value of 100, so only its label and bar color show the
     * status. An unmatched color string keeps the view's default label and color. The score is
     * read but not used.
     */
    private fun setupHealthScore(circleView: CircleProgressView) {
        // DataUtilsを使用して、健康スコアと健康ステータスを取得
        val healthScore = DataUtils.getHealthScore(requireContext())
        val healthColor = DataUtils.getHealthColor(requireContext())

        // サークルの進行状況を設定
        circleView.textMode = TextMode.TEXT
        circleView.value = 100f

        // 健康ステータスに応じてテキストと色を設定
        if (healthColor == "red") {
            circleView.setText("危険")
            circleView.setBarColor(resources.getColor(R.color.scoreRed))
        } else if (healthColor == "yellow") {
            circleView.setText("注意")
            circleView.setBarColor(resources.getColor(R.color.scoreYellow))
        } else if (healthColor == "green") {
            circleView.setText("通常")
            circleView.setBarColor(resources.getColor(R.color.scoreGreen))
        }
    }

    /**
     * The toolbar belongs to the activity and is shared across screens, so this clears any menu
     * items left by another fragment and sets this screen's title. It needs the activity layout to
     * contain toolbarBase, toolbar and toolbarTitle.
     */
    private fun setupToolbarMenu() {
        val toolbarLayout = requireActivity().findViewById<LinearLayout>(R.id.toolbarBase)
        val myToolbar = requireActivity().findViewById<Toolbar>(R.id.toolbar)
        val myToolbarTitle = requireActivity().findViewById<TextView>(R.id.toolbarTitle)
        myToolbar.menu.clear()
        myToolbarTitle.text = "体温と症状の履歴"
        toolbarLayout.visibility = View.VISIBLE
    }

    /**
     * Each stored record becomes one chart entry, with x as its index in stored order and y as its
     * body temperature. For example, temperatures 36.5, 37.0 and 36.8 become (0,36.5), (1,37.0)
     * and (2,36.8). If the preference is absent, it returns a data set with no entries and leaves
     * the list and span text untouched.
     */
    private fun lineData(view: View, count: Int, range: Float): LineData {
        val values = ArrayList<Entry>()

        val gson = Gson()
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        preferences.getString("PERSONALDATA", null)?.let { str ->
            val dataList = gson.fromJson<Any>(
                str, object : TypeToken<List<PersonalData>>() {}.type
            ) as ArrayList<PersonalData>

            for (i in 0 until dataList.size) {
                // The !! throws if a stored record lacks a body temperature. The same applies to
                // timestamp below.
                val value = dataList[i].bodyTemp!!
                values.add(Entry(i.toFloat(), value))
            }

            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN)
            // The span uses the first and last records in stored order, not the sorted order, so
            // it matches the chart's left-to-right order.
            val startDatePeriod = sdf.format(Date(dataList[0].timestamp!!))
            val lastDatePeriod = sdf.format(Date(dataList[dataList.size - 1].timestamp!!))
            val span_date : TextView = view.findViewById(R.id.dateSpanText)
            span_date.text = "$startDatePeriod to $lastDatePeriod"

            // Sort the dataList based on timestamp in descending order (newest first)
            val sortedDataList = dataList.sortedByDescending { it.timestamp }

            // Set up the custom adapter
            val adapter = HistoryAdapter(requireContext(), sortedDataList)
            val listView: ListView = view.findViewById(R.id.listView)
            listView.adapter = adapter
        }

        val set1 = LineDataSet(values, "体温の推移").apply {
            axisDependency = YAxis.AxisDependency.LEFT
            color = Color.BLACK
            highLightColor = Color.GREEN
            setDrawCircles(true)
            setDrawCircleHole(true)
            setDrawValues(false)
            lineWidth = 2f
        }
        return LineData(set1)
    }

    /**
     * The X axis hides labels because x values are list indices, not times. Only horizontal drag
     * and scale are enabled, since pinch zoom is off. The left Y axis is fixed from 32 to 42 with
     * a red limit line at 37.5, and the right axis is hidden.
     */
    private fun setupLineChart() {
        lineChart.description.isEnabled = false

        lineChart.isTouchEnabled = true
        lineChart.isDragEnabled = true
        lineChart.isScaleXEnabled = true
        lineChart.setPinchZoom(false)
        lineChart.setDrawGridBackground(false)

        val legend = lineChart.legend
        legend.form = Legend.LegendForm.LINE
        legend.typeface = mTypeface
        legend.textSize = 11f
        legend.textColor = Color.BLACK
        legend.verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
        legend.horizontalAlignment = Legend.LegendHorizontalAlignment.LEFT
        legend.orientation = Legend.LegendOrientation.HORIZONTAL
        legend.setDrawInside(false)

        lineChart.axisRight.isEnabled = false
        // X軸のラベルは表示しない
        lineChart.xAxis.apply {
            typeface = mTypeface
            setDrawLabels(false)
            setDrawGridLines(true)
        }
        val yc = lineChart.axisLeft.apply {
            typeface = mTypeface
            textColor = Color.BLACK
            setDrawGridLines(true)
        }

        val ll = LimitLine(37.5f, "37.5度ライン").apply {
            lineWidth = 3f
            lineColor = Color.RED
        }
        yc.addLimitLine(ll)
        yc.axisMaximum = 42f
        yc.axisMinimum = 32f
    }

    /**
     * The layout resource passed to ArrayAdapter is 0 because getView inflates history_line itself
     * instead of relying on the default layout.
     */
    class HistoryAdapter(context: Context, objects: List<PersonalData>)
        : ArrayAdapter<PersonalData>(context, 0, objects) {
        private val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled row is reused when the ListView provides one, and only its text fields
            // are rewritten.
            val rowView = convertView ?: inflater.inflate(R.layout.history_line, parent, false)

            val dataPoint = getItem(position) as PersonalData
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN)
            // The timestamp is passed as a number, which SimpleDateFormat treats as epoch
            // milliseconds.
            val formattedDate = sdf.format(dataPoint.timestamp)
            rowView.findViewById<TextView>(R.id.historyDateText)?.text = formattedDate
            rowView.findViewById<TextView>(R.id.historyBodyTempText)?.text = dataPoint.bodyTemp.toString()

            // A null symptoms value is shown as "--".
            rowView.findViewById<TextView>(R.id.historySymptomText)?.text = dataPoint.symptoms?.toString() ?: "--"


            return rowView
        }
    }

}
