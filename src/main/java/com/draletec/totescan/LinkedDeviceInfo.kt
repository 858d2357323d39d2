package com.draletec.totescan

/**
 * Read-only holder; all fields, created included, stay unparsed Strings.
 */
class LinkedDeviceInfo (     // Information about a linked device
    val device_id: String,
    val auth_id: String,
    val user_id: String,
    val created: String,
    val device_type: String,
    val recGUID: String
)
