/*
 * Holds one image's size label and its image string, both required.
 */
package com.draletec.totescan

class AdImageInfo(val size: String, val img: String) {

}
