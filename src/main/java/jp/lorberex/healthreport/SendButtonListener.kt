/*
 * Validates the health form when the button is tapped and, if every check passes, saves and
 * reports it. The checks run in this order: temperature present, temperature parsed and in range,
 * at least one symptom, a stored attendance state, and a known location when the state is office.
 * The first check that fails shows a centred long toast and ends the tap. The collected values go
 * to the fragment's saveDataLocal and then, in a coroutine, to beaconReportAction. This happens
 * either directly or after a confirmation dialog for high temperatures.
 */
package jp.lorberex.healthreport

import android.app.AlertDialog
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Holds the fragment, which supplies context, location and the save and report calls, and the view
 * whose inputs are read on each tap.
 */
class SendButtonListener internal constructor(
    private val fragment: InputFragment,
    private val view: View
) : (Button) -> Unit {

    override fun invoke(it: Button) {

        // The temperature is kept as the entered text: the same string is shown in the message and
        // passed on, not the parsed number.
        val bodytemp = view.findViewById<EditText>(R.id.tempText).text.toString()
        if (bodytemp.isEmpty()) {
            val t =
                Toast.makeText(fragment.requireContext(), "体温を入力してください。", Toast.LENGTH_LONG)
            t.setGravity(Gravity.CENTER, 0, 0)
            t.show()
            return
        } else {
            // The range is inclusive: 30 and 42 pass, while 29.9 and 42.1 are rejected, and so is
            // text that is no number, such as "." alone.
            val temperature = bodytemp.toFloatOrNull()
            if (temperature == null || temperature < 30 || temperature > 42) {
                val t = Toast.makeText(
                    fragment.requireContext(),
                    "入力した体温を確認してください。",
                    Toast.LENGTH_LONG
                )
                t.setGravity(Gravity.CENTER, 0, 0)
                t.show()
                return
            }
        }

        //現在の日時を yyyy-MM-dd HH:mm:ss のフォーマットで取得
        val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN)
        // The time is taken at tap time, so when the dialog appears the reported time is when Send
        // was first tapped, not when it was confirmed.
        val datetime = df.format(Date(System.currentTimeMillis()))

        // Stays null unless toggle5 is checked; an empty comment field then gives an empty string
        // rather than null.
        var comment: String? = null

        // Labels are added in a fixed order: toggles 1 to 4, then 6 to 12, then the fixed texts
        // for 13 and 14, with toggle5 last.
        val symptom = ArrayList<String>()
        val toggle1 = view.findViewById<ToggleButton>(R.id.toggle1)
        if (toggle1.isChecked) {
            symptom.add(toggle1.text.toString())
        }
        val toggle2 = view.findViewById<ToggleButton>(R.id.toggle2)
        if (toggle2.isChecked) {
            symptom.add(toggle2.text.toString())
        }
        val toggle3 = view.findViewById<ToggleButton>(R.id.toggle3)
        if (toggle3.isChecked) {
            symptom.add(toggle3.text.toString())
        }
        val toggle4 = view.findViewById<ToggleButton>(R.id.toggle4)
        if (toggle4.isChecked) {
            symptom.add(toggle4.text.toString())
        }
        val toggle6 = view.findViewById<ToggleButton>(R.id.toggle6)
        if (toggle6.isChecked) {
            symptom.add(toggle6.text.toString())
        }
        val toggle7 = view.findViewById<ToggleButton>(R.id.toggle7)
        if (toggle7.isChecked) {
            symptom.add(toggle7.text.toString())
        }
        val toggle8 = view.findViewById<ToggleButton>(R.id.toggle8)
        if (toggle8.isChecked) {
            symptom.add(toggle8.text.toString())
        }
        val toggle9 = view.findViewById<ToggleButton>(R.id.toggle9)
        if (toggle9.isChecked) {
            symptom.add(toggle9.text.toString())
        }
        val toggle10 = view.findViewById<ToggleButton>(R.id.toggle10)
        if (toggle10.isChecked) {
            symptom.add(toggle10.text.toString())
        }
        val toggle11 = view.findViewById<ToggleButton>(R.id.toggle11)
        if (toggle11.isChecked) {
            symptom.add(toggle11.text.toString())
        }
        val toggle12 = view.findViewById<ToggleButton>(R.id.toggle12)
        if (toggle12.isChecked) {
            symptom.add(toggle12.text.toString())
        }
        val toggle13 = view.findViewById<ToggleButton>(R.id.toggle13)
        // Unlike the others, toggles 13 and 14 add a fixed text rather than the button's own
        // label.
        if (toggle13.isChecked) {
            symptom.add("濃厚接触")
        }
        val toggle14 = view.findViewById<ToggleButton>(R.id.toggle14)
        if (toggle14.isChecked) {
            symptom.add("濃厚接触者との接触")
        }
        val toggle5 = view.findViewById<ToggleButton>(R.id.toggle5)
        if (toggle5.isChecked) {
            comment = view.findViewById<EditText>(R.id.commentText).text.toString()
            symptom.add(view.findViewById<ToggleButton>(R.id.toggle5).text.toString())
        }

        // Checking toggle5 also adds its label to the list, so this rejects only when no toggle at
        // all is checked.
        if (symptom.size == 0 && comment == null) {
            val t =
                Toast.makeText(fragment.requireContext(), "症状を入力してください。", Toast.LENGTH_LONG)
            t.setGravity(Gravity.CENTER, 0, 0)
            t.show()
            return
        }

        val attendanceState = DataUtils.getAttendanceState(fragment.requireContext())
        if (attendanceState == null) {
            val t =
                Toast.makeText(
                    fragment.requireContext(),
                    "出社ステータスが確認できません。本日の出社ステータスを選択してください。",
                    Toast.LENGTH_LONG
                )
            t.setGravity(Gravity.CENTER, 0, 0)
            t.show()
            return
        }

        // A missing location blocks sending only for the office state; other attendance states go
        // on without one.
        if (fragment.lastLocation == null && attendanceState == DataUtils.ATTENDANCE_STATE_OFFICE) {
            val t =
                Toast.makeText(
                    fragment.requireContext(),
                    "位置情報が取得できませんでした。GoogleMapなどのアプリをいったん起動したのちに、再度入力を試してください。",
                    Toast.LENGTH_LONG
                )
            t.setGravity(Gravity.CENTER, 0, 0)
            t.show()
            return
        }

        // For example, 36.8 with labels a and b gives "体温 : 36.8\n\n症状 : a,b\n", and any comment
        // follows on the next line.
        var message = "体温 : $bodytemp\n\n症状 : ${symptom.joinToString(",")}\n"

        if (comment != null) {
            message += comment
        }

        val tv = TextView(fragment.requireContext())
        tv.text = "入力された体温が高めのようですが、このまま、送信してよろしいでしょうか?"
        tv.textSize = 24f
        tv.setTextColor(Color.WHITE)
        tv.setBackgroundColor(fragment.resources.getColor(android.R.color.holo_red_light))
        tv.setPadding(20, 20, 20, 20)
        tv.gravity = Gravity.CENTER
        // Cancel does nothing, so neither the local save nor the report happens.
        val dialBuilder =
            AlertDialog.Builder(fragment.requireContext())
                .setCustomTitle(tv)
                .setMessage(message)
                .setPositiveButton(
                    "送信"
                ) { _, _ ->
                    fragment.saveDataLocal(bodytemp, symptom, comment)
                    // The local save runs first on the main thread when Send is pressed; the
                    // report then runs in GlobalScope, so it is not cancelled when the fragment
                    // goes away.
                    GlobalScope.launch {
                        fragment.beaconReportAction(attendanceState, comment, datetime, bodytemp, symptom)
                    }
                }
                .setNegativeButton(
                    "キャンセル"
                ) { _, _ -> }

        // toFloat cannot fail here because the text already parsed above. At 37.5 or above the
        // dialog asks for confirmation, while for example 37.4 sends at once.
        if (bodytemp.toFloat() >= 37.5f) {
            dialBuilder.show()
        } else {
            // Same order as the dialog's Send button: save locally first, then report in the
            // background.
            fragment.saveDataLocal(bodytemp, symptom, comment)
            // Both paths send through beaconReportAction, which also starts or stops beacon scanning.
            GlobalScope.launch {
                fragment.beaconReportAction(attendanceState, comment, datetime, bodytemp, symptom)
            }
        }
    }
}
