/*
 * Declares a single callback that a caller invokes when more items should be loaded.
 */
package com.draletec.totescan.Interface

interface ILoadMore {
    fun onLoadMore()
}
