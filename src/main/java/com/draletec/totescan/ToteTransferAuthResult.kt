/*
 * Holds a ret string and an authid string, both read-only.
 */
package com.draletec.totescan

class ToteTransferAuthResult(ret: String, authid: String) {
    val ret = ret
    val authid = authid
}
