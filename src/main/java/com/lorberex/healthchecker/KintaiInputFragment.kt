/*
 * Attendance entry screen, opened with an "inputType" argument of "punchIn" or "punchOut"
 * (KintaiSelectFragment supplies it); that value picks the titles, labels and which API is called.
 * One path is the input button: a confirmation dialog, then sendPunch or sendLeaving, which pass
 * the stored account and password, the target date without slashes, and the text field's content
 * to DataUtils. The other path is the register button: it checks the HH:mm time and a message of
 * at most 100 characters, then registerAttendance shows a progress dialog and calls workGoing or
 * workLeaving with the token. On status 200 it stores the time, the message and today's done-flag,
 * then returns to the previous screen. setExtensionDate shows today's date first and replaces it
 * with the next business day once a background thread returns.
 */
package com.lorberex.healthchecker

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.app.TimePickerDialog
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
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.regex.Pattern
import jp.lorberex.healthreport.ApiAccessBase
import jp.lorberex.healthreport.DataUtils
import jp.lorberex.healthreport.LogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// TODO: Rename parameter arguments, choose names that match
// the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
private const val ARG_PARAM1 = "param1"
/**
 * File-private argument keys, used only by newInstance and onCreate.
 */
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

    /**
     * Set in onCreate from the "inputType" argument; onViewCreated reads its own copy of that
     * argument into a local with the same name.
     */
    var inputType:String? = null

    /**
     * Created and shown in registerAttendance; the same call dismisses it after the API returns.
     */
    private lateinit var prog:ProgressDialog


    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            KintaiInputFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }

        /**
         * Log tag, also used as the fragment-manager tag for the time picker dialog.
         */
        const val TAG = "KintaiInputFragment"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }

        // Requires the arguments to carry inputType. With no arguments or no such key, the cast to
        // non-null String throws and onCreate fails.
        inputType = arguments?.get("inputType") as String

        LogUtils.d(TAG, "input type is $inputType")
    }

    /*
        toolbarにメニュー表示の指示を行う
     */
    private fun  setupToolbarMenu (){

        val toolbar = requireActivity().findViewById<LinearLayout>(R.id.toolbarBase)
        val tbToolbar = requireActivity().findViewById<Toolbar>(R.id.toolbar)
        val tbTitle = requireActivity().findViewById<TextView>(R.id.toolbarTitle)

        tbToolbar.menu.clear() //メニュークリア
        tbToolbar.inflateMenu(R.menu.kintai_option_menu)     //メニュー設定
        tbTitle.text = "勤怠"  //toolbarのタイトル設定
        toolbar.visibility = View.VISIBLE

        //toolbarのボタン動作設定
        tbToolbar.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId){
                // Logs out of the attendance account through DataUtils, then moves to the
                // attendance login screen.
                R.id.kintaiLogout -> {
                    //ログアウト
                    DataUtils.kintaiLogout(requireContext())
                    val navController = Navigation.findNavController(requireActivity(), R.id.fragment_container)
                    navController.navigate(KintaiInputFragmentDirections.actionKintaiInputFragmentToKintaiLoginFragment())
                }
            }
            // Returning false reports the click as not consumed; the logout and navigation have
            // already happened by then.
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
        //toolbarメニュー設定
        this.setupToolbarMenu()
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

        // toString() turns a missing value into the text "null", which matches neither branch and
        // ends in the warning branch.
        val inputType = arguments?.getString("inputType").toString()
        val kintaiInputTitle: TextView = view.findViewById(R.id.kintaiInputTitleText)
        var loginInputKeyTextView: TextView = view.findViewById(R.id.loginInputKeyText)
        var loginInputValueTextView: TextView = view.findViewById(R.id.loginInputValueText)
        val kintaiKintaiEditText: EditText = view.findViewById(R.id.kintaiKintaiEditText)

        // punchIn shows a fixed reason in the value TextView and disables the editable field and
        // removes its background. punchOut makes the field editable and prefills it with 定時退勤, and
        // sendLeaving sends that field as the leaving value.
        if (inputType.equals("punchIn")) {
            kintaiInputTitle.setText("出勤申請入力")
            setExtensionDate(view)
            loginInputKeyTextView.setText("出勤申請理由")
            loginInputKeyTextView.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(requireContext(), R.drawable.ic_baseline_save_24), null, null);
            loginInputValueTextView.setText("急な勤務に伴い")
            loginInputValueTextView.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(requireContext(), R.drawable.ic_hand_edit), null, null);
            kintaiKintaiEditText.setEnabled(false)
            kintaiKintaiEditText.background = null
        } else if (inputType.equals("punchOut")) {
            kintaiInputTitle.setText("退勤申請入力")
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

        // The dialog's OK action first shows the progress bar, then sends. Cancel only closes the
        // dialog.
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
            // show() runs in every branch; in the warning branch the builder has no title or
            // buttons.
            builder.show()
        }

        //日付部分のテキストを変更
        val dateText:TextView? = view.findViewById(R.id.kintaiInputDateText)
        // findViewById returns null when the layout lacks the view, so each optional view is
        // null-checked before use.
        if(dateText != null){
            if(inputType=="punchIn"){
                dateText.text = "出勤打刻"
            } else if (inputType == "punchOut") {
                dateText.text = "退勤打刻"
            }
        }
        //時間表示部分のテキストを変更
        val timeText:EditText? = view.findViewById(R.id.kintaiInputTimeText)
        if( timeText != null ){
            // With no key listener the time cannot be typed. It changes from code or the time picker.
            timeText.keyListener = null  //キーボード入力無効化
            // Tapping the field opens showTimePicker, which writes the chosen time back into this
            // field.
            timeText.setOnClickListener { showTimePicker(it) }

            if( inputType == "punchIn" ){

                // Both types start at the current time, in the same HH:mm form that the register
                // button's check expects.
                timeText.setText(getDefaultTime())

            } else if ( inputType == "punchOut" ){

                timeText.setText(getDefaultTime())
            }
        }
        //メモ入力部分にデフォルトのメモを設定
        val msgText:EditText? = view.findViewById(R.id.kintaiInputMsgText)
        if( msgText != null ){
            //DataUtilsクラスに保存されたメッセージを取り出す
            val defaultMsg=DataUtils.getMessageDefault(requireContext())
            if (defaultMsg != null){
                msgText.setText(defaultMsg)
            } else {
                //取り出せなかった場合は在宅勤務と設定する
                msgText.setText("在宅勤務")
            }
        }

        //登録ボタンの設定
        val regBtn:Button = view.findViewById(R.id.registerKintaiButton)
        // Validation runs in order: empty fields, then time format, then message length. A failed
        // step shows one centred toast and stops the later ones.
        regBtn.setOnClickListener {
            val time:EditText? = view.findViewById(R.id.kintaiInputTimeText)
            val msg:EditText? = view.findViewById(R.id.kintaiInputMsgText)

            //時間もしくはメッセージが未入力のとき
            if ((time!!.text.length == 0) or (msg!!.text.length == 0)){
                val toast=Toast.makeText(requireContext(), "未入力の項目があります。", Toast.LENGTH_LONG)
                toast.setGravity(Gravity.CENTER,0,0)
                toast.show()
            } else {
                //フォーマットチェック
                val timeStr = time.text
                var timeFlag=true
                if(timeStr!=null){
                    //時刻フォーマットのパターンマッチング
                    val timePtn = Pattern.compile("^(0[0-9]|1[0-9]|2[0-3]):[0-5][0-9]$")
                    val result = timePtn.matcher(timeStr).matches()

                    if (result==false){
                        timeFlag=false
                        val toast = Toast.makeText(requireContext(), "時刻のフォーマットが不正です。\n9時の場合は09としてください。",
                            Toast.LENGTH_LONG)
                        toast.setGravity(Gravity.CENTER,0,0)
                        toast.show()

                    }
                }
                //メッセージ文の長さチェック
                val msgStr = msg.text
                var msgFlag=true
                if(timeFlag && msgStr!=null){
                    // Over 100 characters is rejected; exactly 100 is accepted.
                    if(msgStr.length > 100){
                        msgFlag=false
                        val toast = Toast.makeText(requireContext(), "メッセージが長すぎます。", Toast.LENGTH_LONG)
                        toast.setGravity(Gravity.CENTER,0,0)
                        toast.show()

                    }
                }

                if(timeFlag && msgFlag){
                    //本日の勤怠登録
                    GlobalScope.launch{

                        if(inputType != null){

                            LogUtils.d(TAG, "SEND ATTENDANCE TO API $inputType")

                            val timeStr = time.text
                            val msgStr = msg.text

                            registerAttendance(inputType, timeStr.toString(), msgStr.toString())

                        }


                    }
                }
            }
        }

        //キャンセルボタンの設定
        val cancelBtn:Button = view.findViewById(R.id.kintaiInputCancel)
        // Leaves without sending by popping this screen off the back stack.
        cancelBtn.setOnClickListener {
            val navController = Navigation.findNavController(requireActivity(), R.id.fragment_container)
            navController.popBackStack()
        }
    }

    /**
     * toString() on the stored account and password gives the text "null" when nothing is stored.
     * Removing "/" from yyyy/MM/dd gives yyyyMMdd, but only if the date text is still in that
     * form; it may hold what getJpBusinessDay returned. DataUtils receives the view as well as the
     * context.
     */
    private fun sendPunch(view: View) {
        var attendanceAccount = DataUtils.getAttendanceAccount(requireContext()).toString()
        var attendancePassword = DataUtils.getAttendancePassword(requireContext()).toString()

        LogUtils.d(TAG, "sendPunch")

        //対象日
        val loginInputFutureDate: TextView = view.findViewById(R.id.loginInputValueDate)
        var futureDateText = loginInputFutureDate.text.toString().replace("/","")
        //出勤申請理由
        val loginInputReason: EditText = view.findViewById(R.id.kintaiKintaiEditText)
        var reasonText = loginInputReason.text.toString()

        // 打刻実行 (networkは別Thread)
        DataUtils.sendAttendancePunchIn(requireContext(), view,
            attendanceAccount, attendancePassword, futureDateText, reasonText)
    }

    /**
     * Same flow as sendPunch; the second value is the leaving time typed into the same text field.
     */
    private fun sendLeaving(view: View)
    {
        // Same reads as sendPunch. The second text here is the content of the editable field,
        // which punchOut prefills.
        val attendanceAccount = DataUtils.getAttendanceAccount(requireContext()).toString()
        val attendancePassword = DataUtils.getAttendancePassword(requireContext()).toString()

        LogUtils.d(TAG, "sendLeaving")

        //対象日
        val loginInputFutureDate: TextView = view.findViewById(R.id.loginInputValueDate)
        var futureDateText = loginInputFutureDate.text.toString().replace("/","")

        //退勤時間
        val loginInputReason: EditText = view.findViewById(R.id.kintaiKintaiEditText)
        var reasonText = loginInputReason.text.toString()

        // 打刻実行 (networkは別Thread)
        DataUtils.sendAttendanceLeaving(requireContext(), view,
            attendanceAccount, attendancePassword, futureDateText, reasonText)

    }

    /**
     * Shows today's date at once so the field is never empty, then a background thread fetches the
     * next business day and overwrites the field. Tapping the field opens a date picker that
     * refuses days before today.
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
                loginInputFutureDate.setText(futureWorkDate)
            }
        }.start()

        //DatePickerの表示
        loginInputFutureDate.setOnClickListener {
            LogUtils.d(TAG, "calendarTextView click")
            var calendar = Calendar.getInstance()
            // The picker opens on the current date. The chosen date is checked in the listener.
            var datePickerDialog = DatePickerDialog(
                    requireActivity(),
                    DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
                        //DatePickerDialogで選択した日付をサービスにセット

                        // 設定した日付が、本日より過去の場合は警告
                        //本日の日付
                        var today = sdf.parse(sdf.format(todayCalendar.time))
                        //対象の日付
                        var futureDateText = String.format("%d/%02d/%02d", year, month + 1, dayOfMonth)
                        var futureDate = sdf.parse(futureDateText)

                        // compareTo below 0 means an earlier day; the toast appears and the
                        // previous text stays.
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

    /*
    　現在時刻をHH:mm形式で返す
     */
    private fun getDefaultTime():String{
        // For example, 9:05 becomes "09:05", which matches the register button's pattern.
        val cal = Calendar.getInstance(Locale.JAPAN)
        val hr = cal[Calendar.HOUR_OF_DAY]
        val min = cal[Calendar.MINUTE]

        return String.format("%02d:%02d", hr,min)
    }

    private fun showTimePicker(timeTextView: View){
        /*
        TimePickerDialog表示用のダイアログ
         */
        class TimePickerFragment : DialogFragment(), TimePickerDialog.OnTimeSetListener{
            override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
                val cal = Calendar.getInstance(Locale.JAPAN)
                val hr = cal[Calendar.HOUR_OF_DAY]
                val min = cal[Calendar.MINUTE]

                return TimePickerDialog(activity, this, hr, min, true)
            }

            override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
                val tv = timeTextView as EditText
                tv.setText(String.format("%02d:%02d", hourOfDay,minute))
            }
        }

        val newFragment = TimePickerFragment()
        newFragment.show(requireActivity().supportFragmentManager, TAG)
    }

    /*
        勤怠登録を実行する
        attType:出勤か退勤フラグ punchIn or punchOut
     */
    suspend fun registerAttendance(attType:String, timeStr:String, msgStr:String) {

        withContext(Dispatchers.Main){
            //プログレスダイアログを表示
            prog = ProgressDialog(requireContext()).apply {
                setTitle("勤怠データ送信")
                setMessage("送信中です。お待ちください。")
                setCancelable(false);
                setCanceledOnTouchOutside(false);
                show()
            }
        }


        var ret:JSONObject? = null

        val token = DataUtils.getToken(requireContext())!!

        //API実行。出勤と退勤それぞれ
        when(attType){
            "punchIn" ->{
                 ret =ApiAccessBase.workGoing(requireContext(), token)

            }
            "punchOut" ->{
                 ret = ApiAccessBase.workLeaving(requireContext(), token)
            }

        }

        //UIスレッドを実行
        withContext(Dispatchers.Main){

            //プログレスダイアログを削除
            prog.dismiss()


            //nullチェック
            if(ret != null){
                //ステータスを見てトーストを表示する
                when(ret.get("status")){
                    200 ->{
                        //成功時のトーストを表示
                        val toast = Toast.makeText(requireContext(), "登録しました", Toast.LENGTH_LONG)
                        toast.setGravity(Gravity.CENTER,0,0)
                        toast.show()

                        //直近に行ったアクションを保存する
                        if(attType=="punchIn"){
                            //直近の出勤
                            DataUtils.setPunchInDefault(requireContext(), timeStr)
                            //本日出勤済みとして記録する
                            DataUtils.setWorkGoingToday(requireContext())
                        } else if (attType=="punchOut"){
                            //直近の退勤
                            DataUtils.setPunchOutDefault(requireContext(), timeStr)
                            //本日退勤済みとして記録する
                            DataUtils.setWorkLeavingToday(requireContext())
                        }

                        //送信したメッセージを保存する
                        DataUtils.setMessageDefault(requireContext(), msgStr)

                        val navController = Navigation.findNavController(requireActivity(), R.id.fragment_container)
                        navController.popBackStack()
                        return@withContext

                    }
                    else -> {
                        //全エラーパターン
                        val toast = Toast.makeText(requireContext(), "ERR:${ret?.get("error").toString()}", Toast.LENGTH_LONG)
                        toast.setGravity(Gravity.CENTER,0,0)
                        toast.show()
                        return@withContext
                    }
                }

            }


        }


    }
}
