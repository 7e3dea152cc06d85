/*
 * Attendance menu screen: it shows today's date and two buttons that open KintaiInputFragment in
 * "punchIn" or "punchOut" mode. Each button first asks DataUtils whether that request was already
 * made today. Those flags are set by KintaiInputFragment after a successful registration, and the
 * button shows a toast instead of navigating when its flag is set. The toolbar is rebuilt on each
 * resume with a logout item that clears the attendance login and returns to the login screen.
 */
package com.lorberex.healthchecker

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import jp.lorberex.healthreport.DataUtils
import jp.lorberex.healthreport.LogUtils

// TODO: Rename parameter arguments, choose names that match
// the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [KintaiSelectFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class KintaiSelectFragment : Fragment() {
    // TODO: Rename and change types of parameters
    private var param1: String? = null
    private var param2: String? = null

    companion object {
        /**
         * Log tag used in the onPause and onResume logs.
         */
        const val TAG = "KintaiSelectFragment"
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            KintaiSelectFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    private fun setupToolbarMenu() {
        val toolbar_base: LinearLayout = requireActivity().findViewById(R.id.toolbarBase)
        val toolbar: Toolbar = requireActivity().findViewById(R.id.toolbar)
        val toolbarTitle: TextView = requireActivity().findViewById(R.id.toolbarTitle)

        // Clearing first keeps the menu from stacking on top of another screen's items, because
        // inflateMenu appends.
        toolbar.menu.clear()
        toolbar.inflateMenu(R.menu.kintai_option_menu)
        toolbarTitle.text = "勤怠"
        toolbar_base.visibility = View.VISIBLE

        // The listener is set again on each resume and replaces the previous one. Returning false
        // marks the click as not consumed.
        toolbar.setOnMenuItemClickListener {
                if (it.itemId == R.id.kintaiLogout){

                    //ログアウト
                    DataUtils.kintaiLogout(requireContext())

                    // 次の画面に飛ぶ
                    val navController = Navigation.findNavController(requireActivity(), R.id.fragment_container)
                    navController.navigate(KintaiSelectFragmentDirections.actionKintaiSelectFragmentToKintaiLoginFragment())

                }
            return@setOnMenuItemClickListener false
        }

    }

    override fun onPause() {
        super.onPause()
        LogUtils.d(TAG, "onPause")
    }

    override fun onResume() {
        super.onResume()
        LogUtils.d(TAG, "onResume")

        setupToolbarMenu()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_kintai_select, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 本日の日付取得
        var sdf = SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN)
        var calendarTextView: TextView = view.findViewById(R.id.kintaiDateText)
        // Shows the current date as yyyy/MM/dd; it is read once, when the view is created.
        calendarTextView.setText(sdf.format(Date(System.currentTimeMillis())))

        // 出勤申請ボタンを押した時の処理
        var punchIn: Button = view.findViewById(R.id.punchIn)
        punchIn.setOnClickListener {

            // すでにPunchin済かのチェック
            if (!DataUtils.isWorkGoingToday(requireContext())) {
                val bundle = bundleOf("inputType" to "punchIn")

                val navController = Navigation.findNavController(requireActivity(), R.id.fragment_container)
                // Navigates by the action's id with a hand-built bundle, which is how
                // KintaiInputFragment finds "inputType" in its arguments.
                navController.navigate(KintaiSelectFragmentDirections.actionKintaiSelectFragmentToKintaiInputFragment().actionId, bundle)
            } else {
                val inputCheckToast = Toast.makeText(requireContext(), "本日、出勤申請済みです。", Toast.LENGTH_LONG)
                inputCheckToast.setGravity(Gravity.CENTER, 0, 0)
                inputCheckToast.show()
            }
        }

        // 退勤申請ボタンを押した時の処理
        var punchOut: Button = view.findViewById(R.id.punchOut)
        punchOut.setOnClickListener {

            // すでに退勤申請済かのチェック
            if (!DataUtils.isWorkLeavingToday(requireContext())) {
                val bundle = bundleOf("inputType" to "punchOut")

                val navController = Navigation.findNavController(requireActivity(), R.id.fragment_container)
                navController.navigate(KintaiSelectFragmentDirections.actionKintaiSelectFragmentToKintaiInputFragment().actionId, bundle)
            } else {
                val inputCheckToast = Toast.makeText(requireContext(), "本日、退勤申請済みです。", Toast.LENGTH_LONG)
                inputCheckToast.setGravity(Gravity.CENTER, 0, 0)
                inputCheckToast.show()
            }
        }
    }
}
