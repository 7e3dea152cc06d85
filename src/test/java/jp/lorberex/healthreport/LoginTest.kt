/*
 * Exercises sign-in and the screens around it against a local Portal: company choice, login, the
 * first password change, the password reset link and the location permission step. setUp starts
 * the portal and marks the notice as already shown, so startApp lands on the login screen.
 * chooseCompany and typeAndLogin drive that screen's widgets. Outcomes are read from navigation
 * destinations, toasts, what DataUtils has stored, and the portal's sessions and accounts. Tests
 * that stop the portal also check that the progress dialog has closed.
 */
package jp.lorberex.healthreport

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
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
class LoginTest {
    private lateinit var portal: Portal
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        portal = startPortal()
        // With the notice flagged as seen, startup skips the notice screen and goes on to login.
        DataUtils.setShowNoticeMessage(app)
    }

    @After
    fun tearDown() = portal.stop()

    /**
     * Polls until the login screen is the current destination before handing back the activity.
     */
    private fun loginScreen(): MainActivity =
        startApp().also { activity -> waitFor { activity.destination() == R.id.loginFragment } }

    /**
     * Opens the company picker and taps the list row at position; the latest dialog is the picker
     * just opened.
     */
    private fun chooseCompany(activity: MainActivity, position: Int) {
        activity.findViewById<Button>(R.id.corpSelectButton).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.listView.performItemClick(null, position, 0)
    }

    private fun typeAndLogin(activity: MainActivity, account: String, password: String) {
        activity.findViewById<EditText>(R.id.empNumberText).setText(account)
        activity.findViewById<EditText>(R.id.passwordText).setText(password)
        activity.findViewById<Button>(R.id.loginButton).performClick()
    }

    @Test
    fun companyChoiceIsStoredAndShownAgain() {
        // Position 1 stores its base URL part and company name; a second login screen then shows
        // that company's label on the picker button.
        chooseCompany(loginScreen(), 1)
        assertEquals("covid19-fbsmart-emp", DataUtils.getBaseURLPart(app))
        assertEquals("fbsmart", DataUtils.getCorpName(app))
        assertEquals("スマートワークス", loginScreen().findViewById<Button>(R.id.corpSelectButton).text.toString())
    }

    @Test
    fun signInGoesToPermissionAndStoredTokenSkipsTheForm() {
        val activity = loginScreen()
        chooseCompany(activity, 0)
        typeAndLogin(activity, "taro@lorberex.example", "password01")
        // This account has no pending password change, so login goes on to the permission step,
        // and the token the app stores is one the portal holds a session for.
        waitFor { activity.destination() == R.id.permissionFragment }
        assertEquals("山田太郎", DataUtils.getName(app))
        assertTrue(portal.sessions.containsKey(DataUtils.getToken(app)))

        // A second start finds the stored token and skips the login form.
        val again = startApp()
        waitFor { again.destination() == R.id.permissionFragment }
    }

    @Test
    fun firstPasswordChangeThenPermission() {
        val activity = loginScreen()
        chooseCompany(activity, 0)
        // This account still needs its first password change, so login leads to the password
        // change screen.
        typeAndLogin(activity, "hanako@lorberex.example", "initial01")
        waitFor { activity.destination() == R.id.passwordChangeFragment }
        activity.findViewById<EditText>(R.id.newPasswordText).setText("newsecret9")
        activity.findViewById<EditText>(R.id.newPassword2Text).setText("newsecret9")
        activity.findViewById<Button>(R.id.passChangeButton).performClick()
        waitFor { activity.destination() == R.id.permissionFragment }
        // Afterwards the change is flagged locally, and the portal's account holds the new
        // password.
        assertTrue(DataUtils.isChangePass(app))
        assertEquals("newsecret9", portal.accounts.first { it.account == "hanako@lorberex.example" }.password)
    }

    @Test
    fun backToLoginClearsTheLogin() {
        // Signed in beforehand, so startApp goes straight to the password change screen.
        signIn("hanako@lorberex.example", "initial01")
        val activity = startApp()
        waitFor { activity.destination() == R.id.passwordChangeFragment }
        activity.findViewById<Button>(R.id.backtoLogin).performClick()
        waitFor { activity.destination() == R.id.loginFragment }
        assertNull(DataUtils.getToken(app))
    }

    @Test
    fun forgotPasswordOpensTheResetPageInTheBrowser() {
        val activity = loginScreen()
        chooseCompany(activity, 0)
        // The reset URL is the portal URL plus the chosen company's base part plus
        // user/resetPassword; opening it finishes the activity.
        activity.findViewById<Button>(R.id.forgotPasswordButton).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(portal.url + "covid19-lorberex-emp/user/resetPassword", intent.dataString)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loginChecks() {
        val activity = loginScreen()
        // Without a company, both forgot password and login are refused with the same toast before
        // anything is sent.
        activity.findViewById<Button>(R.id.forgotPasswordButton).performClick()
        assertEquals("会社を選択してください。", toast())
        typeAndLogin(activity, "taro@lorberex.example", "password01")
        assertEquals("会社を選択してください。", toast())

        chooseCompany(activity, 0)
        // An empty password and a wrong one get different toasts, both awaited with waitFor, and
        // neither leaves a token stored.
        typeAndLogin(activity, "taro@lorberex.example", "")
        waitFor { toast() == "メールアドレスとパスワードを入力してください。" }
        typeAndLogin(activity, "taro@lorberex.example", "wrong")
        waitFor { toast() == "ログインできませんでした。アカウントかパスワードが間違っています。" }
        assertNull(DataUtils.getToken(app))

        // The portal out of reach: the dialog closes and the failure shows.
        portal.stop()
        // These are the same credentials as the valid login, so this failure can only come from
        // the stopped portal.
        typeAndLogin(activity, "taro@lorberex.example", "password01")
        waitFor { toast() == "ログインできませんでした。通信状況をご確認ください。" }
        assertFalse(progressShowing())
    }

    @Test
    fun passwordChangeChecks() {
        signIn("hanako@lorberex.example", "initial01")
        val activity = startApp()
        waitFor { activity.destination() == R.id.passwordChangeFragment }
        activity.findViewById<EditText>(R.id.newPasswordText).setText("newsecret9")
        // Mismatch is checked first: newsecret9 against newsecret8 gets the mismatch toast, while
        // short7, matching but six characters long, gets the length toast.
        activity.findViewById<EditText>(R.id.newPassword2Text).setText("newsecret8")
        activity.findViewById<Button>(R.id.passChangeButton).performClick()
        assertEquals("入力されたパスワードが一致しませんでした。ご確認ください。", toast())
        activity.findViewById<EditText>(R.id.newPasswordText).setText("short7")
        activity.findViewById<EditText>(R.id.newPassword2Text).setText("short7")
        activity.findViewById<Button>(R.id.passChangeButton).performClick()
        assertEquals("入力されたパスワードは８文字以上設定してください。", toast())

        // The portal out of reach: the dialog closes, the failure shows and the screen stays.
        portal.stop()
        activity.findViewById<EditText>(R.id.newPasswordText).setText("newsecret9")
        activity.findViewById<EditText>(R.id.newPassword2Text).setText("newsecret9")
        activity.findViewById<Button>(R.id.passChangeButton).performClick()
        waitFor { toast() == "パスワード変更に失敗しました。" }
        assertFalse(progressShowing())
        // An unreachable portal leaves the screen in place, unlike the refusal below.
        assertEquals(R.id.passwordChangeFragment, activity.destination())

        // Refused by a portal that does not know the token: toast, login cleared, login screen.
        portal = startPortal()
        // The new portal has no session for the stored token, so this click is refused rather than
        // unreachable. The fields still hold newsecret9. Reassigning portal lets tearDown stop
        // this portal.
        activity.findViewById<Button>(R.id.passChangeButton).performClick()
        waitFor { activity.destination() == R.id.loginFragment }
        assertEquals("パスワード変更に失敗しました。", toast())
        assertNull(DataUtils.getToken(app))
    }

    @Test
    fun permissionGrantedGoesToInputAndDeniedFinishes() {
        signIn("taro@lorberex.example", "password01")
        val denied = startApp()
        waitFor { denied.destination() == R.id.permissionFragment }
        // The permission result is delivered straight to the fragment with the request code and
        // permission list it uses, here denied.
        denied.currentFragment().onRequestPermissionsResult(PERMISSIONS_REQUEST_CODE,
            PERMISSIONS_REQUIRED, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("すべての権限を許可する必要があります。", toast())
        assertTrue(denied.isFinishing)

        val granted = startApp()
        waitFor { granted.destination() == R.id.permissionFragment }
        // Granted in the shadow as well as in the result, so the permission state the app can read
        // matches the GRANTED result passed in.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        granted.currentFragment().onRequestPermissionsResult(PERMISSIONS_REQUEST_CODE,
            PERMISSIONS_REQUIRED, intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitFor { granted.destination() == R.id.inputFragment }
    }
}
