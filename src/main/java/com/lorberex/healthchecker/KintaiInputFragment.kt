package com.lorberex.healthchecker

import android.app.DatePickerDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import jp.lorberex.healthreport.DataUtils
import jp.lorberex.healthreport.LogUtils
import kotlinx.android.synthetic.main.fragment_kintai_input.*

// TODO: Rename parameter arguments, choose names that match
// the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [KintaiInputFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class KintaiInputFragment : Fragment() {
    // TODO: Rename and change types of parameters
    private var param1: String? = null
    private var param2: String? = null


    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            KintaiInputFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }

        private const val TAG = "KintaiInputFragment"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view:View = inflater.inflate(R.layout.fragment_kintai_input, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing arguments Bundle or key becomes the text "null" here, which matches neither
        // branch and only logs a warning.
        val inputType = arguments?.getString("inputType").toString()
        val kintaiSelectFragmentTitle: TextView = view.findViewById(R.id.kintaiInputTitleText)
        var loginInputKeyTextView: TextView = view.findViewById(R.id.loginInputKeyText)
        var loginInputValueTextView: TextView = view.findViewById(R.id.loginInputValueText)

        // KintaiSelectFragment passes "punchIn" or "punchOut" under the "inputType" key; any other
        // value leaves the title and labels as the layout defines them.
        if (inputType.equals("punchIn")) {
            kintaiSelectFragmentTitle.setText("出勤申請入力")
            setExtensionDate(view)
            loginInputKeyTextView.setText("出勤申請理由")
            loginInputKeyTextView.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(requireContext(), R.drawable.ic_baseline_save_24), null, null);
            loginInputValueTextView.setText("急な勤務に伴い")
            loginInputValueTextView.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(requireContext(), R.drawable.ic_hand_edit), null, null);
            // For punch-in the field is disabled and its background removed, so it cannot be
            // edited.
            kintaiKintaiEditText.setEnabled(false)
            kintaiKintaiEditText.background = null
        } else if (inputType.equals("punchOut")) {
            kintaiSelectFragmentTitle.setText("退勤申請入力")
            setExtensionDate(view)
            loginInputKeyTextView.setText("退勤時間")
            loginInputKeyTextView.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(requireContext(), R.drawable.ic_baseline_access_time_24), null, null);
            kintaiKintaiEditText.setText("定時退勤")
            kintaiKintaiEditText.setEnabled(true)
            kintaiKintaiEditText.setBackgroundDrawable(resources.getDrawable(R.drawable.custom_edittext_bg))
            loginInputValueTextView.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(requireContext(), R.drawable.ic_hand_edit), null, null);
        } else {
            // ここにはきません
            Log.w(TAG, "enter trap route! something wrong!")
        }

        // 申請ボタンを押した時の処理
        var inputButton: Button = view.findViewById(R.id.inputButton)

        // The dialog is chosen from inputType again on each click; with an unknown type the
        // builder is shown with no title, message or buttons.
        inputButton.setOnClickListener {

            val builder = AlertDialog.Builder(requireContext())
            if (inputType.equals("punchIn")) {
                builder
                        .setTitle("出勤申請")
                        .setMessage("出勤申請を送信します。\n\n よろしいですか？")
                        .setPositiveButton("OK")
                        { _, _ ->
                            // OKを選んだ時の処理を記述
                            val progressBar : ProgressBar = view.findViewById(R.id.kintaiProgressBar);
                            // The progress bar is shown before sending; nothing in this fragment
                            // hides it again.
                            progressBar.visibility = View.VISIBLE

                            sendPunch(view)
                        }
                        .setNegativeButton("Cancel", null)
            } else if (inputType.equals("punchOut")) {
                builder
                        .setTitle("退勤申請")
                        .setMessage("退勤申請を送信します。\n\n よろしいですか？")
                        .setPositiveButton("OK")
                        { _, _ ->
                            // OKを選んだ時の処理を記述
                            val progressBar : ProgressBar = view.findViewById(R.id.kintaiProgressBar);
                            progressBar.visibility = View.VISIBLE

                            sendLeaving(view)
                        }
                        .setNegativeButton("Cancel", null)
            } else {
                // ここにはきません
                Log.w(TAG, "enter trap route! something wrong!")
            }
            builder.show()
        }

    }

    /**
     * Stored credentials are turned into text with toString(), so an absent value is sent as
     * "null".
     */
    private fun sendPunch(view: View) {
        var attendanceAccount = DataUtils.getAttendanceAccount(requireContext()).toString()
        var attendancePassword = DataUtils.getAttendancePassword(requireContext()).toString()

        LogUtils.print(TAG, "sendPunch")

        //対象日
        val loginInputFutureDate: TextView = view.findViewById(R.id.loginInputValueDate)
        // The target date is sent as the text view's content with every slash removed.
        var futureDateText = loginInputFutureDate.text.toString().replace("/","")
        //出勤申請理由
        val loginInputReason: EditText = view.findViewById(R.id.kintaiKintaiEditText)
        var reasonText = loginInputReason.text.toString()

        // 打刻実行 (networkは別Thread)
        DataUtils.sendAttendancePunchIn(requireContext(), view,
            attendanceAccount, attendancePassword, futureDateText, reasonText)
    }

    /**
     * Same flow as sendPunch, but the second value is the selected item of the input widget rather
     * than free text.
     */
    private fun sendLeaving(view: View)
    {
        val attendanceAccount = DataUtils.getAttendanceAccount(requireContext()).toString()
        val attendancePassword = DataUtils.getAttendancePassword(requireContext()).toString()

        LogUtils.print(TAG, "sendLeaving")

        //対象日
        val loginInputFutureDate: TextView = view.findViewById(R.id.loginInputValueDate)
        var futureDateText = loginInputFutureDate.text.toString().replace("/","")

        //退勤時間
        val loginInputReason: Spinner = view.findViewById(R.id.kintaiKintaiEditText)
        var reasonText = loginInputReason.selectedItem.toString()

        // 打刻実行 (networkは別Thread)
        DataUtils.sendAttendanceLeaving(requireContext(), view,
            attendanceAccount, attendancePassword, futureDateText, reasonText)

    }

    /**
     * Shows today's date at once, then replaces it with the next business day when DataUtils
     * returns it on a background thread.
     */
    private fun setExtensionDate(view: View) {

        //本日の日付
        var todayCalendar = Calendar.getInstance()
        var sdf = SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN)
        var loginInputFutureDate: TextView = view.findViewById(R.id.loginInputValueDate)
        loginInputFutureDate.setText(sdf.format(todayCalendar.time))

        //翌営業日の取得
        Thread {
            // networkは別Thread
            var futureWorkDate = DataUtils.getJpBusinessDay();
            // 別ThreadでUI操作
            Handler(Looper.getMainLooper()).post {
                // If the user picks a date before this result arrives, this write replaces the
                // picked date.
                loginInputFutureDate.setText(futureWorkDate)
            }
        }.start()

        //DatePickerの表示
        loginInputFutureDate.setOnClickListener {
            LogUtils.debug(TAG, "calendarTextView click")
            var calendar = Calendar.getInstance()
            // The picker opens on the device's current date, not on the date already shown.
            var datePickerDialog = DatePickerDialog(
                    requireActivity(),
                    DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
                        //DatePickerDialogで選択した日付をサービスにセット

                        // 設定した日付が、本日より過去の場合は警告
                        //本日の日付
                        var today = sdf.parse(sdf.format(todayCalendar.time))
                        //対象の日付
                        var futureDateText = "$year/${month+1}/$dayOfMonth"
                        var futureDate = sdf.parse(futureDateText)

                        // Only days before today are rejected; the shown date then stays
                        // unchanged.
                        if (futureDate.compareTo(today) < 0 ){
                            //警告メッセージの表示
                            val inputCheckToast = Toast.makeText(requireContext(), "本日より過去は設定できません。", Toast.LENGTH_LONG)
                            inputCheckToast.setGravity(Gravity.CENTER, 0, 0)
                            inputCheckToast.show()
                        } else {
                            loginInputFutureDate.setText(futureDateText)
                        }

                    },
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)
            )
            datePickerDialog.show()
        }
    }

}
