/*
 * Gates the app on location permission: on creation it either asks for every entry in
 * PERMISSIONS_REQUIRED or, if all are already granted, goes straight to the input screen. The
 * answer to the request arrives in onRequestPermissionsResult, which continues to the same input
 * screen on a full grant and otherwise ends the activity.
 */
package jp.lorberex.healthreport

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation

/**
 * Request code matched in onRequestPermissionsResult, so answers to other requests are ignored.
 */
const val PERMISSIONS_REQUEST_CODE = 10020
val PERMISSIONS_REQUIRED = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

class PermissionFragment : Fragment() {
    companion object {
        /**
         * True only when every listed permission is granted; with the single fine-location entry,
         * that one grant decides it.
         */
        fun hasPermissions(context: Context) = PERMISSIONS_REQUIRED.all {
            ContextCompat.checkSelfPermission(context, it)== PackageManager.PERMISSION_GRANTED
        }
    }

    override fun onResume() {
        super.onResume()
        setupToolbarMenu()
    }
    // Hides the activity toolbar each time this screen resumes.
    private fun setupToolbarMenu() {
        requireActivity().findViewById<LinearLayout>(R.id.toolbarBase).visibility = View.GONE
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if(!hasPermissions(requireContext())) {
            requestPermissions(PERMISSIONS_REQUIRED, PERMISSIONS_REQUEST_CODE)
        }else {
            Navigation.findNavController(requireActivity(), R.id.fragment_container)
                    .navigate(PermissionFragmentDirections.actionPermissionFragmentToInputFragment())
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Other request codes fall through without navigating or finishing.
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            // A single denial, or an interrupted request with no results, shows a toast and closes
            // the whole activity.
            if (grantResults.isEmpty() || grantResults.any{it != PackageManager.PERMISSION_GRANTED}){
                val toast = Toast.makeText(getContext(), "すべての権限を許可する必要があります。", Toast.LENGTH_LONG)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
                requireActivity().finish()
                return
            }
            Navigation.findNavController(requireActivity(), R.id.fragment_container)
                    .navigate(PermissionFragmentDirections.actionPermissionFragmentToInputFragment())
        }
    }
}
