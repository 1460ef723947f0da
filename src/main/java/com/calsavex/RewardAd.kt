/*
 * Loads and plays one rewarded video through the ByteDance open ad SDK, and reports each stage to
 * a WebView page by calling window.NK_AD.onEvent with a type and an optional JSON extra. show
 * checks the busy flags and privacy consent. loadAd then initialises the SDK for the requested
 * path, requests the ad, and on error retries once on the other path. When the ad is cached,
 * display reads its duration, binds the interaction listener and plays it. The loading and showing
 * flags are shared by these calls and stop requests from overlapping.
 */
package com.calsavex

import android.app.Activity
import android.content.Context
import android.util.Log
import android.webkit.WebView
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot
import org.json.JSONObject

/**
 * 穿山甲（巨量引擎）激励视频广告
 *
 * 要求：必须先经用户「同意隐私政策」（PrivacyConsent.isAgreed），
 * 否则拒绝请求。
 *
 * 加载/曝光/点击/完成/关闭/奖励等事件通过 window.NK_AD.onEvent 回调给 JS。
 */
object RewardAd {

    private const val TAG = "NKRewardAd"

    private const val APP_ID = "YOUR_APP_ID"
    private const val APP_NAME = "时间管家"
    private const val UNIT_ID = "YOUR_UNIT_ID"

    /**
     * inited and mode together decide whether init must run again. A call asking for the same path
     * as the last one returns at once. A call asking for the other path rebuilds the config and
     * initialises the SDK again.
     */
    private var inited = false
    // 0=未初始化, 1=本地代码位，2=聚合。
    private var mode = 0

    // SDK 启动成功标记
    internal var started = false

    // 加载/显示中（防重复触发）
    internal var loading = false
    /**
     * show sets loading, and it is cleared when the load ends in a cached ad, a final error or an
     * exception. display sets showing, and it is cleared on close, skip, video error or a play
     * exception.
     */
    internal var showing = false

    // 最近一次的 WebView（emit 未传 WebView 时使用）
    private var lastWeb: WebView? = null

    fun init(ctx: Context, useMediation: Boolean = true) {
        val want = if (useMediation) 2 else 1
        // For example, init(ctx, true) followed by init(ctx, true) returns at the second call. A
        // following init(ctx, false) runs again and sets mode to 1.
        if (inited && mode == want) return
        mode = want
        inited = true
        try {
            val config = TTAdConfig.Builder()
                .appId(APP_ID)
                .appName(APP_NAME)
                .useMediation(useMediation)
                .debug(false)
                .themeStatus(0)
                .supportMultiProcess(false)
                .build()
            TTAdSdk.init(ctx.applicationContext, config)
            // started changes only when the SDK calls back, possibly later than init returns.
            // Until success arrives, ready() reports false, and after a failure it stays false.
            TTAdSdk.start(object : TTAdSdk.Callback {
                override fun success() {
                    started = true
                    Log.i(TAG, "mediation init success")
                }
                override fun fail(code: Int, msg: String?) {
                    started = false
                    Log.w(TAG, "mediation init fail code=$code msg=$msg")
                }
            })
        } catch (t: Throwable) {
            Log.w(TAG, "init exception: ${t.message}")
        }
    }

    fun ready(): Boolean = started

    /**
     * 加载并显示一次激励视频广告。
     * 返回值：
     *  - "ok"    广告请求已触发（结果由回调异步推送）
     *  - "busy"  已有广告正在加载或展示
     *  - "fail"  请求前判断就失败（未同意隐私政策）
     */
    fun show(act: Activity, web: WebView): String {
        // lastWeb is stored before the busy and consent checks, so even a rejected call changes
        // which WebView emit falls back to.
        lastWeb = web
        // A busy result emits no event to the page; the page only gets the string back.
        if (loading) return "busy"
        if (showing) return "busy"
        if (!PrivacyConsent.isAgreed(act)) {
            // 未同意隐私政策：不初始化、不请求
            Log.w(TAG, "show blocked: privacy not agreed")
            return "fail"
        }
        loading = true
        emit(web, "loading", null)
        // The first attempt always uses the local path with retry enabled. A load error therefore
        // falls back once to the aggregation path, and loadAd switches the SDK init to mode 2 for
        // it.
        loadAd(act, web, useMediation = false, retry = true)
        // "ok" only means the request started; success or failure reaches the page later as
        // events.
        return "ok"
    }

    /**
     * 内部加载方法。
     * useMediation=true → 走聚合
     * retry=true → 失败时换另一条路径重试一次（mode 互换）
     */
    internal fun loadAd(act: Activity, web: WebView, useMediation: Boolean, retry: Boolean) {
        // init runs before every attempt, so the SDK is initialised again whenever this path
        // differs from the previous one.
        init(act, useMediation)
        try {
            val builder = AdSlot.Builder()
                .setCodeId(UNIT_ID)
                .setOrientation(1)
            // useMediation=true 时注入 MediationAdSlot；本地模式不注入
            if (useMediation) {
                builder.setMediationAdSlot(MediationAdSlot.Builder().setMuted(false).build())
            }
            val slot = builder.build()
            val adNative: TTAdNative = TTAdSdk.getAdManager().createAdNative(act)
            adNative.loadRewardVideoAd(slot, object : TTAdNative.RewardVideoAdListener {
                override fun onError(code: Int, msg: String?) {
                    Log.w(TAG, "load error code=$code msg=$msg mediation=$useMediation")
                    // The retry passes retry=false, so there are at most two attempts. loading
                    // stays true across the retry, and only the second failure clears it and emits
                    // error.
                    if (retry) {
                        // 换模式重试一次
                        loadAd(act, web, !useMediation, retry = false)
                        return
                    }
                    loading = false
                    emit(web, "error", JSONObject().put("code", code).put("msg", msg ?: ""))
                }
                // Nothing is shown here; display waits for the cached callback that carries the
                // ad, so playback starts after the video is cached.
                override fun onRewardVideoAdLoad(ad: TTRewardVideoAd?) {
                    // 等缓存回调后再显示
                }
                override fun onRewardVideoCached() {
                    // 无参回调，不使用
                }
                override fun onRewardVideoCached(ad: TTRewardVideoAd?) {
                    loading = false
                    // A cached callback with no ad emits error code -1 and leaves showing unset,
                    // so a new show can start.
                    if (ad == null) {
                        emit(web, "error", JSONObject().put("code", -1).put("msg", "ad null"))
                        return
                    }
                    display(act, web, ad)
                }
            })
        } catch (t: Throwable) {
            // Exceptions while building the slot or calling the SDK end this attempt with code -1,
            // and they are not retried.
            loading = false
            Log.w(TAG, "show exception: ${t.message}")
            emit(web, "error", JSONObject().put("code", -1).put("msg", t.message ?: "exception"))
        }
    }

    /** 实际显示广告，并绑定所有事件回调 */
    internal fun display(act: Activity, web: WebView, ad: TTRewardVideoAd) {
        // showing is set first, so from here show() returns busy until close, skip, video error or
        // a play exception clears it.
        showing = true

        // 通过反射读取视频时长（秒），读不到时为 -1
        val durSec: Int = try {
            // Reflection looks up a public no-argument getVideoMaterial, then getDuration on its
            // result. Any numeric result is truncated to Int, so 15.7 becomes 15. A missing
            // method, a null or a non-number gives -1.
            val mat = ad.javaClass.methods.firstOrNull { it.name == "getVideoMaterial" && it.parameterTypes.isEmpty() }
                ?.invoke(ad)
            val dur = mat?.javaClass?.methods?.firstOrNull { it.name == "getDuration" && it.parameterTypes.isEmpty() }
                ?.invoke(mat)
            when (dur) {
                is Int -> dur
                is Double -> dur.toInt()
                is Long -> dur.toInt()
                is Float -> dur.toInt()
                else -> -1
            }
        } catch (t: Throwable) {
            Log.w(TAG, "meta duration fetch fail: ${t.message}")
            -1
        }
        // meta and then loaded are emitted before playback starts, in that order.
        emit(web, "meta", JSONObject().put("duration", durSec))
        emit(web, "loaded", null)

        // 设置奖励视频交互监听
        ad.setRewardAdInteractionListener(object : TTRewardVideoAd.RewardAdInteractionListener {
            override fun onAdShow() {
                emit(web, "show", null)
            }
            override fun onAdVideoBarClick() {
                emit(web, "click", null)
            }
            override fun onAdClose() {
                showing = false
                emit(web, "close", null)
            }
            // Completion does not clear showing; the close that follows it does.
            override fun onVideoComplete() {
                emit(web, "complete", null)
            }
            override fun onVideoError() {
                showing = false
                emit(web, "video_error", null)
            }
            // No event comes from this callback; the reward reaches the page only through
            // onRewardArrived with its valid flag.
            override fun onRewardVerify(rewardVerify: Boolean, rewardAmount: Int, rewardName: String?, errorCode: Int, errorMsg: String?) {
            }
            override fun onRewardArrived(isRewardValid: Boolean, rewardType: Int, extraInfo: android.os.Bundle?) {
                emit(web, "reward", JSONObject().put("valid", isRewardValid))
            }
            override fun onSkippedVideo() {
                showing = false
                emit(web, "skip", null)
            }
        })

        // 播放
        try {
            // A play exception is reported with code -2, which keeps it apart from the -1 load
            // errors.
            ad.showRewardVideoAd(act)
        } catch (t: Throwable) {
            showing = false
            emit(web, "error", JSONObject().put("code", -2).put("msg", t.message ?: "show exception"))
        }
    }

    /**
     * 触发 JS 端 window.NK_AD.onEvent(payload)。
     * web 为 null 时复用 lastWeb。
     */
    internal fun emit(web: WebView?, type: String, extra: JSONObject?) {
        // When neither web nor lastWeb is set, the event is dropped without notice.
        val w = web ?: lastWeb ?: return
        // A null extra becomes the literal null in the script, so the page receives extra:null.
        val payload = extra?.toString() ?: "null"
        // The && chain makes the call do nothing when NK_AD or its onEvent is not defined on the
        // page. type is placed between single quotes as it is, and extra is inserted as a JSON
        // object literal.
        val js = "window.NK_AD&&window.NK_AD.onEvent&&window.NK_AD.onEvent({type:'$type',extra:$payload});"
        // post runs the script on the WebView's thread, so emit can be called from SDK callbacks.
        // Script errors are swallowed.
        w.post {
            try { w.evaluateJavascript(js, null) } catch (e: Throwable) {}
        }
    }
}
