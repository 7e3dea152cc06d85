package jp.lorberex.healthreport

import android.view.Gravity
import android.widget.Toast
import androidx.navigation.NavOptions
import androidx.navigation.Navigation
import kotlin.jvm.internal.Ref
import org.json.JSONObject

fun handleLogoutResult(
    fragment: InputFragment,
    result: Ref.ObjectRef<out Any>
) {
    fragment.prog.dismiss()
    // result.element must be a JSONObject with a "status" key, or the cast or get throws. Only an
    // integer 200 counts as success.
    if ((result.element as JSONObject).get("status") == 200) {
        // Beacon scanning, the alarm and stored login are cleared only after the server confirms
        // the logout.
        fragment.stopBeaconScannerService(fragment.requireContext())
        InputFragment.cancelAlarmClock(fragment.requireContext())
        DataUtils.clearLoginInfo(fragment.requireContext())
        DataUtils.kintaiLogout(fragment.requireContext())
        @Suppress("UNUSED_VARIABLE") val navOption =
            NavOptions.Builder()
        Navigation.findNavController(
            fragment.requireActivity(),
            R.id.fragment_container
        )
            .navigate(InputFragmentDirections.actionInputFragmentToLoginFragment())
    } else {
        val toast =
            Toast.makeText(fragment.requireContext(), "サインアウト失敗。", Toast.LENGTH_LONG)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }
}
