/*
 * Embeds a WebView that loads the URL stored in DataUtils with JavaScript enabled, and keeps every
 * followed link inside the app. A WebChromeClient pushes the load percentage to a progress bar. A
 * WebViewClient shows that bar when a page starts and hides it when the page finishes. Each resume
 * puts the booking menu and the title 勤怠予定 on the shared toolbar.
 */
package com.lorberex.healthchecker

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import jp.lorberex.healthreport.DataUtils
import jp.lorberex.healthreport.LogUtils

// TODO: Rename parameter arguments, choose names that match
// the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class bookingForWorkFragment : Fragment() {
    /**
     * Both are assigned in onCreateView, before the WebView can call back into the inner clients
     * that use them.
     */
    private lateinit var mProgressBar: ProgressBar
    private lateinit var mWebView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_booking_for_work, container, false)

        mProgressBar = view.findViewById(R.id.progress)
        mWebView = view.findViewById(R.id.webview)
        // The Chrome client reports progress, and the view client handles page start, page finish
        // and link clicks.
        mWebView.setWebChromeClient(MyWebChromeClient())
        mWebView.setWebViewClient((webClient()))
        val settings = mWebView.getSettings()
        settings.setJavaScriptEnabled(true)
        // loadWithOverviewMode starts pages zoomed out so that their width fits the screen.
        settings.loadWithOverviewMode = true

        var bookingForWorkURL=DataUtils.getBookingForWorkURL(requireContext())
        // Loads whatever URL DataUtils returns when the view is created; the page is not reloaded
        // on resume.
        mWebView.loadUrl(bookingForWorkURL)

        return view
    }

    override fun onResume() {
        super.onResume()
        setupToolbarMenu()
    }

    private fun setupToolbarMenu() {
        val toolbar_base: LinearLayout = requireActivity().findViewById(R.id.toolbarBase)
        val toolbar: Toolbar = requireActivity().findViewById(R.id.toolbar)
        val toolbarTitle: TextView = requireActivity().findViewById(R.id.toolbarTitle)

        toolbar.menu.clear()
        toolbar.inflateMenu(R.menu.booking_option_menu)

        toolbarTitle.text = "勤怠予定"

        toolbar_base.visibility = View.VISIBLE
    }

    inner class MyWebChromeClient: WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // newProgress runs from 0 to 100 and goes straight into the progress bar.
            mProgressBar.setProgress(newProgress)
            LogUtils.d("bookingForWorkFragment", "NewProgress=$newProgress")

        }
    }

    /**
     * Inner class, so it can reach the fragment's mProgressBar.
     */
    inner class webClient: WebViewClient() {
        // すべてのリンクを他のアプリで開くのを防ぐ。（アプリ内のWebViewでリンクを開く）
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // Loads the link in this same WebView and returns true, so the click is not handed to
            // another app.
            view?.loadUrl(url)
            return true
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // Shown at the start of each page load, including loads started by followed links.
            mProgressBar.setVisibility(View.VISIBLE)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // Hidden once the page finishes, whatever the final progress value was.
            mProgressBar.setVisibility(View.GONE)
        }
    }

    // TODO: Rename and change types of parameters
    private var param1: String? = null
    private var param2: String? = null

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment bookingForWorkFragment.
         */
        // TODO: Rename and change types and number of parameters
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            bookingForWorkFragment().apply {
                // Puts both params into the arguments Bundle, where onCreate reads them back with
                // the same keys.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
