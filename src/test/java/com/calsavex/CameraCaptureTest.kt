/*
 * Robolectric tests drive CameraCaptureActivity with simulated shutter presses and check the
 * result Intent it hands back. The shadow class swaps ImageView.setImageURI for a direct file
 * decode so previews can load. open() clears cached FileProvider roots, grants camera and audio
 * permissions and builds the activity. press() turns a duration into a down/up touch pair.
 * confirmed() clicks the visible 确认 button and reads the kind and uri extras. The tests expect a
 * 50 ms press to give an image, and a press under two seconds to leave no video.
 */
package com.calsavex

import android.Manifest
import android.app.Activity
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowView
import org.robolectric.shadows.ShadowToast

/**
 * Robolectric's default graphics cannot open an image through a file descriptor, as ImageView's
 * setImageURI does since API 28; this decodes the file the way the host would.
 */
@Implements(ImageView::class)
class FileDecodingImageView : ShadowView() {
    /**
     * RealObject injects the ImageView this shadow stands in for, so the replacement can call that
     * view's real setImageBitmap.
     */
    @RealObject private lateinit var view: ImageView

    @Implementation
    protected fun setImageURI(uri: Uri?) {
        // Only the uri's path is read. A null uri, a uri without a path, or a file BitmapFactory
        // cannot decode passes null, so the view ends up with no bitmap.
        view.setImageBitmap(uri?.path?.let { BitmapFactory.decodeFile(it) })
    }
}

/**
 * The Config annotation applies the decoding shadow to every ImageView in each test of this class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FileDecodingImageView::class])
class CameraCaptureTest {

    private val looper get() = shadowOf(Looper.getMainLooper())

    private fun open(): CameraCaptureActivity {
        // The roots are cleared before every build because FileProvider caches them statically,
        // while each test gets its own data dir.
        forgetFileProviderRoots()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // setup() runs the activity through create, start and resume. The idle() after it drains
        // anything those steps posted before the first press.
        val a = Robolectric.buildActivity(CameraCaptureActivity::class.java).setup().get()
        looper.idle()
        return a
    }

    /**
     * Holds the shutter down for [ms] and lets go; past the long press, the recording's own clock
     * (wall time) has to run too.
     */
    private fun press(a: CameraCaptureActivity, ms: Long) {
        // shutter is private, so it is read by reflection. Renaming that field in the activity
        // breaks this lookup at runtime.
        val shutter = CameraCaptureActivity::class.java.getDeclaredField("shutter").apply { isAccessible = true }.get(a) as View
        shutter.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        // The looper clock advances at most 300 ms and real time covers the rest. For example,
        // press(a, 800) idles 300 ms and then sleeps 500 ms, while press(a, 50) idles 50 ms and
        // does not sleep.
        looper.idleFor(minOf(ms, 300), TimeUnit.MILLISECONDS)
        if (ms > 300) Thread.sleep(ms - 300)
        // The up event's time is ms, so the gap between down and up inside the events equals the
        // press length.
        shutter.dispatchTouchEvent(MotionEvent.obtain(0, ms, MotionEvent.ACTION_UP, 0f, 0f, 0))
        looper.idle()
    }

    /**
     * A depth-first search returns the first shown TextView whose text equals label. It returns
     * null if no visible one exists, which is how a test checks that the button is absent.
     */
    private fun button(v: View, label: String): View? = when {
        v is TextView && v.text == label && v.isShown -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { button(v.getChildAt(it), label) }
        else -> null
    }

    private fun confirmed(a: CameraCaptureActivity): Pair<String?, String?> {
        // The !! fails the test when no confirm button is visible.
        button(a.window.decorView, "确认")!!.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        val data = shadowOf(a).resultIntent
        return data.getStringExtra("kind") to data.getStringExtra("uri")
    }

    @Test
    fun photoTakenAndConfirmedIsReturnedAsAContentUri() {
        val a = open()
        // At 50 ms the press ends before the 300 ms mark, so no real-time sleep happens.
        press(a, 50)
        val (kind, uri) = confirmed(a)
        assertEquals("image", kind)
        assertTrue(uri!!, uri.startsWith("content://com.calsavex.fileprovider/media/img_"))
        assertTrue(a.isFinishing)
    }

    @Test
    fun videoShorterThanTwoSecondsIsDroppedAndALongerOneKept() {
        val a = open()
        press(a, 800)
        assertEquals("视频太短，至少 2 秒", ShadowToast.getTextOfLatestToast())
        assertEquals(null, button(a.window.decorView, "确认"))
        // listFiles() is non-null only if the media directory exists. The check then requires that
        // no vid_ file was kept.
        assertTrue(File(a.filesDir, "media").listFiles()!!.none { it.name.startsWith("vid_") })

        // A 2500 ms press idles 300 ms and sleeps 2200 ms, which is past the two-second minimum.
        press(a, 2_500)
        val (kind, uri) = confirmed(a)
        assertEquals("video", kind)
        assertTrue(uri!!, uri.contains("/media/vid_"))
    }
}
