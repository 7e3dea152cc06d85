/*
 * Shows a notice screen that leads to login. On creation it checks the stored login state through
 * DataUtils. An inconsistent state clears the login info and jumps to login. A notice that was
 * already acknowledged also skips straight to login, unless the input screen's menu opened it with
 * a fromInput argument. Otherwise the text is shown with tappable links, and the next button
 * records the acknowledgement before moving to login. Each resume resets the activity's toolbar
 * for this screen.
 */
package jp.lorberex.healthreport

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation

class NoticeMessageFragment : Fragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 遷移処理
        nextViewTraversal()
    }

    private fun nextViewTraversal() {
        // トークンがあるのにベースURLまたはアカウントが設定されていない場合は
        // ログイン情報をクリアしてログイン画面に遷移する
        var bNextViewTraversal = true
        // A token without a base URL, or in the next check a token without an account, counts as
        // broken login state; with no token both checks pass.
        if (DataUtils.getToken(requireContext()) != null &&
            DataUtils.getBaseURL(requireContext()) == null ){
            bNextViewTraversal = false
        }
        if (DataUtils.getAccount(requireContext()) == null &&
                DataUtils.getToken(requireContext()) != null) {
            bNextViewTraversal = false
        }
        if (!bNextViewTraversal) {
            DataUtils.clearLoginInfo(requireContext())
            Navigation.findNavController(requireActivity(), R.id.fragment_container)
                .navigate(NoticeMessageFragmentDirections.actionNoticeMessageFragmentToLoginFragment())
        } else {
            // すでに表示済みか判断する
            if (DataUtils.getShowNoticeMessage(requireContext())) {
                // Any value under fromInput, even false, keeps this screen on display; only a
                // missing key or a null arguments bundle forwards automatically.
                if (arguments?.get("fromInput") == null) {
                    // next view
                    Navigation.findNavController(requireActivity(), R.id.fragment_container)
                        .navigate(NoticeMessageFragmentDirections.actionNoticeMessageFragmentToLoginFragment())
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Toolbarの設定
        setupToolbarMenu()
    }

    private fun setupToolbarMenu() {
        val toolbarBase = requireActivity().findViewById<LinearLayout>(R.id.toolbarBase)
        val toolbar = requireActivity().findViewById<Toolbar>(R.id.toolbar)
        val toolbarTitle = requireActivity().findViewById<TextView>(R.id.toolbarTitle)
        // The toolbar is looked up on the activity, so menu items another screen added stay there
        // until cleared here.
        toolbar.menu.clear()
        toolbarTitle.text = "注意事項"
        toolbarBase.visibility = View.VISIBLE
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_notice_message, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 本文中のリンクをタップできるようにする
        var textView = view.findViewById<TextView>(R.id.noticeMessageText)
        textView.movementMethod = LinkMovementMethod.getInstance()
        // 次へボタンのタップ処理
        view.findViewById<Button>(R.id.noticeNextButton).setOnClickListener {
            // 表示済みとして設定する
            DataUtils.setShowNoticeMessage(requireContext())
            // next view
            Navigation.findNavController(requireActivity(), R.id.fragment_container)
                .navigate(NoticeMessageFragmentDirections.actionNoticeMessageFragmentToLoginFragment())
        }
    }
}
