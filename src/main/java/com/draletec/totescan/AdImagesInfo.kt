/*
 * Wraps an optional array of AdImageInfo entries, null when none is given.
 */
package com.draletec.totescan

class AdImagesInfo(val images: Array<AdImageInfo>? = null) {

}
