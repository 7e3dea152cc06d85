package jp.lorberex.healthreport

import android.os.Looper
import android.widget.TextView
import androidx.navigation.Navigation
import androidx.startup.InitializationProvider
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts the app as Android would: the manifest's providers, then MainActivity created and shown. */
fun startApp(): MainActivity {
    Robolectric.setupContentProvider(InitializationProvider::class.java, "jp.lorberex.healthreport.androidx-startup")
    Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "jp.lorberex.healthreport.firebaseinitprovider")
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** Runs the main looper until the condition holds, letting background work post back to it. */
fun waitFor(timeoutMs: Long = 10000, condition: () -> Boolean) {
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
