/*
 * Ties a toggle's checked state to the commentText field in the given view: checked shows and
 * focuses it, unchecked hides it.
 */
package jp.lorberex.healthreport

import android.view.View
import android.widget.CompoundButton
import android.widget.EditText

class CommentToggleListener(val view: View) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (isChecked) {
            view.findViewById<EditText>(R.id.commentText).visibility = View.VISIBLE
            view.findViewById<EditText>(R.id.commentText).requestFocus()

        } else {
            view.findViewById<EditText>(R.id.commentText).visibility = View.GONE
            // Clearing here means a comment typed before unchecking is dropped.
            view.findViewById<EditText>(R.id.commentText).setText("")
        }

    }


}
