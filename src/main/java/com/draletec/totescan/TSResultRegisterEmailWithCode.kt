/*
 * Bundles an integer ret with an optional TSResultUser and two strings that default to empty.
 */
package com.draletec.totescan

data class TSResultRegisterEmailWithCode(
    val ret: Int,
    val user: TSResultUser? = null,
    val prid: String = "",
    val prnm: String = ""
)
