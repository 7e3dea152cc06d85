/*
 * Keeps the generic type List<PersonalData> at runtime so Gson can deserialize lists into it.
 */
package jp.lorberex.healthreport

import com.google.gson.reflect.TypeToken

class SaveDataLocalTypeToken : TypeToken<List<PersonalData>>()
