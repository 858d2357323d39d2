/*
 * Search reply: a ret code and the matching items, empty when absent.
 */
package com.draletec.totescan

class ToteItemSearchResults(
    val ret: Int,
    val res: List<ToteItem> = emptyList() // immutable list
)
