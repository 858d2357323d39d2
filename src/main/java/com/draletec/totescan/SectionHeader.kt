package com.draletec.totescan

/**
 * The section row of the totes list: one per location.
 */
class SectionHeader(val title: String)
