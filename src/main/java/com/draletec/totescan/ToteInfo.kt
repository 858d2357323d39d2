/*
 * Holds tote details as strings plus integer private and new flags; only proftitle, new and source
 * have defaults.
 */
package com.draletec.totescan

class ToteInfo(
    val search: String,
    val `private`: Int,
    val profile_uuid: String,
    val created: String,
    val guidcode : String,
    val location : String,
    val title : String,
    val uuid: String,
    val status: String,
    val proftitle: String = "",
    val new: Int = 0,
    val source: String = ""
)
