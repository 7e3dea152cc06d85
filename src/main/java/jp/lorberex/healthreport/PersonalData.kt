/*
 * Holds one health report entry: a body temperature, a timestamp and optional symptom text, each
 * with its own setter.
 */
package jp.lorberex.healthreport

class PersonalData {
        var bodyTemp: Float? = null
        var timestamp: Long? = null
        var symptoms: String? = null

    fun setBodyTemp(value: Float) {
        bodyTemp = value
    }
    fun setTimestamp(value: Long){
        timestamp = value
    }
    fun setMySymptoms(value: String){
        symptoms = value
    }

    /**
     * Throws NullPointerException if read before setBodyTemp; getTimestamp does the same for an
     * unset timestamp.
     */
    fun getBodyTemp() : Float {
        return bodyTemp!!
    }
    fun getTimestamp() : Long {
        return timestamp!!
    }
    fun getMySymptoms() : String? {
        return symptoms
    }
}
