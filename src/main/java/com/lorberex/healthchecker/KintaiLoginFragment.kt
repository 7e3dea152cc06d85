/*
 * Attendance login screen. If an account and a password are already stored, onCreate goes straight
 * to KintaiSelectFragment. Otherwise the activity toolbar is hidden and the login button checks
 * both fields before saving them through DataUtils and moving on. No server is contacted here, so
 * the stored values are only checked later, when attendance is sent.
 */
package com.lorberex.healthchecker

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import jp.lorberex.healthreport.DataUtils

// TODO: Rename parameter arguments, choose names that match
// the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [KintaiLoginFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class KintaiLoginFragment : Fragment() {
    // TODO: Rename and change types of parameters
    private var param1: String? = null
    private var param2: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }

        //アカウントの確認
        if((DataUtils.getAttendanceAccount(requireContext()) != null) and (DataUtils.getAttendancePassword(requireContext()) != null)) {

            // 次の画面に飛ぶ
            val navController = Navigation.findNavController(requireActivity(), R.id.fragment_container)
            // Navigation runs during onCreate, using the activity's NavHost in fragment_container.
            navController.navigate(KintaiLoginFragmentDirections.actionKintaiLoginFragmentToKintaiSelectFragment())

        } else {
            val toolbar_base: LinearLayout = requireActivity().findViewById(R.id.toolbarBase)
            // Hides the shared toolbar so that the login screen has no menu, such as logout.
            toolbar_base.visibility = View.GONE
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_kintai_login, container, false)
    }

    // ViewはonCreateViewでビューが生成された後で設定しないと、nullが返されてみつからない
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        var loginButton: Button = view.findViewById(R.id.loginButton)
        loginButton.setOnClickListener {
            val attendanceAccount: EditText = view.findViewById(R.id.kintaiNumberText)
            val attendancePassword: EditText = view.findViewById(R.id.kintaiPasswordText)

            //半角全角チェックとかはしない
            var attendanceAccountIsEffective = false
            if (attendanceAccount.text.length == 0) {
                attendanceAccountIsEffective = false
            } else {
                attendanceAccountIsEffective = true
            }

            //半角全角チェックとかはしない
            if (attendancePassword.text.length == 0) {
                if (attendanceAccountIsEffective == true) {
                    attendanceAccountIsEffective = false
                }
            }

            if (attendanceAccountIsEffective == false) {
                val inputCheckToast = Toast.makeText(requireContext(), "ログイン情報を入力してください。", Toast.LENGTH_LONG)
                inputCheckToast.setGravity(Gravity.CENTER, 0, 0)
                inputCheckToast.show()
            } else if (!attendanceAccount.text.startsWith("d8q3")) {
                val inputCheckToast = Toast.makeText(requireContext(), "アカウントIDが不正です。\n（d8q3で始まっていません）", Toast.LENGTH_LONG)
                inputCheckToast.setGravity(Gravity.CENTER, 0, 0)
                inputCheckToast.show()
            }else {
                //データの保存
                attendanceAccount?.text?.let {
                    DataUtils.setAttendanceAccount(requireContext(), it.toString())
                }

                //データの保存
                attendancePassword?.text?.let {
                    DataUtils.setAttendancePassword(requireContext(), it.toString())
                }

                // 次の画面に飛ぶ
                val navController = Navigation.findNavController(requireActivity(), R.id.fragment_container)
                navController.navigate(KintaiLoginFragmentDirections.actionKintaiLoginFragmentToKintaiSelectFragment())
            }
        }
    }

    companion object {
        /**
         * Log tag, not used elsewhere in this class.
         */
        const val TAG = "KintaiLoginFragment"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment KintaiLoginFragment.
         */
        // TODO: Rename and change types and number of parameters
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            KintaiLoginFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
