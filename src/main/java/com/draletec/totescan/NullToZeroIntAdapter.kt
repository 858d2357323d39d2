/*
 * Moshi adapter for @NullToZeroInt ints: JSON null reads as 0, 5 stays 5, and values are written
 * unchanged.
 */
package com.draletec.totescan

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class NullToZeroIntAdapter {

    @NullToZeroInt
    @FromJson
    fun fromJson(data: Int?): Int? {
        return data ?: 0  // coalesce null to 0
    }

    @ToJson
    fun toJson(@NullToZeroInt data: Int?): Int? {
        return data
    }

}
