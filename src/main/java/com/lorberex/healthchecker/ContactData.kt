/*
 * Holds one contact-count record and its day as epoch milliseconds; the non-null getters throw if
 * read before a value is set.
 */
package com.lorberex.healthchecker

class ContactData {
    var timestamp: Long? = null
    var numOfContacts: Int? = null

    fun setTimestamp(ts: Long){
        this.timestamp = ts
    }

    fun getTimestamp(): Long{
        return this.timestamp!!
    }

    fun setNumOfContacts(num: Int){
        this.numOfContacts = num
    }

    fun getNumOfContacts(): Int{
        return this.numOfContacts!!
    }
}
