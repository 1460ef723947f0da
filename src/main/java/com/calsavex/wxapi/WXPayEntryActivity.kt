package com.calsavex.wxapi

import android.app.Activity
import android.os.Bundle
import com.calsavex.WxPayResultBus
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信支付结果回调页（微信按「包名.wxapi.WXPayEntryActivity」回调）：
 * 把意图交给微信 API 解析，支付结果经 WxPayResultBus 转给页面，随即关闭。
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Not a WeChat callback intent: nothing will call onResp, so close at once.
        if (!WXAPIFactory.createWXAPI(this, null).handleIntent(intent, this)) finish()
    }

    override fun onReq(req: BaseReq) {}

    override fun onResp(resp: BaseResp) {
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) WxPayResultBus.post(resp.errCode, resp.errStr ?: "")
        finish()
    }
}
