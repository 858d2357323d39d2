/*
 * Wraps a single integer ret; as a data class it compares and prints by value.
 */
package com.draletec.totescan

data class TSResult(
    val ret: Int
)
