package com.draletec.totescan

import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * The property of [ToteInfoActivity] corresponding to the `toteInfo` field.
 */
@Suppress("unused")
internal class ToteInfoPropertyReference(activity: ToteInfoActivity)
    : MutablePropertyReference0Impl(activity,
                                    ToteInfoActivity::class.java,
                                    "toteInfo",
                                    "getToteInfo()Lcom/draletec/totescan/ToteInfo;",
                                    0) {
    /**
     * Reads through the bound activity, so each call sees its current toteInfo.
     */
    override fun get(): Any? {
        return (receiver as ToteInfoActivity).toteInfo
    }

    /**
     * The non-nullable cast throws for null or any non-ToteInfo value.
     */
    override fun set(value: Any?) {
        (receiver as ToteInfoActivity).toteInfo = value as ToteInfo
    }
}
