/*
 * Runs the daily health-report screen. At creation it registers a push-subscription observer that
 * sends each new push ID to the server. When the view is built it wires the bottom navigation, the
 * toggles, the send and logout buttons, the attendance selector and the health-score ring, and it
 * schedules a 07:00 alarm. That alarm's receiver posts a reminder when no report was sent today
 * and then schedules the next alarm. onResume checks permissions before it starts high-accuracy
 * location updates into lastLocation, and onPause and onDestroy stop those updates. Network calls
 * run in suspend functions on the caller's dispatcher and switch to Dispatchers.Main for every
 * view, dialog or toast change.
 */
package jp.lorberex.healthreport

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import androidx.navigation.ui.setupWithNavController
import androidx.preference.PreferenceManager
import at.grabner.circleprogress.CircleProgressView
import at.grabner.circleprogress.TextMode
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.onesignal.OSSubscriptionObserver
import com.onesignal.OSSubscriptionStateChanges
import com.onesignal.OneSignal
import info.hoang8f.android.segmented.SegmentedGroup
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import jp.ne.fenbefen.beaconscanner.BeaconScannerService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class InputFragment : Fragment() {

    /**
     * Holds the most recent fix and is null until the first callback delivers one; within this
     * class only the location callback writes it, so after onPause it keeps the last value seen.
     */
    internal var lastLocation: Location? = null  //GPS位置更新情報
    /**
     * Assigned by locationInit; the removals in onPause and onDestroy are guarded by
     * fusedLocationClient, which locationInit sets in the same call.
     */
    private lateinit var locationCallback: LocationCallback

    //位置情報取得クライアント
    private var fusedLocationClient: FusedLocationProviderClient? = null

    /**
     * Shared by reportTask and logoutTask; each assigns a new dialog before its request so its
     * success or error path can dismiss that same instance.
     */
    lateinit var prog: ProgressDialog

    /**
     * Kept as a field so onDestroy can pass the same instance to
     * OneSignal.removeSubscriptionObserver that onCreate added.
     */
    private var subscriptionObserver: OSSubscriptionObserver? = null


    //GPSシステムの初期化
    @SuppressLint("MissingPermission")
    private fun locationInit() {
        // Called from onResume only after the permission check passes, which is why the
        // missing-permission lint warning is suppressed; each call builds a new client and
        // registers the callback again, matching the removal in onPause.
        LogUtils.d(TAG, "Location setup init now..")

        //位置精度利用初期化
        fusedLocationClient = FusedLocationProviderClient(requireActivity())


        // Updates are wanted about every 10 000 ms but may arrive as often as every 5 000 ms when
        // other requests produce fixes sooner.
        val locationRequest = LocationRequest().apply {
            //位置情報の更新間隔
            interval = 10000
            // 一つのアップデート要求で得られる位置情報の最小頻度(およそ）
            fastestInterval = 5000
            // 精度優先
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }

        //GPS取得に成功したとき
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                // A null result or a result without a location returns early, so lastLocation
                // keeps its previous fix instead of becoming null.
                locationResult ?: return
                val loc = locationResult.lastLocation ?: return
                lastLocation = loc
                LogUtils.d(TAG, "get Location success")

            }
        }

        // Looper.myLooper() is read on the thread running onResume, the main thread, so callbacks
        // and writes to lastLocation happen there.
        fusedLocationClient?.let {
            it.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.myLooper()
            )
        }
    }


    //アラーム管理システム
    class AlarmReceiver : BroadcastReceiver() {
        companion object {
            /**
             * The same ID is used to create the channel and to build the notification; on API 26+
             * a notification posted to a channel that does not exist is not shown.
             */
            const val CHANNEL_ID = "191919"
            const val TAG = "AlarmReceiver"
        }

        /**
         * The channel is created before any notify call, the reminder is posted only if today's
         * report is not yet sent, and the alarm is rescheduled in every case so the daily chain
         * continues; a null context throws at the !! before any of this.
         */
        override fun onReceive(context: Context?, intent: Intent?) {

            LogUtils.d(TAG, "receive alarm")

            //オレオ以上なら通知を有効に
            createNotificationChannel(context!!)
            if (!DataUtils.isSendHealthDataToday(context))
                showNotification(context, "SaveYou", "体調を報告する時間です。よろしくお願いします。")

            //次回も追加する(本日すでに成功した時も明日のアラームは追加しなくてはならない)
            setAlarmClock(context)
        }

        /**
         * Tapping the notification opens MainActivity in a fresh task, with NEW_TASK and
         * CLEAR_TASK discarding any existing task stack.
         */
        private fun showNotification(context: Context, textTitle: String, textContent: String) {
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }

            val pendingIntent = PendingIntent.getActivity(context, 0, intent, 0)
            val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher_foreground)
                .setContentTitle(textTitle)
                .setContentText(textContent)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)

            with(NotificationManagerCompat.from(context)) {
                // The notification ID is fixed, so a new reminder replaces an earlier one that is
                // still shown rather than adding a second.
                notify(999234, builder.build())
            }
        }


        /**
         * Runs on every alarm; creating a channel whose ID already exists does not add a
         * duplicate, so repeated calls are harmless.
         */
        private fun createNotificationChannel(context: Context) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Importance on the channel governs API 26+; the builder's PRIORITY_HIGH plays
                // that role on older versions.
                val importance = NotificationManager.IMPORTANCE_HIGH

                val name = "healthchecker"
                val descriptionText = "リポートツール"

                val mChannel = NotificationChannel(CHANNEL_ID, name, importance)
                mChannel.description = descriptionText

                // Register the channel with the system; you can't change the importance
                // or other notification behaviors after this
                val notificationManager = context.getSystemService(
                    Context.NOTIFICATION_SERVICE
                ) as NotificationManager
                notificationManager.createNotificationChannel(mChannel)
            }
        }
    }


    companion object {
        const val TAG: String = "InputFragment"

        /**
         * Rebuilds the intent exactly as setAlarmClock does (same receiver class, action and
         * request code 100) so the PendingIntent matches the scheduled one; cancel() invalidates
         * the PendingIntent and alarmManager.cancel removes the pending alarm.
         */
        fun cancelAlarmClock(context: Context){
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val newintent = Intent(context, AlarmReceiver::class.java)
            newintent.action = "ACTION_FIRED"
            newintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val pending =
                PendingIntent.getBroadcast(context, 100, newintent, PendingIntent.FLAG_UPDATE_CURRENT)

            pending.cancel()
            alarmManager.cancel(pending)
        }


        /**
         * Called from onViewCreated and from the receiver; because the PendingIntent matches on
         * class, action and request code, each call replaces the earlier alarm instead of adding
         * another.
         */
        fun setAlarmClock(context: Context) {
            //次回アラームプログラムをインストールする
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val newintent = Intent(context, AlarmReceiver::class.java)
            newintent.action = "ACTION_FIRED"
            newintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val pending =
                PendingIntent.getBroadcast(context, 100, newintent, PendingIntent.FLAG_UPDATE_CURRENT)

            //AlarmManagerに設定する 起動時刻＝翌日07:00
            val calendar = Calendar.getInstance().apply {
                // Worked case: a call at 08:15:40 first sets today 07:00:40, which is already
                // past, so one day is added and the alarm goes off tomorrow at 07:00:40.
                timeInMillis = System.currentTimeMillis()
                set(Calendar.HOUR_OF_DAY, 7)
                set(Calendar.MINUTE, 0)
                // Sets 07:00 today, and the next day once that has passed. Seconds and
                // milliseconds are not reset, so a call at 06:30:12 fires at 07:00:12 the same day.
                if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_YEAR, 1)
            }

            // アラーム時刻情報をセットする
            val alarmClockInfo = AlarmManager.AlarmClockInfo(calendar.timeInMillis, null)


            // An alarm-clock alarm goes off at the exact time even in idle mode; the null show
            // intent means no separate screen is linked to the system's upcoming-alarm display.
            alarmManager.setAlarmClock(
                alarmClockInfo,
                pending
            )

        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_input, container, false)
    }

    /**
     * Builds the screen each time the view is created: navigation, labels, listeners, the health
     * score (cached or fetched) and the saved attendance selection, and it reschedules the daily
     * alarm.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //BottomNavigationViewを表示してナビゲーションと連携する
        val navController =
            Navigation.findNavController(requireActivity(), R.id.fragment_container)

        // The bottom navigation belongs to the activity and is made visible here, then bound to
        // the NavController so its items navigate.
        val botviewNavi =
            requireActivity().findViewById<BottomNavigationView>(R.id.bottomViewNavi).apply {
                this.visibility = View.VISIBLE
            }
        botviewNavi.setupWithNavController(navController)

        //fbeparkhcでは勤怠ログインを非表示にする
        if(DataUtils.getCorpName(requireContext()) == "fbeparkhc") {
            // One menu item is hidden when the stored corporate name equals a fixed value.
            botviewNavi.menu.findItem(R.id.kintaiLoginFragment).isVisible = false
        }

        //CONTACT LISTの選択を禁止する
        botviewNavi.menu.findItem(R.id.contactListFragment).isVisible = false

        //毎日7時アラーム設定
        setAlarmClock(requireContext())

        val title = view.findViewById<TextView>(R.id.welcomeText)

        // The layout's greeting text is read and the stored name plus a suffix is appended, so the
        // result depends on the layout text at inflation.
        title.text = title.text.toString() + DataUtils.getName(requireContext()) + "さん。"

        //現在の日付を表示
        val dateText = view.findViewById<TextView>(R.id.dateText)

        // Formats only year, month and day with slashes; when today's report is already sent, a
        // fixed suffix is appended to the same date.
        val sdf = SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN)
        val now = Date(System.currentTimeMillis())
        if (DataUtils.isSendHealthDataToday(requireContext())) {
            dateText.text = sdf.format(now).toString() + "（本日送信済みです）"
        } else {
            dateText.text = sdf.format(now).toString()
        }

        val toggleChecker = view.findViewById<ToggleButton>(R.id.toggle5)
        toggleChecker.setOnCheckedChangeListener(CommentToggleListener(view))


        // The NavController is looked up again inside the click so it is current at the time of
        // the tap.
        view.findViewById<ImageButton>(R.id.historyLaunchButton).setOnClickListener {

            val navController =
                Navigation.findNavController(requireActivity(), R.id.fragment_container)

            //カレンダー画面へ遷移する
            navController.navigate(InputFragmentDirections.actionInputFragmentToHistoryFragment())

        }

        view.findViewById<ImageButton>(R.id.showNoticeButton).setOnClickListener {

            val args = bundleOf("fromInput" to true)
            val navController =
                Navigation.findNavController(requireActivity(), R.id.fragment_container)

            //お知らせ画面へ遷移する
            val action =
                InputFragmentDirections.actionInputFragmentToNoticeMessageFragment()

            // Navigates by the generated action's ID with an explicit bundle, so the destination
            // receives fromInput = true; the directions object itself carries no arguments here.
            navController.navigate(action.actionId, args)

        }

        val toggleMode = view.findViewById<ToggleButton>(R.id.toggle11)
        toggleMode.setOnCheckedChangeListener(ToggleCheckedListener(view))



        //ToggleButtonの文字を変更する
        val toggle13 = view.findViewById<ToggleButton>(R.id.toggle13)
        // The span runs from index 4 (the newline) to 20, the string's length, so the whole
        // parenthetical second line is drawn at 80 % size.
        val toggle13Label = SpannableString("濃厚接触\n（罹患者/罹患疑い者との接触）")
        toggle13Label.setSpan(RelativeSizeSpan(0.8f), 4, 20, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        // text, textOn and textOff get the same spanned label, so checking the toggle keeps this
        // label instead of switching to on/off text.
        toggle13.text = toggle13Label
        toggle13.textOn = toggle13Label
        toggle13.textOff = toggle13Label

        val toggle14 = view.findViewById<ToggleButton>(R.id.toggle14)
        val toggle14Label = SpannableString("濃厚接触者との接触\n（間接:濃厚接触者との接触）")
        // Here the first line has 9 characters, so the span starts at the newline (9) and ends at
        // the length (24), shrinking the parenthetical line.
        toggle14Label.setSpan(RelativeSizeSpan(0.8f), 9, 24, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        toggle14.text = toggle14Label
        toggle14.textOn = toggle14Label
        toggle14.textOff = toggle14Label

        //送信ボタン
        view.findViewById<Button>(R.id.button).setSafeClickListener(SendButtonListener(this, view))

        //ログアウト
        view.findViewById<Button>(R.id.logoutButton).setOnClickListener(
            LogoutClickListener(
                this
            )
        )


        // The safe call skips this if the layout has no versionText view.
        view.findViewById<TextView>(R.id.versionText)?.apply {
            this.setText("version:2.5.1_50")
        }

        //健康スコアをロードする
        val circleView = view.findViewById<CircleProgressView>(R.id.circleViewInput)
        val scoreText = view.findViewById<TextView>(R.id.healthScoreTextInput)

        //前回のスコア取得時間を取得し今日かどうかをチェックする
        val lastTime = DataUtils.getHealthScoreGetTimestamp(requireContext())
        // The baseline is today's 00:00, but seconds and milliseconds keep their current values:
        // at 14:23:45.678 it becomes 00:00:45.678, so a score fetched at 00:00:10 today counts as
        // old and is fetched again.
        val cal = Calendar.getInstance()
        cal.timeInMillis = System.currentTimeMillis()
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        //本日0時以降に取得済みならそのまま表示する
        if (cal.timeInMillis < lastTime && lastTime > 0) {
            LogUtils.d(TAG, "score is new. score setup immediate.")
            // A stored timestamp after the baseline (and above zero) shows the cached score
            // without a network call.
            setHealthScoreSub(circleView, scoreText)
        } else {
            LogUtils.d(TAG, "get new score data from network api")
            //スコアをAPIから取得して表示を更新する
            GlobalScope.launch {
                // Runs in GlobalScope on Dispatchers.Default, not tied to the fragment's
                // lifecycle; loadHealthScore receives the fragment and both views.
                loadHealthScore(this@InputFragment, circleView, scoreText)
            }
        }

        //在籍状態
        val toggleGroup = view.findViewById<SegmentedGroup>(R.id.toggleGroupId)
        // Every selection writes the matching attendance constant to storage at once; an unknown
        // ID writes nothing.
        toggleGroup.setOnCheckedChangeListener { _: RadioGroup?, checkedId: Int ->
            when (checkedId) {
                R.id.button21 -> {
                    LogUtils.d(TAG, "出社")
                    DataUtils.setAttendanceState(
                        requireContext(),
                        DataUtils.ATTENDANCE_STATE_OFFICE
                    )
                }
                R.id.button22 -> {
                    LogUtils.d(TAG, "リモート")
                    DataUtils.setAttendanceState(
                        requireContext(),
                        DataUtils.ATTENDANCE_STATE_REMOTE
                    )
                }

                R.id.button23 -> {
                    LogUtils.d(TAG, "休み")
                    DataUtils.setAttendanceState(
                        requireContext(),
                        DataUtils.ATTENDANCE_STATE_OFF
                    )
                }
            }
        }
        val attState = DataUtils.getAttendanceState(requireContext())

        // The listener is set above, so setChecked here fires it and writes the same stored value
        // back; a null or unmatched state leaves no segment checked.
        if (attState != null) {
            when (attState) {
                DataUtils.ATTENDANCE_STATE_OFFICE -> {
                    view.findViewById<RadioButton>(R.id.button21).setChecked(true)
                }
                DataUtils.ATTENDANCE_STATE_REMOTE -> {
                    view.findViewById<RadioButton>(R.id.button22).setChecked(true)
                }
                DataUtils.ATTENDANCE_STATE_OFF -> {
                    view.findViewById<RadioButton>(R.id.button23).setChecked(true)
                }

            }

        }


    }


    fun startBeaconScannerService(context: Context) {
        val intent = Intent(context, BeaconScannerService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26+ the service must be started as a foreground service, which then has to
            // call startForeground within the system's time limit.
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    fun stopBeaconScannerService(context: Context) {
        context.stopService(Intent(context, BeaconScannerService::class.java))
    }


    //データをローカルに保存する
    fun saveDataLocal(bodytemp: String, symptom: ArrayList<String>, comment: String?) {
        val personalData: PersonalData = PersonalData()
        // A temperature string that is not a number throws NumberFormatException here, before
        // anything is written.
        personalData.bodyTemp = bodytemp.toFloat()
        personalData.timestamp = System.currentTimeMillis()
        // Symptoms are comma-joined and the comment goes on a new line: ["a","b"] with "x" becomes
        // "a,b\nx", and with a null comment just "a,b".
        if (comment != null)
            personalData.symptoms = symptom.joinToString(",") + "\n" + comment
        else
            personalData.symptoms = symptom.joinToString(",")

        //ここからSharedPreferencesの内容
        val gson = Gson()


        //デフォルトのShared Preferencesを取得
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // All records live as one JSON array under this key; it is read, appended to and rewritten
        // as a whole on each save.
        val jsonString = sharedPref.getString("PERSONALDATA", null)
        var my_List: ArrayList<PersonalData> = arrayListOf()

        if (jsonString != null) {
            // The TypeToken keeps the generic element type so Gson builds PersonalData objects
            // rather than plain maps.
            val type = object : TypeToken<ArrayList<PersonalData?>?>() {}.type
            my_List = gson.fromJson(jsonString, type)

        }
        my_List.add(personalData)

        val new_jsonString = gson.toJson(my_List)

        //preferenceに保存
        val editor = sharedPref.edit()
        editor.putString("PERSONALDATA", new_jsonString)
        // commit writes synchronously on the calling thread; its boolean result is ignored.
        editor.commit()
    }


    /**
     * Sends the push ID with the stored login token; a missing token or null response throws at
     * the !!, and that exception, like a non-200 status, is only logged.
     */
    suspend fun registerPushTokenTask(pushToken: String) {
        LogUtils.d(TAG, "register push token to server.")

        //リクエスト送信 APIコールする
        try {
            val tok = DataUtils.getToken(requireContext())!!
            val result: JSONObject =
                ApiAccessBase.registerNotificationToken(requireContext(), tok, pushToken)!!

            // equals(200) matches only an integer status of 200; a status stored as the string
            // "200" falls into the error branch.
            if (result.get("status").equals(200)) {

                LogUtils.d(TAG, "regit success.")

            } else {
                LogUtils.d(TAG, "regit error.")


            }
        } catch (e: Exception) {
            LogUtils.e(TAG, e.toString())

        }


    }


    /**
     * Rebuilds the ring from stored values: the value is set to 100 so the bar fills the circle,
     * the inner text is cleared, and only the bar color and label show the state; a color other
     * than the three handled leaves bar color and label as they were.
     */
    private fun setHealthScoreSub(circleView: CircleProgressView, scoreText: TextView) {
        val stateScore = DataUtils.getHealthScore(requireContext())
        val stateColor = DataUtils.getHealthColor(requireContext())

        circleView.setTextMode(TextMode.TEXT)

        circleView.setValue(100f)

        if (stateColor == "red") {
            circleView.setText("")
            circleView.setBarColor(getResources().getColor(R.color.scoreRed))
            scoreText.setText("体調スコア:危険")
        } else if (stateColor == "yellow") {
            circleView.setText("")
            circleView.setBarColor(getResources().getColor(R.color.scoreYellow))
            scoreText.setText("体調スコア:注意")
        } else if (stateColor == "green") {
            circleView.setText("")
            circleView.setBarColor(getResources().getColor(R.color.scoreGreen))
            scoreText.setText("体調スコア:通常")
        }
    }

    //健康スコアを取得して表示に反映する
    suspend fun getHealthScoreTask(circleView: CircleProgressView, scoreText: TextView) {
        // Fetches on the caller's dispatcher, then does every view change on Main; a non-200
        // status and any exception (no network, missing token, null response) both end in
        // showHealthScoreError.
        try {
            LogUtils.d(TAG, "get health score data")

            //リクエスト送信 APIコールする

            val tok = DataUtils.getToken(requireContext())!!
            val result: JSONObject = ApiAccessBase.getHealthScore(requireContext(), tok)!!

            LogUtils.d(TAG, "API RESULT=" + result.toString())
            withContext(Dispatchers.Main) {
                // Spinning is stopped before the status is checked, so it stops on success and on
                // a non-200 response alike.
                circleView.stopSpinning()

                if (result.get("status").equals(200)) {

                    //スコアを保存する
                    LogUtils.d(TAG, "health score get success")
                    // The response is stored first and setHealthScoreSub then reads it back from
                    // storage, so display and cache stay in step.
                    DataUtils.setHealthScoreData(requireContext(), result)
                    val stateScore = DataUtils.getHealthScore(requireContext())
                    val stateColor = DataUtils.getHealthColor(requireContext())

                    LogUtils.d(TAG, "score=" + stateScore + " color=" + stateColor)
                    setHealthScoreSub(circleView, scoreText)
                } else {
                    showHealthScoreError(circleView, scoreText)

                }

            }

        } catch (e: Exception) {
            //ネットがない場合など
            withContext(Dispatchers.Main) {
                showHealthScoreError(circleView, scoreText)
            }
        }

    }

    /**
     * Shows a modal dialog on Main, sends the report on the caller's dispatcher, then hands the
     * dialog and response to handleReportResult on Main.
     */
    suspend fun reportTask(
        datetime: String,
        location: Location?,
        bodytemp: String,
        symptom: ArrayList<String>,
        comment: String,
        attState: String
    ) {
        withContext(Dispatchers.Main) {
            // The dialog is assigned before the try so that the catch block can dismiss it.
            prog = ProgressDialog(requireContext()).apply {
                setTitle("リポート送信")
                setMessage("送信中です。お待ちください。")
                setCancelable(false)
                setCanceledOnTouchOutside(false)
                show()
            }
        }

        try {
            val tok = DataUtils.getToken(requireContext())!!

            // A null result throws on !!; the catch below closes the dialog and shows the error.
            val result: JSONObject = ApiAccessBase.reporting(
                requireContext(),
                tok,
                datetime,
                location,
                bodytemp,
                symptom,
                comment,
                attState
            )!!
            withContext(Dispatchers.Main) {
                // handleReportResult receives every parsed response, whatever its status; the
                // lines after it only log.
                handleReportResult(prog, result)
                if (result.get("status").equals(200)) {
                    LogUtils.d(TAG, "report success.")
                } else {
                    LogUtils.d(TAG, "report error.")
                }
            }
        } catch (e: Exception) {
            //ネットがない場合など
            LogUtils.e(TAG, e.toString())
            withContext(Dispatchers.Main) {
                prog.dismiss()
                // The toast uses the dialog's context, since the dialog was created from this
                // fragment's context.
                Toast.makeText(prog.context, "送信エラー", Toast.LENGTH_LONG).apply {
                    setGravity(Gravity.CENTER, 0, 0)
                    show()
                }
            }
        }
    }

    /**
     * Follows the same steps as reportTask: a modal dialog on Main, the sign-out request, then
     * handleLogoutResult on Main, or dismissal and an error toast on any exception.
     */
    suspend fun logoutTask() {
        withContext(Dispatchers.Main) {
            prog = ProgressDialog(requireContext()).apply {
                setTitle("ログアウト")
                setMessage("ログアウト中です。お待ちください。")
                setCancelable(false)
                setCanceledOnTouchOutside(false)
                show()
            }
        }

        try {
            val tok = DataUtils.getToken(requireContext())!!

            val result: JSONObject = ApiAccessBase.signOut(requireContext(), tok)!!
            withContext(Dispatchers.Main) {
                // Receives the fragment itself rather than the dialog, unlike handleReportResult.
                handleLogoutResult(this@InputFragment, result)
                if (result.get("status").equals(200)) {
                    LogUtils.d(TAG, "logout success.")
                } else {
                    LogUtils.d(TAG, "logout error.")
                }
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, e.toString())
            withContext(Dispatchers.Main) {
                prog.dismiss()
                Toast.makeText(prog.context, "サインアウト失敗。", Toast.LENGTH_LONG).apply {
                    setGravity(Gravity.CENTER, 0, 0)
                    show()
                }
            }
        }
    }

    //Toolbarの設定をする
    private fun setupToolbarMenu() {

        // The menu is cleared before inflating because this runs on every onResume; without the
        // clear, items would be added again each time.
        val toolbar = requireActivity().findViewById<Toolbar>(R.id.toolbar)
            .apply {
                menu.clear()
                inflateMenu(R.menu.health_option_menu)
            }
        var toolbarTitle =
            requireActivity().findViewById<TextView>(R.id.toolbarTitle)
        toolbarTitle.text = "体調管理"
        requireActivity().findViewById<LinearLayout>(R.id.toolbarBase).visibility = View.VISIBLE
        // ToolbarMenuListener gets the fragment to handle menu selections.
        toolbar.setOnMenuItemClickListener(ToolbarMenuListener(this))


    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, so permissions withdrawn while the app was in the background
        // send the user to the permission screen.
        if (!PermissionFragment.hasPermissions(requireContext())) {
            val navController =
                Navigation.findNavController(requireActivity(), R.id.fragment_container)

            navController.navigate(InputFragmentDirections.actionInputFragmentToPermissionFragment())
            // Without the permission no location updates may be requested.
            return
        }

        // Toolbar setup and location updates start only after the permission check passes.
        setupToolbarMenu()

        locationInit()
    }

    /**
     * Stops updates while the screen is not in the foreground; onResume starts them again through
     * locationInit.
     */
    override fun onPause() {
        LogUtils.d(TAG, "onPause")
        super.onPause()
        fusedLocationClient?.let {
            it.removeLocationUpdates(locationCallback)
        }
    }

    override fun onDestroy() {
        LogUtils.d(TAG, "onDestory")
        fusedLocationClient?.let {
            it.removeLocationUpdates(locationCallback)
        }
        // Pairs with the addSubscriptionObserver call in onCreate.
        OneSignal.removeSubscriptionObserver(subscriptionObserver)
        super.onDestroy()
    }


    /**
     * The observer is added here rather than in view setup, so it is registered once per fragment
     * instance instead of each time the view is recreated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //アプリがバックグランドで表示されぼなくても実行できるようにすべてOne Signalに寄せる
        LogUtils.d(TAG, "async push token get task setup")
        //OSSubscriptionObserver オーバーライド
        // The push SDK holds its observers weakly, so the fragment keeps this one.
        subscriptionObserver = object : OSSubscriptionObserver {
            override fun onOSSubscriptionChanged(stateChanges: OSSubscriptionStateChanges?) {
                LogUtils.d(TAG, "push token get..")
                // A change without a user ID gives an empty string, which is still passed on to
                // registerPushTokenTask.
                val pushToken = stateChanges?.to?.userId ?: ""
                // Each subscription change starts its own GlobalScope coroutine, so several
                // changes can register at the same time.
                GlobalScope.launch {
                    registerPushTokenTask(pushToken)
                }
            }
        }
        OneSignal.addSubscriptionObserver(subscriptionObserver)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Inflates the same menu resource that setupToolbarMenu puts on the toolbar.
        inflater.inflate(R.menu.health_option_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }


}
