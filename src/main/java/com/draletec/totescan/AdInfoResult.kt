/*
 * Pairs an integer ret code with an optional, nullable list of AdInfo.
 */
package com.draletec.totescan

class AdInfoResult(val ret: Int, val res: List<AdInfo>? = null)
