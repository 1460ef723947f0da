/*
 * Launches the WeChat payment screen for an order whose fields arrive as JSON. pay gets a shared
 * IWXAPI from apiFor, which reuses the cached instance while the appId matches and otherwise
 * creates and registers a new one. It then checks that the WeChat app is installed and sends a
 * PayReq built from the JSON. The return value only tells whether the request was sent, not the
 * outcome of the payment.
 */
package com.calsavex

import android.content.Context
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.json.JSONObject

/**
 * 微信原生支付。WXAPI 单例懒注册（appId 变化时重建）+ sendReq 调起微信收银台（PayReq 字段全从传入的 JSON 取）。
 */
object WxPay {
    @Volatile private var api: IWXAPI? = null
    @Volatile private var registeredAppId: String? = null

    private fun apiFor(ctx: Context, appId: String): IWXAPI {
        val cur = api
        // Reuse needs both a cached instance and a matching appId; any other appId triggers a new
        // registration that replaces both fields.
        if (cur != null && registeredAppId == appId) return cur
        val w = WXAPIFactory.createWXAPI(ctx.applicationContext, appId, true)
        w.registerApp(appId)
        api = w
        registeredAppId = appId
        return w
    }

    /**
     * 调起微信支付。[p] 含 appId/partnerId/prepayId/packageValue/nonceStr/timeStamp/sign。
     * 返回 null=已调起；返回非空串=错误原因（缺 appId / 未装微信 / 调起失败）。
     */
    fun pay(ctx: Context, p: JSONObject): String? {
        val appId = p.optString("appId")
        if (appId.isBlank()) return "缺少 appId"
        val w = apiFor(ctx, appId)
        if (!w.isWXAppInstalled) return "未安装微信客户端"
        val req = PayReq().apply {
            this.appId = appId
            partnerId = p.optString("partnerId")
            prepayId = p.optString("prepayId")
            // optString reads missing keys as empty strings, and a blank packageValue falls back
            // to "Sign=WXPay".
            packageValue = p.optString("packageValue").ifBlank { "Sign=WXPay" }
            nonceStr = p.optString("nonceStr")
            timeStamp = p.optString("timeStamp")
            sign = p.optString("sign")
        }
        return if (w.sendReq(req)) null else "调起微信支付失败"
    }
}
