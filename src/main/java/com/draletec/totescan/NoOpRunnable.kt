/*
 * Runnable whose run does nothing, for places that require a Runnable.
 */
package com.draletec.totescan

internal object NoOpRunnable : Runnable {
    override fun run() = Unit
}
