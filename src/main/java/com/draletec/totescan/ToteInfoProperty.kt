package com.draletec.totescan

import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Property reference to toteInfo on the bound activity. set throws ClassCastException unless it is
 * given a ToteInfo.
 */
internal class ToteInfoProperty(activity: ToteInfoActivity) : MutablePropertyReference0Impl(activity, ToteInfoActivity::class.java, "toteInfo", "getToteInfo()Lcom/draletec/totescan/ToteInfo;", 0) {

    public override fun get(): Any? {
        return (receiver as ToteInfoActivity).toteInfo;
    }

    public override fun set(value: Any?) {
        (receiver as ToteInfoActivity).toteInfo = value as ToteInfo;
    }
}
