package jp.lorberex.healthreport

import kotlin.jvm.internal.Ref

// At the office the report carries the last known location and beacon scanning starts; elsewhere it stops.
internal suspend fun InputFragment.beaconReportAction(
    attState : String,
    comment: Ref.ObjectRef<String?>,
    datetime: Ref.ObjectRef<String?>,
    bodytemp: Ref.ObjectRef<String>,
    symptom: Ref.ObjectRef<ArrayList<String>>) {
        when (attState) {
            "office" -> {
                val loc = lastLocation
                // With no known location no report is sent, yet scanning still starts.
                if (loc != null) {
                    when {
                        // A null comment is sent as an empty string; datetime must be non-null or
                        // the call throws.
                        comment.element != null -> {
                            reportTask(datetime.element!!,loc,bodytemp.element,symptom.element,comment.element!!,attState)
                        }
                        else -> {
                            reportTask(datetime.element!!,loc,bodytemp.element,symptom.element,"",attState)
                        }
                    }
                }
                startBeaconScannerService(requireContext())
            }
            else -> {
                // Away from the office the report never carries a location.
                when {
                    comment.element != null -> {
                        reportTask(datetime.element!!,null,bodytemp.element,symptom.element,comment.element!!,attState)
                    }
                    else -> {
                        reportTask(datetime.element!!,null,bodytemp.element,symptom.element,"",attState)
                    }
                }
                // Scanning stops only after reportTask returns.
                stopBeaconScannerService(requireContext())
            }
        }

}
