/*
 * Makes one toggle exclusive against the symptom toggles in a shared root view: checking it
 * disables and unchecks toggles 1 to 10 and 12 to 14 and clears the comment text, while unchecking
 * it only re-enables them. Every view is looked up again by ID on each change, so nothing is
 * cached between calls.
 */
package jp.lorberex.healthreport

import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ToggleButton

/**
 * The given view must contain every toggle ID used below and commentText, since each lookup result
 * is dereferenced at once.
 */
class ToggleCheckedListener(private val view: View) :
    CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(toggleButton: CompoundButton?, isChecked: Boolean) {
        // State is read from the button itself rather than the isChecked argument, and the
        // not-null assertion throws if a null button is passed.
        if (toggleButton!!.isChecked) {
            view.findViewById<ToggleButton>(R.id.toggle1).isEnabled = false
            // Each toggle is disabled and then unchecked, so it cannot be selected again until
            // this toggle is turned off.
            view.findViewById<ToggleButton>(R.id.toggle1).isChecked = false
            view.findViewById<ToggleButton>(R.id.toggle2).isEnabled = false
            view.findViewById<ToggleButton>(R.id.toggle2).isChecked = false
            view.findViewById<ToggleButton>(R.id.toggle3).isEnabled = false
            view.findViewById<ToggleButton>(R.id.toggle3).isChecked = false
            view.findViewById<ToggleButton>(R.id.toggle4).isEnabled = false
            view.findViewById<ToggleButton>(R.id.toggle4).isChecked = false
            view.findViewById<ToggleButton>(R.id.toggle5).isEnabled = false
            view.findViewById<ToggleButton>(R.id.toggle5).isChecked = false
            view.findViewById<ToggleButton>(R.id.toggle6).isEnabled = false
            view.findViewById<ToggleButton>(R.id.toggle6).isChecked = false
            view.findViewById<ToggleButton>(R.id.toggle7).isEnabled = false
            view.findViewById<ToggleButton>(R.id.toggle7).isChecked = false
            view.findViewById<ToggleButton>(R.id.toggle8).isEnabled = false
            view.findViewById<ToggleButton>(R.id.toggle8).isChecked = false
            view.findViewById<ToggleButton>(R.id.toggle9).isEnabled = false
            view.findViewById<ToggleButton>(R.id.toggle9).isChecked = false
            view.findViewById<ToggleButton>(R.id.toggle10).isEnabled = false
            view.findViewById<ToggleButton>(R.id.toggle10).isChecked = false
            view.findViewById<ToggleButton>(R.id.toggle12).isEnabled = false
            view.findViewById<ToggleButton>(R.id.toggle12).isChecked = false
            view.findViewById<ToggleButton>(R.id.toggle13).isEnabled = false
            view.findViewById<ToggleButton>(R.id.toggle13).isChecked = false
            view.findViewById<ToggleButton>(R.id.toggle14).isEnabled = false
            view.findViewById<ToggleButton>(R.id.toggle14).isChecked = false
            // The free-text comment is emptied together with the toggles, so none of the symptom
            // input stays in place while this toggle is on.
            view.findViewById<EditText>(R.id.commentText).text.clear()
        } else {
            // Only the enabled flag is restored; the toggles stay unchecked and the comment stays
            // empty, so earlier choices are not brought back.
            view.findViewById<ToggleButton>(R.id.toggle1).isEnabled = true
            view.findViewById<ToggleButton>(R.id.toggle2).isEnabled = true
            view.findViewById<ToggleButton>(R.id.toggle3).isEnabled = true
            view.findViewById<ToggleButton>(R.id.toggle4).isEnabled = true
            view.findViewById<ToggleButton>(R.id.toggle5).isEnabled = true
            view.findViewById<ToggleButton>(R.id.toggle6).isEnabled = true
            view.findViewById<ToggleButton>(R.id.toggle7).isEnabled = true
            view.findViewById<ToggleButton>(R.id.toggle8).isEnabled = true
            view.findViewById<ToggleButton>(R.id.toggle9).isEnabled = true
            view.findViewById<ToggleButton>(R.id.toggle10).isEnabled = true
            view.findViewById<ToggleButton>(R.id.toggle12).isEnabled = true
            view.findViewById<ToggleButton>(R.id.toggle13).isEnabled = true
            view.findViewById<ToggleButton>(R.id.toggle14).isEnabled = true

        }
    }
}
