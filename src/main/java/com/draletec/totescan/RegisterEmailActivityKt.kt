@file:JvmName("RegisterEmailActivityKt")

package com.draletec.totescan

/**
 * Request code for the Play services resolution dialog, matched in onActivityResult.
 */
const val REQUEST_GOOGLE_PLAY_SERVICES: Int = 9000
