/*
 * Pairs a profile's display title with its UUID string.
 */
package com.draletec.totescan

class ProfileTitleUUID
    (val title: String,
     val profile_uuid: String)
