package jp.lorberex.healthreport

import android.Manifest

/**
 * Matched in onRequestPermissionsResult to recognise this request.
 */
const val PERMISSIONS_REQUEST_CODE = 10020
/**
 * Fine location is the only permission the app gates on.
 */
val PERMISSIONS_REQUIRED = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
