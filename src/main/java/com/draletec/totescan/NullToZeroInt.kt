/*
 * Marks Int fields whose JSON null should be read as 0.
 */
package com.draletec.totescan

import com.squareup.moshi.JsonQualifier

@JsonQualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class NullToZeroInt
