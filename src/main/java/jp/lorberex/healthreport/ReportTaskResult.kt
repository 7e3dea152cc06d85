/*
 * Handles the JSON reply to a health report sent from InputFragment. It dismisses the progress
 * dialog, then on status 200 stores the score data and moves to history; otherwise it shows the
 * status in an error toast.
 */
package jp.lorberex.healthreport

import android.content.DialogInterface
import android.view.Gravity
import android.widget.Toast
import androidx.navigation.Navigation
import androidx.navigation.navOptions
import org.json.JSONObject

fun InputFragment.handleReportResult(prog: DialogInterface, jsonObj: JSONObject): Any {
    // 送信終わり
    prog.dismiss()
    // This is true only when status holds the integer 200; a string "200" or a Long 200 falls into
    // the error branch.
    return if (jsonObj.get("status") == 200) {
        Toast.makeText(requireContext(), "送信完了しました。", Toast.LENGTH_LONG).apply {
            setGravity(Gravity.CENTER, 0, 0)
            show()
        }
        // 送信成功時は
        // scoreを保存する
        DataUtils.setHealthScoreData(requireContext(), jsonObj)
        LogUtils.d(InputFragment.TAG, "score=${DataUtils.getHealthScore(requireContext())} color=${DataUtils.getHealthColor(requireContext())}")
        // 画面遷移
        Navigation.findNavController(requireActivity(), R.id.fragment_container)
            .navigate(
                InputFragmentDirections.actionInputFragmentToHistoryFragment(),
                navOptions { launchSingleTop = true }
            )
    } else {
        Toast.makeText(requireContext(), "送信エラー(${jsonObj.get("status")})", Toast.LENGTH_LONG)
            .apply {
                setGravity(Gravity.CENTER, 0, 0)
                show()
            }
    }
}
