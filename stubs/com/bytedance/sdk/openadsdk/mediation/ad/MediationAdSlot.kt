/*
 * Stand-in for the Pangle ad SDK's mediation slot (not served here): only what RewardAd builds.
 */
package com.bytedance.sdk.openadsdk.mediation.ad

class MediationAdSlot private constructor() {
    class Builder {
        fun setMuted(muted: Boolean) = this
        fun build() = MediationAdSlot()
    }
}
