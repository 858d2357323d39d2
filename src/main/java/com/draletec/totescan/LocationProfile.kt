/*
 * Holds one of the user's locations: its id, title and creation value.
 */
package com.draletec.totescan

class LocationProfile (
    val created: String,
    val location_id: String,
    val title: String
)
