package com.lorberex.healthchecker

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

// TODO: Rename parameter arguments, choose names that match
// the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
private const val ARG_PARAM1 = "param1"
/**
 * newInstance stores both strings in the arguments Bundle, which the framework keeps across
 * recreation; without arguments both params stay null.
 */
private const val ARG_PARAM2 = "param2"


/**
 * A simple [Fragment] subclass.
 * Use the [ContactListFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ContactListFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }


    override fun onResume() {
        super.onResume()
        // The toolbar belongs to the activity and is shared by all fragments, so it is rebuilt on
        // every resume; otherwise the menu and title of the previously resumed fragment would
        // stay.
        setupToolbarMenu()
    }

    private fun setupToolbarMenu() {

        val toolbar_base: LinearLayout = requireActivity().findViewById(R.id.toolbarBase)
        val toolbar: Toolbar = requireActivity().findViewById(R.id.toolbar)
        val toolbarTitle: TextView = requireActivity().findViewById(R.id.toolbarTitle)
        // Clearing first keeps inflateMenu from appending to the items left by another fragment.
        toolbar.menu.clear()
        toolbar.inflateMenu(R.menu.contact_option_menu)

        toolbarTitle.text = "新型コロナ接触確認アプリ"

        // KintaiLoginFragment hides the toolbar base, so it has to be made visible again here.
        toolbar_base.visibility = View.VISIBLE

    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_contact_list, container, false)
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment ContactListFragment.
         */
        // TODO: Rename and change types and number of parameters
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            ContactListFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
