/*
 * Runs the login screen for a health report app: a user picks a company, then signs in with an
 * account and password, or opens a reset page. The three private arrays are parallel by index: the
 * chosen position sets the button label, the stored base URL prefix and the stored company name.
 * The login button starts a coroutine; loginTask shows a progress dialog on the main thread, calls
 * signIn off it, then returns to the main thread to save the login and navigate. A saved token
 * skips the form in onCreate, using the same password-change branch as a successful sign-in.
 */
package jp.lorberex.healthreport

import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import com.onesignal.OneSignal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginFragment : Fragment() {
    companion object {
        const val TAG = "LoginFragment"
    }
    /**
     * Assigned on the main thread at the start of each loginTask call and dismissed in both its
     * success and failure paths.
     */
    lateinit var prog: ProgressDialog
    /**
     * Index-aligned with baseURLs and corpItems; showCorpDialog saves the entry at the tapped
     * position.
     */
    private val corpNames = arrayOf("lorberex","fbsmart","fbeparkhc")
    /**
     * Base URL prefixes; onViewCreated matches the stored part against these with startsWith to
     * restore the button label.
     */
    private val baseURLs = arrayOf("covid19-lorberex-emp", "covid19-fbsmart-emp", "covid19-fbeparkhc-emp")
    /**
     * Labels for the dialog list and the company button, at the same positions as the other two
     * arrays.
     */
    private val corpItems = arrayOf<CharSequence>("lorberex","スマートワークス","EPARKヘルスケア")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtils.d(TAG, "onCreate()")
        // A stored token means a past sign-in, so the form is skipped and the password-change flag
        // picks the next screen.
        if (DataUtils.getToken(requireContext()) != null) {
            if (DataUtils.isChangePass(requireContext())) {
                Navigation.findNavController(requireActivity(), R.id.fragment_container)
                    .navigate(LoginFragmentDirections.actionLoginFragmentToPermissionFragment())
            } else {
                //パスワード変更
                Navigation.findNavController(requireActivity(), R.id.fragment_container)
                    .navigate(LoginFragmentDirections.actionLoginFragmentToPasswordChangeFragment())
            }
        }
    }

    override fun onResume() {
        super.onResume()
        setupToolbarMenu()
    }

    private fun setupToolbarMenu() {
        val base = requireActivity().findViewById<LinearLayout>(R.id.toolbarBase)
        // Hidden again on every resume, since another screen may have shown it.
        base.visibility = View.GONE
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val emailaddrText = view.findViewById<EditText>(R.id.empNumberText)
        val passwordText = view.findViewById<EditText>(R.id.passwordText)

        val loginButton = view.findViewById(R.id.loginButton) as Button
        loginButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                // With no company chosen, the form is not read and no coroutine starts.
                val baseurl = DataUtils.getBaseURL(requireContext())
                if (baseurl == null) {
                    val toast = Toast.makeText(requireContext(),
                        "会社を選択してください。", Toast.LENGTH_LONG)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                    return
                }

                val emailaddr = emailaddrText.text.toString()
                val password = passwordText.text.toString()
                // The empty check runs inside the coroutine, so the warning toast has to switch
                // back to the main thread.
                GlobalScope.launch {
                    if (emailaddr.isNotEmpty() && password.isNotEmpty()) {
                        loginTask(emailaddr, password)
                    }else{
                        LogUtils.d(TAG, "please input email and password.")
                        withContext(Dispatchers.Main) {
                            val toast = Toast.makeText(requireContext(),
                                "メールアドレスとパスワードを入力してください。", Toast.LENGTH_LONG)
                            toast.setGravity(Gravity.CENTER, 0, 0)
                            toast.show()
                        }
                    }
                }
            }
        })

        // Restores the button label from a saved choice; if more than one prefix matched, the last
        // match in array order would win.
        val baseurl = DataUtils.getBaseURLPart(requireContext())
        if (baseurl != null) {
            for (pos in baseURLs.indices) {
                if (baseurl.startsWith(baseURLs[pos]) ) {
                    val corpSelectButton: Button = view.findViewById(R.id.corpSelectButton)
                    corpSelectButton.text = corpItems[pos].toString()
                }
            }
        }
        //会社選択
        val corpSelectButton: Button = view.findViewById(R.id.corpSelectButton)
        corpSelectButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showCorpDialog()
            }
        })

        //パスワード忘れの場合
        val forgotPasswordButton: Button = view.findViewById(R.id.forgotPasswordButton)
        forgotPasswordButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // A reset link is only looked up once a company is stored; a null URL does
                // nothing.
                if (DataUtils.getBaseURLPart(requireContext()) != null) {
                    val resetPass = DataUtils.getResetPasswordURL(requireContext())
                    if (resetPass != null) {
                        LogUtils.d(TAG, "resetPass=${resetPass}")
                        val uri = Uri.parse(resetPass)
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        startActivity(intent)
                        // The activity is closed after handing the reset page to a browser or
                        // other viewer.
                        requireActivity().finish()
                    }
                }else{
                    val toast = Toast.makeText(requireContext(),
                        "会社を選択してください。", Toast.LENGTH_LONG)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                }
            }
        })
        //Paint.UNDERLINE_TEXT_FLAGが下線
        forgotPasswordButton.paintFlags = forgotPasswordButton.paintFlags or Paint.UNDERLINE_TEXT_FLAG
    }

    override fun onPause() {
        super.onPause()
    }

    //認証処理
    suspend fun loginTask(account: String, password: String)  {
        try {
            /*
             通信前処理
              */
            withContext(Dispatchers.Main) {
                LogUtils.d(TAG, "pre execute")
                // Built and shown on the main thread before the network call, so the user cannot
                // cancel it or tap outside it while signIn runs.
                prog = ProgressDialog(requireContext())
                prog.setTitle("認証処理")
                prog.setMessage("ログイン処理中。お待ちください。")
                prog.setCancelable(false)
                prog.setCanceledOnTouchOutside(false)
                prog.show()
            }
            /*
             通信
             */
            //ログイン処理

            val result = ApiAccessBase.signIn(requireContext(), account, password)!!
            /*
            通信後処理
             */
            withContext(Dispatchers.Main) {
                prog.dismiss()

                LogUtils.d(TAG, "post execute ${result.toString()}")
                // Success is judged only by a status entry equal to 200; any other value, or none,
                // shows the wrong-account message.
                if (result["status"] == 200 ) {
                    /* サインイン成功 */
                    //会社タグ登録
                    OneSignal.sendTag("company", DataUtils.getCorpName(requireContext()))

                    // Saved before navigating, so later launches take the token path in onCreate.
                    DataUtils.saveLoginInfo(requireContext(), account, result)

                    // Same branch as onCreate: a true flag goes to the permission screen, false
                    // forces a password change first.
                    if (DataUtils.isChangePass(requireContext())) {
                        Navigation.findNavController(requireActivity(), R.id.fragment_container)
                            .navigate(LoginFragmentDirections.actionLoginFragmentToPermissionFragment())
                    } else {
                        //パスワード変更
                        LogUtils.d(TAG, "password change page launch")
                        Navigation.findNavController(requireActivity(), R.id.fragment_container)
                            .navigate(LoginFragmentDirections.actionLoginFragmentToPasswordChangeFragment())
                    }

                }else{
                    //認証失敗でエラーメッセージ
                    LogUtils.d(TAG, "login error")
                    val toast = Toast.makeText(requireContext(), "ログインできませんでした。アカウントかパスワードが間違っています。", Toast.LENGTH_LONG)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                }
            }
        }
        catch(e: Exception) {
            // No network, no result or the screen gone: the dialog closes and the failure shows.
            LogUtils.e(TAG, e.toString())
            withContext(Dispatchers.Main) {
                prog.dismiss()
                // The dialog's context is used instead of requireContext(), which throws if the
                // fragment has been detached.
                val toast = Toast.makeText(prog.context, "ログインできませんでした。通信状況をご確認ください。", Toast.LENGTH_LONG)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
            }
        }
    }

    private fun showCorpDialog() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle("会社を選択してください")
        // The tapped item index selects the label, base URL prefix and company name together, e.g.
        // the second item saves baseURLs[1] and corpNames[1].
        builder.setItems(corpItems, DialogInterface.OnClickListener () { di, pos ->
            val corpSelectButton = requireActivity().findViewById<Button>(R.id.corpSelectButton)
            corpSelectButton.text = corpItems[pos].toString()
            DataUtils.setBaseURL(requireContext(), baseURLs[pos])
            DataUtils.setCorpName(requireContext(), corpNames[pos])
        })
        builder.show()
    }
}
