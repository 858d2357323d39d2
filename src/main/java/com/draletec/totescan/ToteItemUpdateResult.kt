/*
 * Item-update reply: a ret code and the resulting pics string.
 */
package com.draletec.totescan

class ToteItemUpdateResult(
        val ret: Int,
        val pics: String
)
