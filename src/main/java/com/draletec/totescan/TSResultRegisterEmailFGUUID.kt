/*
 * Wraps a single string fg; as a data class it compares and prints by value.
 */
package com.draletec.totescan

data class TSResultRegisterEmailFGUUID(
    val fg: String
)
