/*
 * Checks both directions of WeChat Pay through the main activity's bridge. requestWxPay answers
 * with a JSON error that names why the app did not open: no client, a missing appId, or unparsable
 * input. A PayResp handed to WXPayEntryActivity reaches the page as a _onWxPayResult call, and the
 * entry activity then finishes.
 */
package com.calsavex

import com.calsavex.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WxPayTest {

    @Test
    fun payRequestAnswersWhyWeChatDidNotOpen() {
        val nk = startMain().bridge
        // Every field is present, so the answer comes from the client check and not from a field
        // check.
        val order = """{"appId":"wx0123456789","partnerId":"1900000109","prepayId":"wx201410272009395522657a690389285100","nonceStr":"5K8264ILTKCH16CQ2502SI8ZNMTM67VS","timeStamp":"1412000000","sign":"C380BEC2BFD727A4B6845133519F3AD6"}"""
        assertEquals("""{"ok":false,"err":"未安装微信客户端"}""", nk.requestWxPay(order))
        assertEquals("""{"ok":false,"err":"缺少 appId"}""", nk.requestWxPay("""{"prepayId":"x"}"""))
        assertEquals("""{"ok":false,"err":"支付参数解析失败"}""", nk.requestWxPay("{prepayId"))
    }

    @Test
    fun payResultFromWeChatReachesThePage() {
        val a = startMain()
        val entry = Robolectric.buildActivity(WXPayEntryActivity::class.java).create().get()
        entry.onResp(PayResp().apply { errCode = -2; errStr = "用户取消" })
        // The result reaches the page asynchronously, so the test waits for the JS call that
        // carries errCode -2 and errStr.
        waitUntil { a.lastJs.contains("_onWxPayResult(-2,\"用户取消\")") }
        assertTrue(entry.isFinishing)
    }
}
