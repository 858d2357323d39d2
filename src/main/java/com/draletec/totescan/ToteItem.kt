/*
 * Fields of one tote item; pics holds a JSON array of picture names, and only location and
 * proftitle can be reassigned.
 */
package com.draletec.totescan

class ToteItem(
        val tote_guid: String,
        val search: String,
        val quantity: Int? = 0,
        val produrl: String,
        val created: String,
        val description: String,
        val title: String,
        val uuid: String,
        val pics: String,
        val rec_id: String,
        var location: String = "",
        var proftitle: String = ""
)
