/*
 * Drives the reward ad through the page's JS bridge in MainActivity. Before privacy consent,
 * showRewardAd returns "fail". Accepting the dialog records consent, after which a call returns
 * "ok", the page receives a show event, and a second call while playing returns "busy". Advancing
 * the main looper by TTRewardVideoAd.PLAY_MS yields a close event and clears RewardAd.showing.
 */
package com.calsavex

import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RewardAdTest {

    @Test
    fun rewardAdWaitsForPrivacyConsentThenPlaysThroughToThePage() {
        val a = startMain()
        assertEquals("fail", a.bridge.showRewardAd())

        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs the work posted by the dialog click before consent is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(PrivacyConsent.isAgreed(a))
        assertEquals("ok", a.bridge.showRewardAd())
        assertTrue(a.bridge.rewardAdReady())
        // A further idle lets the posted show callback run before lastJs is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(a.lastJs, a.lastJs.contains("onEvent({type:'show'"))
        assertEquals("busy", a.bridge.showRewardAd())

        // Moving the looper clock forward by PLAY_MS lets the ad's scheduled end fire.
        shadowOf(Looper.getMainLooper()).idleFor(TTRewardVideoAd.PLAY_MS, TimeUnit.MILLISECONDS)
        assertTrue(a.lastJs, a.lastJs.contains("onEvent({type:'close'"))
        assertEquals(false, RewardAd.showing)
    }
}
