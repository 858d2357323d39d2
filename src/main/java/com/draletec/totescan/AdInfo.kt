/*
 * Holds one ad's url, uuid, images, phone and text, each optional.
 */
package com.draletec.totescan

class AdInfo(val url: String = "",
             val uuid: String = "",
             val images: String = "",
             val phone: String = "",
             val text: String = "") {

}
