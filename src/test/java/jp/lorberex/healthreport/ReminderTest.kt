/*
 * Checks the daily reminder alarm: the receiver's notification and re-arming, and re-arming after
 * boot. Alarms and notifications are read through Robolectric shadows of the system managers.
 * assertArmedForNextSeven compares the next scheduled alarm with the next 07:00 counted from now.
 */
package jp.lorberex.healthreport

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val notifications = shadowOf(manager)

    /** Armed for the next 07:00: today before seven, else tomorrow. */
    private fun assertArmedForNextSeven() {
        val at = Calendar.getInstance().apply { timeInMillis = alarms.nextScheduledAlarm!!.triggerAtTime }
        // At 06:59 this expects today and at 07:00 or later tomorrow; only day of year, hour and
        // minute are compared.
        val day = Calendar.getInstance().apply { if (get(Calendar.HOUR_OF_DAY) >= 7) add(Calendar.DAY_OF_YEAR, 1) }
        assertEquals(day.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR))
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY))
        assertEquals(0, at.get(Calendar.MINUTE))
    }

    @Test
    fun reminderNotifiesUntilReportedAndRearms() {
        // Nothing has been reported yet, so the receiver posts one notification and schedules the
        // next alarm.
        InputFragment.AlarmReceiver().onReceive(app, Intent("ACTION_FIRED"))
        assertEquals("体調を報告する時間です。よろしくお願いします。",
            shadowOf(notifications.allNotifications.single()).contentText.toString())
        assertArmedForNextSeven()

        manager.cancelAll()
        // A report stored with the current timestamp, in the JSON list form Gson writes, counts as
        // sent today, so the next firing posts nothing but still re-arms.
        val sent = PersonalData().apply { bodyTemp = 36.4f; timestamp = System.currentTimeMillis() }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PERSONALDATA", Gson().toJson(listOf(sent))).commit()
        InputFragment.AlarmReceiver().onReceive(app, Intent("ACTION_FIRED"))
        assertTrue(notifications.allNotifications.isEmpty())
        assertArmedForNextSeven()
    }

    @Test
    fun bootRearmsOnlyWhenLoggedIn() {
        // With no token stored, boot schedules nothing; any stored token, here t, is enough to
        // re-arm.
        BootCompleteReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(alarms.nextScheduledAlarm)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("token", "t").commit()
        BootCompleteReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertArmedForNextSeven()
    }
}
