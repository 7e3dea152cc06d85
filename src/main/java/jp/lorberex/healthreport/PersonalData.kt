package jp.lorberex.healthreport

class PersonalData {
        var bodyTemp: Float? = null
        var timestamp: Long? = null
        var symptoms: String? = null

    fun setBodyTemp(ttt: Float) {
        bodyTemp = ttt
    }
    fun setTimestamp(ttt: Long){
        timestamp = ttt
    }
    fun setMySymptoms(ttt: String){
        symptoms = ttt
    }

    /**
     * Throws NullPointerException if setBodyTemp was never called, as getTimestamp does for
     * setTimestamp.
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
