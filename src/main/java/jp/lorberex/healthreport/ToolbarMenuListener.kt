/*
 * Routes taps on the input screen's toolbar menu. Logout runs the fragment's logout task in a
 * coroutine. Other items navigate to the notice or history screen, show the app version, or open
 * the stored download URL and finish the activity. Unknown items are only logged, and every item
 * returns false.
 */
package jp.lorberex.healthreport

import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.navigation.Navigation
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ToolbarMenuListener(private val fragment: InputFragment) : Toolbar.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.health_menu_logout -> {
                // ログアウト
                LogUtils.v(InputFragment.TAG, "Logout")
                // GlobalScope is not tied to the fragment's lifecycle, so logoutTask is not
                // cancelled if the screen is destroyed meanwhile.
                GlobalScope.launch {
                    fragment.logoutTask()
                }
            }
            R.id.health_menu_warning -> {
                LogUtils.v(InputFragment.TAG, "Warning")
                // The fromInput flag keeps NoticeMessageFragment on screen even when the notice
                // was already acknowledged, instead of forwarding to login.
                val bundle = bundleOf("fromInput" to true)
                // Navigates by the action id so the extra bundle can be passed along with it.
                Navigation.findNavController(
                    fragment.requireActivity(),
                    R.id.fragment_container
                ).navigate(
                    InputFragmentDirections.actionInputFragmentToNoticeMessageFragment().actionId,
                    bundle
                )
            }
            R.id.health_menu_history -> {
                LogUtils.v(InputFragment.TAG, "History")
                Navigation.findNavController(fragment.requireActivity(), R.id.fragment_container)
                    .navigate(InputFragmentDirections.actionInputFragmentToHistoryFragment())
            }
            R.id.health_menu_version -> {
                LogUtils.v(InputFragment.TAG, "version")
                Toast.makeText(fragment.requireContext(), "バージョン：2.5.1_50", Toast.LENGTH_LONG).apply {
                    setGravity(Gravity.CENTER, 0, 0)
                    show()
                }
            }
            R.id.update_application -> {
                LogUtils.v(InputFragment.TAG, "update application")
                Toast.makeText(fragment.requireContext(), "SaveYouアプリのダウンロードページに移動します。", Toast.LENGTH_LONG)
                    .apply {
                        setGravity(Gravity.CENTER, 0, 0)
                        show()
                    }
                val sUrl = DataUtils.getCovid19AppURL(fragment.requireContext())
                LogUtils.d(InputFragment.TAG, "URL=$sUrl")
                Intent(Intent.ACTION_VIEW, Uri.parse(sUrl)).run {
                    fragment.startActivity(this)
                }
                fragment.requireActivity().finish()
            }
            else -> {
                LogUtils.v(InputFragment.TAG, "menu others is pushed")
            }
        }
        // Returning false reports the click as not handled.
        return false
    }
}
