/*
 * Describes one search result entry as strings plus an integer private flag; as a plain class it
 * has no value equality.
 */
package com.draletec.totescan

class TSSearchResulItem(
    val search: String,
    val `private`: Int = 1,
    val profile_uuid: String = "",
    val created: String,
    val guidcode: String = "",
    val location: String = "",
    val title: String,
    val uuid: String,
    val status: String = "",
    val rec_id: String,
    val tote_guid: String = "",
    val quantity: String = "",
    val produrl: String = "",
    val description: String = "",
    val pics: String = ""
)
