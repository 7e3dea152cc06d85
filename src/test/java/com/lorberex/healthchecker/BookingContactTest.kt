/*
 * Robolectric tests for two screens. The booking page loads in a WebView with the stored token.
 * The contact list counts overlapping beacon visits between accounts. setUp starts the local
 * portal and grants fine location; each test then signs in and waits for the input screen before
 * moving on.
 */
package com.lorberex.healthchecker

import android.Manifest
import android.view.View
import android.webkit.WebView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.navigation.Navigation
import com.github.mikephil.charting.charts.LineChart
import com.google.android.material.bottomnavigation.BottomNavigationView
import jp.lorberex.healthreport.ApiAccessBase
import jp.lorberex.healthreport.DataUtils
import jp.lorberex.healthreport.destination
import jp.lorberex.healthreport.inputScreen
import jp.lorberex.healthreport.signIn
import jp.lorberex.healthreport.startPortal
import jp.lorberex.healthreport.toolbarTitle
import jp.lorberex.healthreport.waitFor
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import portal.Portal

@RunWith(RobolectricTestRunner::class)
class BookingContactTest {
    private lateinit var portal: Portal
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        portal = startPortal()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After
    fun tearDown() = portal.stop()

    @Test
    fun bookingPageLoadsWithTheToken() {
        signIn("taro@lorberex.example", "password01")
        val activity = inputScreen()
        activity.findViewById<BottomNavigationView>(R.id.bottomViewNavi).selectedItemId = R.id.bookingForWorkFragment
        waitFor { activity.destination() == R.id.bookingForWorkFragment }
        assertEquals("勤怠予定", activity.toolbarTitle())
        val web = activity.findViewById<WebView>(R.id.webview)
        // The expected URL is the portal base, then the company code path, then the token from the
        // stored login.
        assertEquals(portal.url + "covid19-lorberex-emp/bookingForWork/?token=" + DataUtils.getToken(app),
            shadowOf(web).lastLoadedUrl)
        val progress = activity.findViewById<ProgressBar>(R.id.progress)
        // The progress callbacks are fired by hand through the shadow WebView: 60 sets the bar to
        // 60, and onPageFinished hides it.
        shadowOf(web).webChromeClient.onProgressChanged(web, 60)
        assertEquals(60, progress.progress)
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        assertEquals(View.GONE, progress.visibility)
    }

    /**
     * Builds one visit at a fixed company, area and beacon. The beacon number is zero-padded to
     * two digits, so 5 becomes "05", and in and out are timestamp strings.
     */
    private fun visit(beacon: Int, inTime: String, outTime: String) = JSONObject()
        .put("companyCode", "1").put("areaNumber", "101").put("beaconNumber", "%02d".format(beacon))
        .put("in", inTime).put("out", outTime)

    @Test
    fun contactCountsFromThePortal() {
        // Another account at the same beacon overlaps on the 14th, not on the 15th.
        DataUtils.setBaseURL(app, "covid19-lorberex-emp")
        // A second account registers its visits through the API before the test account signs in,
        // so its token is never stored in the app.
        val jiro = ApiAccessBase.signIn(app, "jiro@lorberex.example", "password02")!!
        ApiAccessBase.registerBeaconData(app, jiro.getString("token"), JSONArray()
            .put(visit(5, "2026-12-14 09:30:00", "2026-12-14 11:00:00"))
            .put(visit(5, "2026-12-15 10:00:00", "2026-12-15 11:00:00")))
        signIn("taro@lorberex.example", "password01")
        val activity = inputScreen()
        // Overlap, worked through: on the first day the visits run 09:00–10:00 and 09:30–11:00 at
        // the same beacon and share half an hour, which makes one contact. On the second day,
        // 09:00–09:30 ends before 10:00, which makes none.
        ApiAccessBase.registerBeaconData(app, DataUtils.getToken(app)!!, JSONArray()
            .put(visit(5, "2026-12-14 09:00:00", "2026-12-14 10:00:00"))
            .put(visit(5, "2026-12-15 09:00:00", "2026-12-15 09:30:00")))

        Navigation.findNavController(activity, R.id.fragment_container).navigate(R.id.contactListFragment)
        waitFor { activity.findViewById<ListView>(R.id.contactListView)?.adapter != null }
        val list = activity.findViewById<ListView>(R.id.contactListView)
        assertEquals("接触者数", activity.toolbarTitle())
        // The rows are built straight from the adapter. The list runs newest day first, while the
        // chart's values run oldest first, hence 1 then 0.
        val rows = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
        assertEquals(listOf("2026-12-15", "2026-12-14"), rows.map { it.findViewById<TextView>(R.id.contactDateText).text.toString() })
        assertEquals(listOf("0人", "1人"), rows.map { it.findViewById<TextView>(R.id.contactNumberText).text.toString() })
        assertEquals(listOf(1f, 0f), activity.findViewById<LineChart>(R.id.contactChart).data.dataSets[0].values.map { it.y })
    }
}
