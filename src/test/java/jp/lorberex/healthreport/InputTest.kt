/*
 * Drives the health-report input screen end to end under Robolectric against a local Portal that
 * records what the app sends. Each test starts from a signed-in user with fine location granted
 * and opens the screen through inputScreen. It then acts on the widgets through the small
 * MainActivity extensions. Finally it checks the portal's recorded reports, the toasts, the stored
 * preferences, the navigation destination, and whether the beacon scanner service was started or
 * stopped. setUp starts the portal before signIn runs, and tearDown stops it after every test.
 */
package jp.lorberex.healthreport

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.TextView
import android.widget.ToggleButton
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import at.grabner.circleprogress.CircleProgressView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.onesignal.OSSubscriptionState
import com.onesignal.OneSignal
import jp.ne.fenbefen.beaconscanner.BeaconScannerService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import portal.Portal

@RunWith(RobolectricTestRunner::class)
class InputTest {
    private lateinit var portal: Portal
    /**
     * A getter, so each use reads the application Robolectric holds for the running test rather
     * than one captured when the class was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        portal = startPortal()
        // Granted in setUp so every test here runs with the location permission already held; the
        // permission screen itself is exercised in LoginTest.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        signIn("taro@lorberex.example", "password01")
    }

    @After
    fun tearDown() = portal.stop()

    /**
     * Casts whatever fragment is current; it throws ClassCastException once the app has moved to
     * another screen, so tests call it only while the input screen is shown.
     */
    private fun MainActivity.input() = currentFragment() as InputFragment
    /**
     * Resolves the toggle by resource name at run time, so toggle(11) looks up the id named
     * toggle11; a number with no such id gives id 0.
     */
    private fun MainActivity.toggle(n: Int): ToggleButton =
        findViewById(resources.getIdentifier("toggle$n", "id", packageName))
    /**
     * Sets the temperature and taps send in one step; the symptom toggles, attendance and location
     * must already be set before calling it.
     */
    private fun MainActivity.send(temperature: String) {
        findViewById<EditText>(R.id.tempText).setText(temperature)
        findViewById<Button>(R.id.button).performClick()
    }

    @Test
    fun dailyReportAtTheOfficeIsSavedSentAndStartsScanning() {
        val activity = inputScreen()
        assertTrue(activity.findViewById<TextView>(R.id.welcomeText).text.endsWith("山田太郎さん。"))
        // button21 is the attendance choice the report later carries as office, which is what
        // makes the scanner service start at the end.
        activity.findViewById<RadioButton>(R.id.button21).performClick()
        // Sets the fragment's last known location directly, so no location provider has to deliver
        // a fix; its latitude is checked in the sent body below.
        activity.input().lastLocation = Location("gps").apply { latitude = 35.68; longitude = 139.76 }
        // Toggle 2 is the symptom whose label the report's first symptom entry must equal.
        activity.toggle(2).isChecked = true
        activity.send("36.5")

        // Sending is asynchronous: the history screen appears only after the portal has answered,
        // so the report and stored state are read after this wait.
        waitFor { activity.destination() == R.id.historyFragment }
        assertEquals("送信完了しました。", toast())
        val report = portal.reports.single().body
        assertEquals(35.68, report.getDouble("lat"), 0.0)
        assertEquals("office", report.getString("attendance"))
        assertEquals("咳", report.getJSONArray("symptom").getString(0))
        // For this report, 36.5 with toggle 2 on, the stored health colour is yellow; the next
        // test gets red after 37.5.
        assertEquals("yellow", DataUtils.getHealthColor(app))
        assertTrue(DataUtils.isSendHealthDataToday(app))
        // Reporting from the office leaves BeaconScannerService as the next started service.
        assertEquals(BeaconScannerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun highTemperatureAsksFirstAndRemoteSendsNoLocationAndStopsScanning() {
        val activity = inputScreen()
        // button22 gives a report with no lat field, and the scanner service is stopped instead of
        // started.
        activity.findViewById<RadioButton>(R.id.button22).performClick()
        activity.input().lastLocation = Location("gps").apply { latitude = 35.68; longitude = 139.76 }
        activity.toggle(1).isChecked = true
        // 37.5 does not send at once: an AlertDialog asks first, and the portal holds no report
        // until its positive button is clicked.
        activity.send("37.5")
        assertTrue(portal.reports.isEmpty())
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { activity.destination() == R.id.historyFragment }
        val report = portal.reports.single().body
        assertFalse(report.has("lat"))
        assertEquals("red", DataUtils.getHealthColor(app))
        assertEquals(BeaconScannerService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun sendChecks() {
        val activity = inputScreen()
        // Each send fixes only the problem before it, so the toasts show the order of the checks:
        // empty temperature, then a value out of range or not a number (the lone dot fails like
        // 29.9 and 42.1), then no symptom, no attendance and no location.
        activity.send("")
        assertEquals("体温を入力してください。", toast())
        activity.send("29.9")
        assertEquals("入力した体温を確認してください。", toast())
        activity.send("42.1")
        assertEquals("入力した体温を確認してください。", toast())
        activity.send(".")
        assertEquals("入力した体温を確認してください。", toast())
        activity.send("36.5")
        assertEquals("症状を入力してください。", toast())
        // Toggle 11 on its own satisfies the symptom check.
        activity.toggle(11).isChecked = true
        activity.send("36.5")
        assertEquals("出社ステータスが確認できません。本日の出社ステータスを選択してください。", toast())
        activity.findViewById<RadioButton>(R.id.button21).performClick()
        activity.send("36.5")
        // No location has been set in this test, so the send stops before contacting the portal.
        assertTrue(toast()!!.startsWith("位置情報が取得できませんでした。"))
        assertTrue(portal.reports.isEmpty())
        // None of the refused sends stored anything under PERSONALDATA.
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("PERSONALDATA", null))

        // The portal out of reach: the progress dialog closes and the error shows.
        activity.input().lastLocation = Location("gps")
        portal.stop()
        // The Location set above has no coordinates (0.0, 0.0) yet passes the location check, so
        // this send really tries the stopped portal.
        activity.send("36.5")
        waitFor { toast() == "送信エラー" }
        assertFalse(progressShowing())
    }

    @Test
    fun togglesAndAttendanceSegment() {
        val activity = inputScreen()
        val comment = activity.findViewById<EditText>(R.id.commentText)
        // Toggle 5 shows the free comment field; unchecking it both hides the field and clears
        // what was typed.
        activity.toggle(5).isChecked = true
        assertEquals(View.VISIBLE, comment.visibility)
        comment.setText("だるい")
        activity.toggle(5).isChecked = false
        assertEquals(View.GONE, comment.visibility)
        assertEquals("", comment.text.toString())

        // Toggle 11 excludes others: checking it unchecks toggle 3 and disables 3 and 14, and
        // unchecking 11 enables 3 again.
        activity.toggle(3).isChecked = true
        activity.toggle(11).isChecked = true
        assertFalse(activity.toggle(3).isChecked)
        assertFalse(activity.toggle(3).isEnabled)
        assertFalse(activity.toggle(14).isEnabled)
        activity.toggle(11).isChecked = false
        assertTrue(activity.toggle(3).isEnabled)

        // button23 stores ATTENDANCE_STATE_OFF at once, without sending; a fresh input screen
        // reads it back and checks the same button.
        activity.findViewById<RadioButton>(R.id.button23).performClick()
        assertEquals(DataUtils.ATTENDANCE_STATE_OFF, DataUtils.getAttendanceState(app))
        assertTrue(inputScreen().findViewById<RadioButton>(R.id.button23).isChecked)
    }

    /**
     * Read the label and ring of the input screen's health score for the score test below.
     */
    private fun MainActivity.scoreLabel() = findViewById<TextView>(R.id.healthScoreTextInput).text.toString()
    private fun MainActivity.ring() = findViewById<CircleProgressView>(R.id.circleViewInput)

    @Test
    fun healthScoreFromStoreFromPortalOrError() {
        // No report at the portal yet: getScore fails and the ring shows E.
        val failed = inputScreen()
        // The score arrives from the portal asynchronously, so the label is polled; with nothing
        // reported yet it settles on error and the ring shows E.
        waitFor { failed.scoreLabel() == "error" }
        assertEquals("E", failed.ring().text)

        // A report is posted straight through ApiAccessBase with the stored token, so the next
        // screen has a score to fetch; it maps to the normal label and the scoreGreen bar colour.
        ApiAccessBase.reporting(app, DataUtils.getToken(app)!!, "2026-12-16 08:00:00", null, "36.4",
            arrayListOf("症状なし"), "", "remote")
        val fetched = inputScreen()
        waitFor { fetched.scoreLabel() == "体調スコア:通常" }
        assertEquals(app.getColor(R.color.scoreGreen), fetched.ring().barColor)

        // Fetched today: the stored colour shows at once.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("healthColor", "red").commit()
        // No waitFor here: with healthColor stored as red, the label and ring already show the
        // danger label and scoreRed as the screen opens.
        val stored = inputScreen()
        assertEquals("体調スコア:危険", stored.scoreLabel())
        assertEquals(app.getColor(R.color.scoreRed), stored.ring().barColor)
    }

    @Test
    fun toolbarMenuAndButtons() {
        val activity = inputScreen()
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        assertEquals("体調管理", activity.toolbarTitle())
        // The version item only toasts; the history and warning items and the two image buttons
        // each navigate, and back returns to the input screen every time.
        menu.performIdentifierAction(R.id.health_menu_version, 0)
        assertEquals("バージョン：2.5.1_50", toast())
        menu.performIdentifierAction(R.id.health_menu_history, 0)
        waitFor { activity.destination() == R.id.historyFragment }
        activity.onBackPressed()
        waitFor { activity.destination() == R.id.inputFragment }
        menu.performIdentifierAction(R.id.health_menu_warning, 0)
        waitFor { activity.destination() == R.id.noticeMessageFragment }
        activity.onBackPressed()
        waitFor { activity.destination() == R.id.inputFragment }
        activity.findViewById<ImageButton>(R.id.historyLaunchButton).performClick()
        waitFor { activity.destination() == R.id.historyFragment }
        activity.onBackPressed()
        waitFor { activity.destination() == R.id.inputFragment }
        activity.findViewById<ImageButton>(R.id.showNoticeButton).performClick()
        waitFor { activity.destination() == R.id.noticeMessageFragment }
        activity.onBackPressed()
        waitFor { activity.destination() == R.id.inputFragment }
        // The update item opens the app URL from DataUtils in an ACTION_VIEW intent and finishes
        // the activity.
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.update_application, 0)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(DataUtils.getCovid19AppURL(app), intent.dataString)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pushIdReachesThePortal() {
        inputScreen()
        System.gc() // the push SDK holds its observers weakly
        // The push SDK's own step when it gets an id: the subscription state changes.
        val current = OneSignal::class.java.getDeclaredMethod("getCurrentSubscriptionState", Context::class.java)
            .apply { isAccessible = true }.invoke(null, app) as OSSubscriptionState
        // Both methods are private in OneSignal, so reflection with isAccessible is used;
        // invoke(null, app) calls the static getter for the current state.
        OSSubscriptionState::class.java.getDeclaredMethod("setUserId", String::class.java)
            .apply { isAccessible = true }.invoke(current, "player-1")
        // The id ends up at the portal stored under the signed-in account.
        waitFor { portal.pushTokens["taro@lorberex.example"] == "player-1" }
    }

    @Test
    fun failedVersionCheckLeavesTheAppRunning() {
        val activity = inputScreen()
        // Waits until Remote Config has at least tried a fetch, whatever the outcome.
        waitFor { FirebaseRemoteConfig.getInstance().info.lastFetchStatus != FirebaseRemoteConfig.LAST_FETCH_STATUS_NO_FETCH_YET }
        // Called with a condition that holds at once, so whatever waitFor runs besides the check
        // happens once more before the asserts.
        waitFor { true }
        // Unlike the update menu item, the failed check neither finishes the activity nor starts
        // another one.
        assertFalse(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
