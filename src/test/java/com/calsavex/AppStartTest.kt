package com.calsavex

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The app's start: `mvn -q test -Dtest=AppStartTest` prints what the screen holds. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherStartsThePageWithItsBridgeUnderTheSplash() {
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val component = app.packageManager.resolveActivity(launch, 0)!!.activityInfo.name
        val a = startMain(launch)
        val page = shadowOf(a.web).lastLoadedUrl

        println("application   ${app.javaClass.name}")
        println("launcher      $component")
        println("page          $page")
        println("js interface  NK -> ${a.bridge.javaClass.name}")
        println("views         ${describe(a.window.decorView.findViewById(android.R.id.content))}")
        println("dialog        ${(ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text}")

        assertTrue(app is NkApp)
        assertEquals(MainActivity::class.java.name, component)
        assertEquals("https://appassets.androidplatform.net/index.html", page)
        assertTrue(a.serve(page)!!.contains("window.NK_APP"))
        val splash = (a.web.parent as ViewGroup).getChildAt(1) as TextView
        assertEquals("脑口袋", splash.text)
        assertEquals(View.VISIBLE, splash.visibility)

        assertEquals("ok", a.bridge.firstScreenReady())
        waitUntil { splash.visibility == View.GONE }
    }

    private fun describe(v: View): String =
        v.javaClass.simpleName + ((v as? TextView)?.let { "(\"${it.text}\")" } ?: "") +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).joinToString(", ", "[", "]") { describe(g.getChildAt(it)) } } ?: "")
}
