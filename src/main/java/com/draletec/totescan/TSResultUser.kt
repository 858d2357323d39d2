/*
 * Holds a user record as string fields; only firstuuid may be null.
 */
package com.draletec.totescan

data class TSResultUser(
    val authcode: String,
    val created: String,
    val uuid: String,
    val email: String,
    val authuuid: String,
    val status: String,
    val firstuuid: String? = "",
    val recordGUUID: String
)
