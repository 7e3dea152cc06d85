package jp.lorberex.healthreport

import androidx.navigation.Navigation
import org.junit.Assert.assertEquals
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
    }

    @Test
    fun noticeAlreadyShownGoesOnToLogin() {
        DataUtils.setShowNoticeMessage(RuntimeEnvironment.getApplication())
        val activity = startApp()
        waitFor { activity.destination() == R.id.loginFragment }
    }
}
