/*
 * Sends a health report, then starts or stops the beacon scanner service by attendance state; only
 * the office branch attaches a location, and every other state passes null.
 */
package jp.lorberex.healthreport

// At the office the report carries the last known location and beacon scanning starts; elsewhere it stops.
internal suspend fun InputFragment.beaconReportAction(
    attState : String,
    comment: String?,
    datetime: String,
    bodytemp: String,
    symptom: ArrayList<String>) {
        when (attState) {
            DataUtils.ATTENDANCE_STATE_OFFICE -> {
                // Copied to a local so the null check smart-casts; at the office with no known
                // location no report is sent, yet scanning still starts.
                val loc = lastLocation
                if (loc != null) {
                    when {
                        // A null comment is sent as an empty string, so reportTask always receives
                        // text.
                        comment != null -> {
                            reportTask(datetime,loc,bodytemp,symptom,comment,attState)
                        }
                        else -> {
                            reportTask(datetime,loc,bodytemp,symptom,"",attState)
                        }
                    }
                }
                startBeaconScannerService(requireContext())
            }
            else -> {
                when {
                    comment != null -> {
                        reportTask(datetime,null,bodytemp,symptom,comment,attState)
                    }
                    else -> {
                        reportTask(datetime,null,bodytemp,symptom,"",attState)
                    }
                }
                stopBeaconScannerService(requireContext())
            }
        }

}
