package com.calsavex

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.content.FileProvider
import androidx.startup.InitializationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as Android does. Android creates the manifest's providers before the first
 * activity (WorkManager starts from one); Robolectric leaves that to the test.
 */
fun startMain(intent: Intent? = null): MainActivity {
    forgetFileProviderRoots()
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.calsavex.androidx-startup")
    val c = if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
            else Robolectric.buildActivity(MainActivity::class.java, intent)
    return c.setup().get()
}

/**
 * FileProvider keeps each authority's roots in a static cache; every test has its own data dir,
 * while on a device the dir never changes.
 */
fun forgetFileProviderRoots() {
    val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
    (cache.get(null) as MutableMap<*, *>).clear()
}

val MainActivity.web: WebView
    get() = (findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as WebView

/** The JS interface the page calls. */
val MainActivity.bridge: JsBridge
    get() = shadowOf(web).getJavascriptInterface("NK") as JsBridge

/** The last script the native side ran in the page. */
val MainActivity.lastJs: String
    get() = shadowOf(web).lastEvaluatedJavascript ?: ""

/** Runs the main looper until [done] holds, leaving background threads time to work (10 s at most). */
fun waitUntil(done: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    throw AssertionError("condition not reached")
}

/** What the page's WebViewClient serves for [url]. */
fun MainActivity.serve(url: String): String? {
    val request = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }
    return shadowOf(web).webViewClient.shouldInterceptRequest(web, request)?.data?.use { String(it.readBytes()) }
}

/** The OTA server that res/raw/ota_config.json points at, serving [files] below its base url. */
fun otaServer(context: Context, files: Map<String, ByteArray>): HttpServer {
    val base = URL(OtaConfig.load(context).otaBaseUrl)
    return HttpServer.create(InetSocketAddress(base.host, base.port), 0).apply {
        createContext(base.path + "/") { ex ->
            val body = files[ex.requestURI.path.removePrefix(base.path + "/")]
            if (body == null) ex.sendResponseHeaders(404, -1)
            else {
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            ex.close()
        }
        start()
    }
}

fun sha256(b: ByteArray): String =
    java.security.MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
