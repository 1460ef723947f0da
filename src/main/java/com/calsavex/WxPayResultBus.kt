/*
 * Hands asynchronous WeChat pay results to the single registered listener and drops them when none
 * is set.
 */
package com.calsavex

/**
 * 微信支付异步结果投递桥：收到支付结果时经 post 转给已注册的监听（未注册则丢弃）。
 */
object WxPayResultBus {
    @Volatile var listener: ((errCode: Int, errStr: String) -> Unit)? = null

    fun post(errCode: Int, errStr: String) {
        listener?.invoke(errCode, errStr)
    }
}
