/*
 * Holds one search result as plain properties, all mutable except uuid, which is fixed at
 * construction.
 */
package com.draletec.totescan

class Results(
        var search: String,
        var private: Int,
        var profile_uuid: String,
        var created: String,
        var guidcode: String,
        var location: String,
        var title: String,
        val uuid: String,
        var status: String,
        var description: String,
        var pics: String,
        var proftitle: String
)
