/*
 * Defines two fragments that both inflate fragment_contact_list: ContactListFragment only sets up
 * the shared activity toolbar, while contactListFragment also fills a line chart and a list with
 * contact counts. In contactListFragment, onViewCreated finds the chart and list, styles the
 * chart, then starts a coroutine that reads the stored token and calls
 * ApiAccessBase.getNumberContacts off the main thread. Back on Main, a status of 200 feeds the
 * same "list" JSON array into both the list adapter and the chart data. Any exception on that path
 * is caught and ignored, so the chart keeps its loading text. Both views must be assigned before
 * the coroutine runs, because the coroutine writes to them.
 */
package com.lorberex.healthchecker

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import java.text.SimpleDateFormat
import java.util.Locale
import jp.lorberex.healthreport.ApiAccessBase
import jp.lorberex.healthreport.DataUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

// TODO: Rename parameter arguments, choose names that match
// the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
private const val ARG_PARAM1 = "param1"
/**
 * Argument keys private to this file; newInstance writes them and onCreate reads them back with
 * the same strings.
 */
private const val ARG_PARAM2 = "param2"


/**
 * A simple [Fragment] subclass.
 * Use the [ContactListFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ContactListFragment : Fragment() {
    /**
     * Copied from the arguments in onCreate; they stay null when the fragment is created without
     * newInstance or without those keys.
     */
    private var param1: String? = null
    private var param2: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }


    /**
     * The toolbar belongs to the activity and other screens put their own menus on it, so it is
     * set up again each time this fragment becomes visible.
     */
    override fun onResume() {
        super.onResume()
        setupToolbarMenu()
    }

    private fun setupToolbarMenu() {

        val toolbar_base: LinearLayout = requireActivity().findViewById(R.id.toolbarBase)
        val toolbar: Toolbar = requireActivity().findViewById(R.id.toolbar)
        val toolbarTitle: TextView = requireActivity().findViewById(R.id.toolbarTitle)
        // inflateMenu adds items to whatever menu is already there, so clearing first removes the
        // previous screen's items.
        toolbar.menu.clear()
        toolbar.inflateMenu(R.menu.contact_option_menu)

        toolbarTitle.text = "新型コロナ接触確認アプリ"

        toolbar_base.visibility = View.VISIBLE

    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_contact_list, container, false)
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment ContactListFragment.
         */
        // TODO: Rename and change types and number of parameters
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            ContactListFragment().apply {
                // Arguments go into a Bundle so that the framework can restore them when it
                // recreates the fragment.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}

/**
 * Contact-count screen: a chart of the daily counts in server order, and a list of the same days
 * sorted newest first.
 */
class contactListFragment : Fragment() {
    // TODO: Rename and change types of parameters
    private var param1: String? = null
    private var param2: String? = null

    /**
     * Assigned in onViewCreated; reading either before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var lineChart: LineChart
    private lateinit var listView: ListView

    /**
     * One sans-serif typeface, shared by the legend and both axes in setupLineChart.
     */
    private var mTypeface: Typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onResume() {
        super.onResume()
        setupToolbarMenu()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_contact_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lineChart = view.findViewById(R.id.contactChart)
        // The chart is configured before any data exists, so its no-data text "読み込み中です.." shows
        // until the request finishes.
        setupLineChart()

        listView = view.findViewById(R.id.contactListView)

        // GlobalScope is not tied to the fragment's lifecycle. If the fragment is gone when the
        // coroutine runs, requireContext() throws, and the catch in getContactListTask takes that
        // exception.
        GlobalScope.launch {
            getContactListTask()
        }
    }

    /**
     * Reads the token and calls the API on the coroutine's background dispatcher, then switches to
     * Main because views may only be touched on the UI thread. A null token fails at the !! and
     * lands in the empty catch. A null response, or any status other than the integer 200, leaves
     * both views as they are.
     */
    internal suspend fun getContactListTask(){
        try{
            var token = DataUtils.getToken(requireContext())
            var jsonObj = ApiAccessBase.getNumberContacts(requireContext(), token!!)
            withContext(Dispatchers.Main){

                jsonObj?.let{ jObj ->
                    if (jObj.get("status") == 200){
                        // One array feeds both views, but the list re-sorts it by date while the
                        // chart keeps array order.
                        var arr = jObj.getJSONArray("list")

                        val adapter =getListAdapter(arr)
                        val chartData = getChartData(arr)
                        listView.adapter = adapter
                        lineChart.data = chartData
                        lineChart.invalidate()
                    }
                }
            }
        }  catch (e: Exception){

        }
    }

    /**
     * Turns each element's "date" (yyyy-MM-dd, parsed in the default time zone) into a timestamp
     * at the start of that day, and takes "number" as the count. A date that cannot be parsed
     * throws ParseException, which getContactListTask catches, so neither view is filled.
     */
    internal fun getListAdapter(jarr: JSONArray): ContactListAdapter{
        var contactDataList = mutableListOf<ContactData>()
        for(i in 0 until jarr.length()) {
            var json = jarr.getJSONObject(i)
            var data = ContactData()

            val d = SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN).parse(json.getString("date"))
            data.timestamp = d!!.time
            data.numOfContacts = json.getInt("number")
            contactDataList.add(data)
        }

        // sortedByDescending returns a new list with the latest day first. For example, counts for
        // two consecutive days appear with the later day on top.
        return ContactListAdapter(requireContext(), contactDataList.sortedByDescending{ it.timestamp })
    }

    /**
     * Uses the array index as x and "number" as y. For example, [{number:2},{number:5}] gives the
     * points (0,2) and (1,5), so x is the position in the array and not a date.
     */
    internal fun getChartData(jarr: JSONArray): LineData{
        val entries = mutableListOf<Entry>()

        for(i in 0 until jarr.length()) {
            val json = jarr.getJSONObject(i)
            entries.add(Entry(i.toFloat(), json.getInt("number").toFloat()))
        }

        val setting = LineDataSet(entries, "接触者数の推移")
        setting.axisDependency = YAxis.AxisDependency.LEFT
        setting.color = Color.BLACK
        setting.highLightColor = Color.GREEN
        setting.setDrawCircles(true)
        setting.setDrawCircleHole(true)
        // Values are not drawn on the points, so the list is where exact numbers are read.
        setting.setDrawValues(false)
        setting.lineWidth = 2f
        return LineData(setting)
    }

    /**
     * Sets the chart's look once, before data is attached. getChartData only supplies the dataset
     * and its line style.
     */
    private fun setupLineChart(){
        val lc = lineChart

        val desc = lc.description
        desc.isEnabled = false

        lc.isTouchEnabled = true
        lc.isDragEnabled = true
        lc.isScaleXEnabled = true
        lc.isPinchZoom = false
        lc.setDrawGridBackground(false)

        val l = lc.legend
        l.form = Legend.LegendForm.LINE
        l.typeface = mTypeface
        l.textSize = 11f
        l.textColor = Color.BLACK
        l.verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
        l.horizontalAlignment = Legend.LegendHorizontalAlignment.LEFT
        l.orientation = Legend.LegendOrientation.HORIZONTAL
        l.setDrawInside(false)


        val rightAxis = lc.axisRight
        // Only the left axis is shown, matching the dataset's AxisDependency.LEFT.
        rightAxis.isEnabled = false

        val xAxis = lc.xAxis
        xAxis.typeface = mTypeface
        // x labels are hidden because x holds array indices, which mean nothing to the user.
        xAxis.setDrawLabels(false)
        xAxis.setDrawGridLines(true)

        lc.setNoDataText("読み込み中です..")
        lc.setNoDataTextColor(Color.BLUE)

        val yAxis = lc.axisLeft
        yAxis.typeface = mTypeface
        yAxis.textColor = Color.BLACK
        yAxis.setDrawGridLines(true)
        // The y range is fixed at 0 to 10 and does not grow with the data, so a count of 12 plots
        // above the visible top.
        yAxis.axisMaximum = 10f
        yAxis.axisMinimum = 0f
    }

    /**
     * Same toolbar routine as ContactListFragment, but with the contactlist menu and the title
     * 接触者数.
     */
    private fun setupToolbarMenu() {
        val toolbarLayout = requireActivity().findViewById<LinearLayout>(R.id.toolbarBase)
        val toolbar = requireActivity().findViewById<Toolbar>(R.id.toolbar)
        val toolbarTitle = requireActivity().findViewById<TextView>(R.id.toolbarTitle)

        toolbar.menu.clear()
        toolbar.inflateMenu(R.menu.contactlist_option_menu)
        toolbarTitle.text = "接触者数"

        toolbarLayout.visibility = View.VISIBLE
    }


    /**
     * Passes 0 as the layout resource to ArrayAdapter because getView is overridden and inflates
     * contact_line itself.
     */
    class ContactListAdapter(context: Context, objects: List<ContactData>) :
        ArrayAdapter<ContactData>(context, 0, objects) {
        private val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses a recycled row when the ListView provides one, and inflates a new one only
            // otherwise.
            var view: View = convertView ?: inflater.inflate(R.layout.contact_line, parent, false)
            val data = getItem(position)
            // SimpleDateFormat.format accepts a Number as epoch milliseconds, so the Long
            // timestamp goes back to yyyy-MM-dd without building a Date.
            val d = SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN).format(data!!.timestamp)

            view.findViewById<TextView>(R.id.contactDateText)?.text =d
            // The count is followed by the counter suffix 人. The safe calls skip silently if the
            // row layout lacks either TextView.
            view.findViewById<TextView>(R.id.contactNumberText)?.text =data.numOfContacts.toString() + "人"

            return view
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment contactListFragment.
         */
        // TODO: Rename and change types and number of parameters
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            contactListFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
