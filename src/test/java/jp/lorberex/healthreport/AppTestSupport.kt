package jp.lorberex.healthreport

import android.app.ProgressDialog
import android.os.Looper
import android.widget.TextView
import androidx.navigation.Navigation
import androidx.startup.InitializationProvider
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.Assert.assertTrue
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import portal.Portal

/** Starts the app as Android would: the manifest's providers, then MainActivity created and shown. */
fun startApp(): MainActivity {
    installProviders()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

fun inputScreen(): MainActivity =
    startApp().also { activity -> waitFor { activity.destination() == R.id.inputFragment } }

fun installProviders() {
    Robolectric.setupContentProvider(InitializationProvider::class.java, "jp.lorberex.healthreport.androidx-startup")
    Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "jp.lorberex.healthreport.firebaseinitprovider")
}

/** Runs the main looper until the condition holds, letting background work post back to it. */
fun waitFor(timeoutMs: Long = 20000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    assertTrue("timed out", condition())
}

fun MainActivity.destination(): Int? =
    Navigation.findNavController(this, R.id.fragment_container).currentDestination?.id

fun MainActivity.toolbarTitle(): String = findViewById<TextView>(R.id.toolbarTitle).text.toString()

fun MainActivity.currentFragment(): Fragment =
    (supportFragmentManager.findFragmentById(R.id.fragment_container) as NavHostFragment)
        .childFragmentManager.primaryNavigationFragment!!

fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

fun progressShowing(): Boolean = ShadowDialog.getShownDialogs().filterIsInstance<ProgressDialog>().any { it.isShowing }

/** The portal stand-in on this machine, with the app's portal URLs pointed at it. */
fun startPortal(): Portal = Portal().also { System.setProperty("portal.url", it.url) }

/** Signs in through the app's own API call and stores it as the login screen does, past the notice. */
fun signIn(account: String, password: String, company: String = "covid19-lorberex-emp", corpName: String = "lorberex") {
    val app = RuntimeEnvironment.getApplication()
    DataUtils.setShowNoticeMessage(app)
    DataUtils.setBaseURL(app, company)
    DataUtils.setCorpName(app, corpName)
    DataUtils.saveLoginInfo(app, account, ApiAccessBase.signIn(app, account, password)!!)
}
