/*
 * Pairs an integer ret with a list of TSSearchResulItem that defaults to empty; as a plain class,
 * it compares by reference.
 */
package com.draletec.totescan

class TSResultSearch(
    val ret: Int,
    val res: List<TSSearchResulItem> = listOf()
)
