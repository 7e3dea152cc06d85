/*
 * Splash fragment that shows fragment_splash_window, waits one second on a background coroutine,
 * then navigates to the notice screen on the main thread. refreshTokenTask is a second flow. It
 * shows a progress dialog, sends the stored refresh token to ApiAccessBase.refreshToken, and acts
 * on the status. On 200 it saves the new login info and goes to the notice screen. On 500 it shows
 * a toast and closes the activity. On any other status it cancels the alarm, clears both logins
 * and goes to the login screen. Any exception ends with a toast and the activity closing.
 */
package com.lorberex.healthchecker

import android.app.ProgressDialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import jp.lorberex.healthreport.ApiAccessBase
import jp.lorberex.healthreport.DataUtils
import jp.lorberex.healthreport.InputFragment
import jp.lorberex.healthreport.LogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// TODO: Rename parameter arguments, choose names that match
// the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
/**
 * うっすら透明グレーの背景上に表示出来る遷移処理利用ウィンドウ。
 * 基本、長い処理を待つ時に使う
 */

class SplashWindowFragment : Fragment() {
    // TODO: Rename and change types of parameters
    private var param1: String? = null
    private var param2: String? = null
    /**
     * Assigned on Main inside refreshTokenTask and dismissed on every path of that method.
     */
    private lateinit var prog: ProgressDialog


    companion object {
        /**
         * Log tag for the navigation and token-refresh logs.
         */
        const val TAG = "SplashWindowFragment"
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            SplashWindowFragment().apply {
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

    /**
     * The look described above comes from fragment_splash_window.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_splash_window, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        LogUtils.d(TAG, "navigate to next fragment")
        GlobalScope.launch {
            // 少しウェイトしてから次画面へ遷移する
            Thread.sleep(1000)
            navigateNextFragment()
        }
    }

    /**
     * Switches to Main because NavController.navigate must run on the UI thread. Callers on either
     * thread can use it.
     */
    suspend fun navigateNextFragment() {
        // 次フラグメントへの遷移（お知らせ画面）
        withContext(Dispatchers.Main) {
            val navController = Navigation.findNavController(
                requireActivity(),
                R.id.fragment_container
            )
            navController.navigate(SplashWindowFragmentDirections.actionSplashWindowFragmentToNoticeMessageFragment())
        }
    }

    suspend fun refreshTokenTask() {
        try {
            // プログレス表示
            withContext(Dispatchers.Main) {
                prog = ProgressDialog(requireContext())
                prog.setTitle("認証処理")
                prog.setMessage("トークン更新処理中。お待ちください。")
                prog.setCancelable(false)
                prog.setCanceledOnTouchOutside(false)
                prog.show()
            }
            // 認証トークンをリフレッシュ
            LogUtils.d(TAG, "before get token")
            // The !! throws when no refresh token is stored. The catch below then shows the
            // failure toast and closes the activity.
            val refreshToken: String = DataUtils.getRefreshToken(requireContext())!!
            LogUtils.d(TAG, "after get token=$refreshToken")
            val result = ApiAccessBase.refreshToken(requireContext(), refreshToken)!!
            LogUtils.d(TAG, "API RESULT=" + result.toString())
            withContext(Dispatchers.Main) {
                // プログレスを停止
                prog.dismiss()
                // Status is compared as an integer: 200 succeeds, 500 means a server error, and
                // anything else, such as a rejected token, logs out.
                if (result.get("status") == 200) {
                    // AccessTokenの更新に成功したので保存する
                    val jsonName = DataUtils.getAccount(requireContext())
                    // Stores the whole response under the saved account name; the !! requires that
                    // name to be present.
                    DataUtils.saveLoginInfo(requireContext(), jsonName!!, result)
                    LogUtils.d(TAG, "refresh token success")
                    // 通知メッセージ画面へ遷移
                    LogUtils.d(TAG, "navigate to next fragment")
                    navigateNextFragment()
                } else if (result.get("status") == 500) {
                    // 内部エラー(500)
                    LogUtils.e(TAG, "refresh token error")
                    val toast: Toast =
                        Toast.makeText(requireContext(), "トークンの更新処理に失敗しました。アプリを再起動してください。(500)", Toast.LENGTH_LONG)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                    // Closes the activity after the toast so that the user must restart, as the
                    // message says.
                    requireActivity().finish()
                } else {
                    // それ以外はログアウトする
                    LogUtils.d(TAG, "token refresh failed. to logout.")
                    // ログアウト処理
                    InputFragment.cancelAlarmClock(requireContext())
                    DataUtils.clearLoginInfo(requireContext())
                    DataUtils.kintaiLogout(requireContext())
                    // ログイン画面に遷移
                    val navController = Navigation.findNavController(
                        requireActivity(),
                        R.id.fragment_container
                    )
                    navController.navigate(SplashWindowFragmentDirections.actionSplashWindowFragmentToLoginFragment())
                }
            }
        } catch (exp: Exception) {
            // The dialog is dismissed here if it is still showing, before the error toast appears.
            if (prog.isShowing) {
                prog.dismiss()
            }
            withContext(Dispatchers.Main) {
                LogUtils.e(TAG, exp.toString())
                withContext(Dispatchers.Main) {
                    val toast: Toast = Toast.makeText(
                        requireContext(),
                        "トークンの更新処理に失敗しました。アプリを再起動してください。",
                        Toast.LENGTH_LONG
                    )
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                    requireActivity().finish()
                }
            }
        }
    }
}
