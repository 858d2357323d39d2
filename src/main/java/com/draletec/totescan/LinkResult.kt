package com.draletec.totescan

/**
 * Plain holder with no checks, and every field is a non-null String.
 */
class LinkResult    (    // Response from server about link request
    val ret: String,
    val rec_id: String,
    val link_code: String
)
