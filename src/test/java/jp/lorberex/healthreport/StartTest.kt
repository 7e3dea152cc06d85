/*
 * Checks where a cold start leads. A fresh start goes from the splash screen through the notice to
 * login. Once the notice has been seen, the app goes straight to login. When a token is stored
 * with no account, the app returns to login with the stored login cleared.
 */
package jp.lorberex.healthreport

import androidx.navigation.Navigation
import android.widget.Button
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun freshStartGoesFromSplashToNotice() {
        val activity = startApp()
        assertEquals(R.id.splashWindowFragment,
            Navigation.findNavController(activity, R.id.fragment_container).graph.startDestination)
        waitFor { activity.destination() == R.id.noticeMessageFragment }
        assertEquals("注意事項", activity.toolbarTitle())
        activity.findViewById<Button>(R.id.noticeNextButton).performClick()
        waitFor { activity.destination() == R.id.loginFragment }
        // Tapping next on the notice stores that it was shown.
        assertTrue(DataUtils.getShowNoticeMessage(activity))
    }

    @Test
    fun tokenWithoutAccountClearsTheLogin() {
        val app = RuntimeEnvironment.getApplication()
        // Token and base URL are stored but no account, and startup clears both.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("token", "t").putString("baseURL", "covid19-lorberex-emp").commit()
        val activity = startApp()
        waitFor { activity.destination() == R.id.loginFragment }
        assertNull(DataUtils.getToken(app))
        assertNull(DataUtils.getBaseURLPart(app))
    }

    @Test
    fun noticeAlreadyShownGoesOnToLogin() {
        DataUtils.setShowNoticeMessage(RuntimeEnvironment.getApplication())
        val activity = startApp()
        waitFor { activity.destination() == R.id.loginFragment }
    }
}
