/*
 * Robolectric tests for the attendance tab: attendance login and logout, registering a punch for
 * now, applying for the next business day, and the business-day calculation. setUp starts the
 * local portal and grants fine location, and tearDown stops the portal. attendanceTab signs in to
 * the health app, waits for the input screen and switches the bottom navigation. selectScreen
 * stores attendance credentials first, so the tab lands on the select screen. Assertions read the
 * latest toast, the current navigation destination and DataUtils, and waitFor drives the main
 * looper until background work has posted its result.
 */
package com.lorberex.healthchecker

import android.Manifest
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Calendar
import java.util.Date
import java.util.Locale
import jp.lorberex.healthreport.DataUtils
import jp.lorberex.healthreport.MainActivity
import jp.lorberex.healthreport.destination
import jp.lorberex.healthreport.inputScreen
import jp.lorberex.healthreport.signIn
import jp.lorberex.healthreport.startApp
import jp.lorberex.healthreport.startPortal
import jp.lorberex.healthreport.toast
import jp.lorberex.healthreport.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class AttendanceTest {
    private lateinit var portal: Portal
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Formatted once per test instance with slashes, to compare with the date text on the select
     * screen.
     */
    private val today = SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN).format(Date())

    @Before
    fun setUp() {
        portal = startPortal()
        // Granted in setUp, before any activity is built, so every test starts from the same
        // permission state.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After
    fun tearDown() = portal.stop()

    private fun attendanceTab(): MainActivity {
        signIn("taro@lorberex.example", "password01")
        val activity = inputScreen()
        // Selecting the bottom-navigation item is what opens the attendance part; callers then
        // wait for whichever destination the stored credentials lead to.
        activity.findViewById<BottomNavigationView>(R.id.bottomViewNavi).selectedItemId = R.id.kintaiLoginFragment
        return activity
    }

    private fun selectScreen(): MainActivity {
        // The credentials are stored before the tab is opened, so the tab goes to the select
        // screen; otherwise the waitFor below fails when its timeout runs out.
        DataUtils.setAttendanceAccount(app, "d8q3001")
        DataUtils.setAttendancePassword(app, "kintai")
        return attendanceTab().also { activity -> waitFor { activity.destination() == R.id.kintaiSelectFragment } }
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * performClick runs the click listener synchronously, so validation toasts can be asserted at
     * once, but any network work it starts still needs waitFor.
     */
    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun attendanceLoginChecksThenStoresAndSkips() {
        val activity = attendanceTab()
        waitFor { activity.destination() == R.id.kintaiLoginFragment }
        // These three clicks check validation in order: both fields empty, then only the ID
        // filled, then an ID of the wrong form. Each gets a toast and no navigation.
        activity.click(R.id.loginButton)
        assertEquals("ログイン情報を入力してください。", toast())
        activity.findViewById<EditText>(R.id.kintaiNumberText).setText("a1234")
        activity.click(R.id.loginButton)
        assertEquals("ログイン情報を入力してください。", toast())
        activity.findViewById<EditText>(R.id.kintaiPasswordText).setText("kintai")
        activity.click(R.id.loginButton)
        assertEquals("アカウントIDが不正です。\n（d8q3で始まっていません）", toast())
        // Only a valid ID together with a password navigates and stores the account; the select
        // screen then shows today's date.
        activity.findViewById<EditText>(R.id.kintaiNumberText).setText("d8q3001")
        activity.click(R.id.loginButton)
        waitFor { activity.destination() == R.id.kintaiSelectFragment }
        assertEquals("d8q3001", DataUtils.getAttendanceAccount(app))
        assertEquals(today, activity.text(R.id.kintaiDateText))

        // Stored credentials skip the form; the toolbar logout clears them.
        val again = selectScreen()
        // again is a freshly built activity, so reaching the select screen there shows that the
        // credentials were persisted and not just held by the first activity. Logout is then
        // triggered through the toolbar menu item.
        again.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.kintaiLogout, 0)
        waitFor { again.destination() == R.id.kintaiLoginFragment }
        assertNull(DataUtils.getAttendanceAccount(app))
    }

    @Test
    fun attendanceTabHiddenForEparkHealthcare() {
        // Signs in with a different company code and corporate name; for that account both the
        // attendance item and the contact-list item are hidden in the bottom navigation.
        signIn("saburo@fbeparkhc.example", "password04", "covid19-fbeparkhc-emp", "fbeparkhc")
        val activity = startApp()
        waitFor { activity.destination() == R.id.inputFragment }
        val menu = activity.findViewById<BottomNavigationView>(R.id.bottomViewNavi).menu
        assertFalse(menu.findItem(R.id.kintaiLoginFragment).isVisible)
        assertFalse(menu.findItem(R.id.contactListFragment).isVisible)
    }

    @Test
    fun registerNowSendsWorkGoingOnceADay() {
        val activity = selectScreen()
        // A punch-in opens the input screen with its title text, the current time as HH:mm and a
        // prefilled default message.
        activity.click(R.id.punchIn)
        waitFor { activity.destination() == R.id.kintaiInputFragment }
        assertEquals("出勤打刻", activity.text(R.id.kintaiInputDateText))
        assertTrue(Regex("\\d\\d:\\d\\d").matches(activity.text(R.id.kintaiInputTimeText)))
        assertEquals("在宅勤務", activity.text(R.id.kintaiInputMsgText))

        // Tapping the time field opens a TimePickerDialog. updateTime(9, 5) followed by the
        // positive button gives the zero-padded "09:05".
        activity.click(R.id.kintaiInputTimeText)
        waitFor { ShadowDialog.getLatestDialog() is TimePickerDialog }
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            updateTime(9, 5)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        waitFor { activity.text(R.id.kintaiInputTimeText) == "09:05" }
        activity.findViewById<EditText>(R.id.kintaiInputMsgText).setText("出社します")
        // Registering returns to the select screen, and the chosen time and message become the
        // stored defaults for the next punch-in.
        activity.click(R.id.registerKintaiButton)
        waitFor { activity.destination() == R.id.kintaiSelectFragment }
        assertEquals("登録しました", toast())
        assertEquals("09:05", DataUtils.getPunchInDefault(app))
        assertEquals("出社します", DataUtils.getMessageDefault(app))

        // A second punch-in on the same day is stopped by the screen itself, from a stored flag,
        // before any request is made.
        activity.click(R.id.punchIn)
        assertEquals("本日、出勤申請済みです。", toast())
        // Once more past the screen's own check: the portal refuses a second one today.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("work_going_today").commit()
        // With the flag removed, the screen opens again, prefilled with the saved message.
        activity.click(R.id.punchIn)
        waitFor { activity.destination() == R.id.kintaiInputFragment }
        assertEquals("出社します", activity.text(R.id.kintaiInputMsgText))
        activity.click(R.id.registerKintaiButton)
        // The refusal arrives as this toast and leaves the input screen open, so cancel is needed
        // to get back to select.
        waitFor { toast() == "ERR:already registered today" }
        activity.click(R.id.kintaiInputCancel)
        waitFor { activity.destination() == R.id.kintaiSelectFragment }
    }

    @Test
    fun registerNowChecks() {
        val activity = selectScreen()
        activity.click(R.id.punchOut)
        waitFor { activity.destination() == R.id.kintaiInputFragment }
        val time = activity.findViewById<EditText>(R.id.kintaiInputTimeText)
        val message = activity.findViewById<EditText>(R.id.kintaiInputMsgText)
        message.setText("")
        activity.click(R.id.registerKintaiButton)
        assertEquals("未入力の項目があります。", toast())
        // The 101-character message and the bad time are set together; getting the format toast
        // shows that the time check runs before the length check.
        message.setText("x".repeat(101))
        time.setText("9:00")
        activity.click(R.id.registerKintaiButton)
        assertEquals("時刻のフォーマットが不正です。\n9時の場合は09としてください。", toast())
        time.setText("09:00")
        activity.click(R.id.registerKintaiButton)
        assertEquals("メッセージが長すぎます。", toast())
        // workDays is still empty, so none of the rejected attempts reached the portal.
        assertTrue(portal.workDays.isEmpty())
    }

    @Test
    fun applicationForTheNextBusinessDay() {
        val activity = selectScreen()
        activity.click(R.id.punchOut)
        waitFor { activity.destination() == R.id.kintaiInputFragment }
        // For a punch-out application, the date field starts at DataUtils.getJpBusinessDay().
        waitFor { activity.text(R.id.loginInputValueDate) == DataUtils.getJpBusinessDay() }
        assertEquals("退勤申請入力", activity.text(R.id.kintaiInputTitleText))

        // Picking yesterday is refused with a toast; a future date is then accepted and shown with
        // slashes.
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
        activity.click(R.id.loginInputValueDate)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH))
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        waitFor { toast() == "本日より過去は設定できません。" }
        activity.click(R.id.loginInputValueDate)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(2030, 0, 7)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        waitFor { activity.text(R.id.loginInputValueDate) == "2030/01/07" }

        // The text in this field is sent as the message. After the AlertDialog is confirmed,
        // exactly one application is sent: its type is punchOut, its time is the chosen date as
        // yyyyMMdd digits, and it carries the account. The progress bar is hidden afterwards.
        activity.findViewById<EditText>(R.id.kintaiKintaiEditText).setText("19:30")
        activity.click(R.id.inputButton)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { toast() == "申請を送信しました。" }
        assertEquals(View.GONE, activity.findViewById<ProgressBar>(R.id.kintaiProgressBar).visibility)
        val sent = portal.applications.single()
        assertEquals("punchOut", sent.getString("type"))
        assertEquals("20300107", sent.getString("time"))
        assertEquals("19:30", sent.getString("message"))
        assertEquals("d8q3001", sent.getString("attendanceAccount"))
    }

    /**
     * Each case starts before a run of non-business days and expects the first working day after
     * the whole run.
     */
    @Test
    fun nextBusinessDaySkipsWeekendsHolidaysAndTheirSubstitutes() {
        // Golden Week 2026: Sat, Sun (Constitution Day), Mon, Tue holidays, Wed substitute.
        assertEquals("2026/05/07", DataUtils.getJpBusinessDay(LocalDate.of(2026, 5, 1)))
        // Respect for the Aged Day, the day between, and the autumn equinox.
        assertEquals("2026/09/24", DataUtils.getJpBusinessDay(LocalDate.of(2026, 9, 18)))
    }
}
