/*
 * Maps a JSON object through a Moshi-generated adapter; an absent nt, toteInfo or items falls back
 * to an empty string, null or an empty list.
 */
package com.draletec.totescan

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class ToteContentsTop(
    val ret: Int,
    @Json(name = "nt")
    val nt: String = "",
    val toteInfo: ToteInfo? = null,
    val items: List<ToteItem> = listOf()
)
