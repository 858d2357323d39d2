/*
 * Holds ret, an optional ToteInfo list, and nt and np (default empty).
 */
package com.draletec.totescan

class TotesResult (
        ret: Int,
        res : List<ToteInfo>? = null,
        nt : String = "",
        np : String = "") {
    val ret = ret
    val res = res
    val nt = nt
    val np = np
}
