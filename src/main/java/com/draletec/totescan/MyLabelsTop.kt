/*
 * Top-level JSON reply for label sheets; res holds the label items.
 */
package com.draletec.totescan

class MyLabelsTop(val ret: String, val nt: String = "", val res: List<MyLabelItem> = listOf<MyLabelItem>())
