/*
 * Holds an optional SectionHeader and ToteInfo, both null by default.
 */
package com.draletec.totescan

class TotesAndSections(header: SectionHeader? = null,
                       toteInfo: ToteInfo? = null) {
    val header = header
    val toteInfo = toteInfo
}
