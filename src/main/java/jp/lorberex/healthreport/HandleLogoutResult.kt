/*
 * Finishes a logout request for InputFragment. It first dismisses the fragment's progress dialog.
 * On status 200 it tears down local state and moves to the login screen; otherwise it shows a
 * centered long toast.
 */
package jp.lorberex.healthreport

import android.view.Gravity
import android.widget.Toast
import androidx.navigation.Navigation
import org.json.JSONObject

fun handleLogoutResult(
    fragment: InputFragment,
    result: JSONObject
) {
    fragment.prog.dismiss()
    // result must hold a "status" key, or get throws. Only an integer 200 counts as success.
    if (result.get("status") == 200) {
        // Each cleanup call uses requireContext, so all of them run before navigating away from
        // InputFragment.
        fragment.stopBeaconScannerService(fragment.requireContext())
        InputFragment.cancelAlarmClock(fragment.requireContext())
        DataUtils.clearLoginInfo(fragment.requireContext())
        DataUtils.kintaiLogout(fragment.requireContext())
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
