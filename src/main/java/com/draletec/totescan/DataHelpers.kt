package com.draletec.totescan

// Helper utility functions
val Int?.boolean: Boolean
    // Boolean representation of an int: true only for 1.
    get() = this != null && this == 1

/**
 * True gives "1"; false and null give "false".
 */
val Boolean?.int: String
    get() = if (this == true) "1" else "false"
