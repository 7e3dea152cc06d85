/*
 * Covers logout and token refresh against a local Portal, with a signed-in user and location
 * permission set up before each test. Logout is checked for what it clears locally and at the
 * portal. Refresh is driven by storing an expire time in the past. It is then checked by the
 * token, expire time and session the app ends up with, or by how it fails.
 */
package jp.lorberex.healthreport

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.widget.Button
import androidx.preference.PreferenceManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import portal.Portal

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private lateinit var portal: Portal
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun setUp() {
        portal = startPortal()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        signIn("taro@lorberex.example", "password01")
    }

    @After
    fun tearDown() = portal.stop()

    @Test
    fun logoutSignsOutClearsAndShowsLogin() {
        val activity = inputScreen()
        // An attendance account is stored so the test can see logout clear it along with the
        // token.
        DataUtils.setAttendanceAccount(app, "d8q3001")
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // An alarm is scheduled before logout, and none is left after it.
        assertNotNull(alarms.peekNextScheduledAlarm())
        activity.findViewById<Button>(R.id.logoutButton).performClick()
        waitFor { activity.destination() == R.id.loginFragment }
        assertNull(DataUtils.getToken(app))
        assertNull(DataUtils.getAttendanceAccount(app))
        assertTrue(portal.sessions.isEmpty())
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun logoutRefusedKeepsTheLogin() {
        val activity = inputScreen()
        // Clearing the portal's sessions makes it refuse the logout, so the app keeps its token
        // and stays on the input screen.
        portal.sessions.clear()
        activity.findViewById<Button>(R.id.logoutButton).performClick()
        waitFor { toast() == "サインアウト失敗。" }
        assertEquals(R.id.inputFragment, activity.destination())
        assertNotNull(DataUtils.getToken(app))

        // The portal out of reach: the dialog closes too.
        ShadowToast.reset()
        // ShadowToast.reset above drops the earlier identical toast, so the wait below can only
        // match one raised by this second logout.
        portal.stop()
        activity.findViewById<Button>(R.id.logoutButton).performClick()
        waitFor { toast() == "サインアウト失敗。" }
        assertFalse(progressShowing())
    }

    @Test
    fun expiredTokenIsRefreshedOnResume() {
        val old = DataUtils.getToken(app)
        // An expire time in the past makes the next start refresh the token.
        prefs.edit().putString("expire", "2020-01-01 00:00:00").commit()
        installProviders()
        // Resumed again while the refresh runs: still one refresh, and its dialog closes.
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().resume()
        // Both are awaited together: a new token and no progress dialog left open.
        waitFor { DataUtils.getToken(app) != old && !progressShowing() }
        assertTrue(portal.sessions.containsKey(DataUtils.getToken(app)))
        // The new expire time lies after now.
        assertTrue(DataUtils.getExpire(app) > System.currentTimeMillis())
    }

    @Test
    fun refreshFailures() {
        // The portal cannot handle a refresh without the account: 500 keeps the login and closes.
        prefs.edit().putString("expire", "2020-01-01 00:00:00").remove("account").commit()
        val closed = startApp()
        waitFor { closed.isFinishing }
        assertEquals("トークンの更新処理に失敗しました。アプリを再起動してください。", toast())

        // An unknown refresh token is refused: logged out and MainActivity started again.
        signIn("taro@lorberex.example", "password01")
        // signIn restores the account; the unknown refresh token is then refused, which clears the
        // token and starts MainActivity afresh.
        prefs.edit().putString("expire", "2020-01-01 00:00:00").putString("refreshToken", "unknown").commit()
        val activity = startApp()
        waitFor { DataUtils.getToken(app) == null }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
