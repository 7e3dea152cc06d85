/*
 * Lets a user set a new password, checks it on the device, then sends it to the server with the
 * current date and moves on based on the outcome. The click handler on passChangeButton validates
 * the two fields and starts passChangeTask in a coroutine. That task shows a blocking progress
 * dialog, reads the stored token, calls ApiAccessBase.changePassword and then navigates. Success
 * marks the password as changed and leads to the permission screen, while a non-200 status clears
 * login data and returns to login. The prog field is shared between the dialog's creation and its
 * dismissal in both outcomes.
 */
package jp.lorberex.healthreport

import android.app.ProgressDialog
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PasswordChangeFragment : Fragment() {
    companion object {
        const val TAG = "PasswordChangeFragment"
    }

    /**
     * Assigned on the main thread at the start of passChangeTask and read again when the task
     * finishes or fails; a second run overwrites it, so it holds only the most recent dialog.
     */
    private lateinit var prog: ProgressDialog

    override fun onResume() {
        super.onResume()
        setupToolbarMenu()
    }
    /**
     * Hides the shared activity toolbar; it is called from onResume, so it is hidden again
     * whenever this screen returns to the foreground.
     */
    private fun setupToolbarMenu() {
        requireActivity().findViewById<LinearLayout>(R.id.toolbarBase).visibility = View.GONE
    }
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_password_change, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Checks run in order, mismatch first and then length, so two differing short entries
        // report the mismatch; only input passing both reaches the network task.
        view.findViewById<Button>(R.id.passChangeButton).setOnClickListener {
            val newPass = view.findViewById<EditText>(R.id.newPasswordText).text.toString()
            if (newPass != view.findViewById<EditText>(R.id.newPassword2Text).text.toString()) {
                val toast = Toast.makeText(requireContext(), "入力されたパスワードが一致しませんでした。ご確認ください。", Toast.LENGTH_LONG)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
                return@setOnClickListener
            }
            // Counts UTF-16 chars: a 7-char entry such as "abcdefg" is refused, while an 8-char
            // one such as "abcdefgh" passes.
            if (newPass.length < 8) {
                val toast = Toast.makeText(requireContext(), "入力されたパスワードは８文字以上設定してください。", Toast.LENGTH_LONG)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
                return@setOnClickListener
            }
            LogUtils.d(TAG, "password change button on" + newPass.length)
            // The task runs on GlobalScope, not on a scope tied to the fragment's lifecycle, and
            // switches to the main thread itself for its dialog, toast and navigation work.
            GlobalScope.launch {
                if (newPass.isNotEmpty()) {
                    passChangeTask(newPass)
                } else {
                    val toast = Toast.makeText(requireContext(), "新しいパスワードを入力してください。", Toast.LENGTH_LONG)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                }
            }
        }
        // Leaving for login also clears stored login info, the same as a failed change does.
        view.findViewById<Button>(R.id.backtoLogin).setOnClickListener {
            DataUtils.clearLoginInfo(requireContext())
            Navigation.findNavController(requireActivity(), R.id.fragment_container)
                    .navigate(PasswordChangeFragmentDirections.actionPasswordChangeFragmentToLoginFragment())
        }
    }

    /**
     * Runs off the main thread and switches to Dispatchers.Main for the dialog, toast and
     * navigation. Any exception, including from a null token or result hitting !!, is caught
     * here: the dialog is closed and the failure shown, on this screen.
     */
    suspend fun passChangeTask(newPass: String) {
        try {
            withContext(Dispatchers.Main) {
                prog = ProgressDialog(requireContext()).apply {
                    setTitle("パスワード更新")
                    setMessage("パスワード更新処理中。お待ちください。")
                    setCancelable(false)
                    setCanceledOnTouchOutside(false)
                    show()
                }
            }
            LogUtils.d(TAG, "newPass length " + newPass.length)
            val token = DataUtils.getToken(requireContext())!!
            LogUtils.d(TAG, "token received")

            // Today's date from the device clock, formatted as a four-digit year, two-digit month
            // and two-digit day joined by hyphens, is sent with the new password.
            val date = SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN).format(Date(System.currentTimeMillis()))
            val result = ApiAccessBase.changePassword(requireContext(), token, newPass, date)!!
            withContext(Dispatchers.Main) {
                prog.dismiss()
                // Only a status value equal to 200 counts as success; anything else is treated as
                // a failed change and sends the user back to login with login info cleared.
                if (result.get("status") == 200) {
                    DataUtils.setPasswordChanged(requireContext(), true)

                    Navigation.findNavController(requireActivity(), R.id.fragment_container)
                            .navigate(PasswordChangeFragmentDirections.actionPasswordChangeFragmentToPermissionFragment())
                } else {
                    val toast = Toast.makeText(requireContext(), "パスワード変更に失敗しました。", Toast.LENGTH_LONG)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                    DataUtils.clearLoginInfo(requireContext())
                    Navigation.findNavController(requireActivity(), R.id.fragment_container)
                            .navigate(PasswordChangeFragmentDirections.actionPasswordChangeFragmentToLoginFragment())
                }
            }
        } catch (e: Exception) {
            // No network, no result or no token: the dialog closes and the failure shows.
            LogUtils.e(TAG, e.toString())
            withContext(Dispatchers.Main) {
                prog.dismiss()
                val toast = Toast.makeText(prog.context, "パスワード変更に失敗しました。", Toast.LENGTH_LONG)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
            }
        }
    }
}
