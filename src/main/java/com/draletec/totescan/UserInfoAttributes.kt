/*
 * Holds a user's attribute strings from the user-info reply; only firstuuid has a default and may
 * be omitted.
 */
package com.draletec.totescan

class UserInfoAttributes(val authcode: String,
                         val created: String,
                         val uuid: String,
                         val email: String,
                         val authuuid: String,
                         val status: String,
                         val firstuuid: String = "") {
}
