/*
 * Stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk), an ad service that is not served
 * here: only the members RewardAd calls. It serves no real ads. Start succeeds once init has run;
 * a load hands back a cached ad for a slot with a code id and an error for a slot without one;
 * showing the ad plays it through its show, complete, reward and close events.
 */
package com.bytedance.sdk.openadsdk

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot

class TTAdConfig private constructor() {
    class Builder {
        fun appId(id: String) = this
        fun appName(name: String) = this
        fun useMediation(on: Boolean) = this
        fun debug(on: Boolean) = this
        fun themeStatus(status: Int) = this
        fun supportMultiProcess(on: Boolean) = this
        fun build() = TTAdConfig()
    }
}

object TTAdSdk {
    interface Callback {
        fun success()
        fun fail(code: Int, msg: String?)
    }

    private var config: TTAdConfig? = null

    fun init(context: Context, config: TTAdConfig) {
        this.config = config
    }

    fun start(callback: Callback) {
        if (config != null) callback.success() else callback.fail(4000, "TTAdSdk.init not called")
    }

    fun getAdManager(): TTAdManager = TTAdManager()
}

class TTAdManager internal constructor() {
    fun createAdNative(context: Context): TTAdNative = TTAdNative()
}

class AdSlot private constructor(val codeId: String?) {
    class Builder {
        private var codeId: String? = null
        fun setCodeId(id: String) = apply { codeId = id }
        fun setOrientation(orientation: Int) = this
        fun setMediationAdSlot(slot: MediationAdSlot) = this
        fun build() = AdSlot(codeId)
    }
}

class TTAdNative internal constructor() {
    interface RewardVideoAdListener {
        fun onError(code: Int, msg: String?)
        fun onRewardVideoAdLoad(ad: TTRewardVideoAd?)
        fun onRewardVideoCached()
        fun onRewardVideoCached(ad: TTRewardVideoAd?)
    }

    fun loadRewardVideoAd(slot: AdSlot, listener: RewardVideoAdListener) {
        if (slot.codeId.isNullOrBlank()) {
            listener.onError(40006, "code id missing")
            return
        }
        val ad = TTRewardVideoAd()
        listener.onRewardVideoAdLoad(ad)
        listener.onRewardVideoCached()
        listener.onRewardVideoCached(ad)
    }
}

class TTRewardVideoAd internal constructor() {
    interface RewardAdInteractionListener {
        fun onAdShow()
        fun onAdVideoBarClick()
        fun onAdClose()
        fun onVideoComplete()
        fun onVideoError()
        fun onRewardVerify(rewardVerify: Boolean, rewardAmount: Int, rewardName: String?, errorCode: Int, errorMsg: String?)
        fun onRewardArrived(isRewardValid: Boolean, rewardType: Int, extraInfo: Bundle?)
        fun onSkippedVideo()
    }

    private var listener: RewardAdInteractionListener? = null

    fun setRewardAdInteractionListener(listener: RewardAdInteractionListener) {
        this.listener = listener
    }

    /** Shows at once, then plays for [PLAY_MS] before it completes, rewards and closes. */
    fun showRewardVideoAd(activity: Activity) {
        val l = listener ?: return
        l.onAdShow()
        Handler(Looper.getMainLooper()).postDelayed({
            l.onVideoComplete()
            l.onRewardArrived(true, 0, null)
            l.onAdClose()
        }, PLAY_MS)
    }

    companion object {
        const val PLAY_MS = 15_000L
    }
}
