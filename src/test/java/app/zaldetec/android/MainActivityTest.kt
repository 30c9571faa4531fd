/*
 * Exercises MainActivity, the WebView shell of the web app, under Robolectric. It covers first-run
 * server setup, the WebView's settings and bridge, the offline screen, link routing, deep links,
 * back handling, file picking and downloads. Most tests call the WebView's client, chrome client
 * or download listener directly, using request and failed to imitate what a real WebView would
 * pass. They then settle the Compose layer and check texts, Prefs, loaded URLs and started
 * intents.
 */
package app.zaldetec.android

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import androidx.core.view.WindowInsetsControllerCompat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {

  /**
   * Passing null leaves Prefs.server unset, so the activity opens on its setup screen.
   */
  private fun start(server: String? = this.server.address): MainActivity {
    if (server != null) Prefs(context).server = server
    return launch(MainActivity::class.java).get()
  }

  /**
   * A minimal request; mainFrame decides whether an error counts for the page itself or only for a
   * sub-resource.
   */
  private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
  }

  /**
   * The error a WebView reports when the connection is refused.
   */
  private val failed = object : WebResourceError() {
    override fun getErrorCode() = android.webkit.WebViewClient.ERROR_CONNECT
    override fun getDescription() = "net::ERR_CONNECTION_REFUSED"
  }

  /**
   * Tells the activity that the root page finished loading, then settles the screen.
   */
  private fun MainActivity.finishLoading() {
    shadowOf(webView()).webViewClient.onPageFinished(webView(), "${server.address}/")
    settle()
  }

  @Test fun setupChecksTheServerSavesItAndLoadsTheWebApp() {
    val activity = start(server = null)
    assertTrue(activity.texts().contains(activity.getString(R.string.server_intro)))

    // Port 1 on the loopback address refuses the check, so setup shows its error and stores
    // nothing.
    activity.type(activity.getString(R.string.server_url), "http://127.0.0.1:1/")
    activity.click(activity.getString(R.string.continue_))
    activity.waitFor { activity.getString(R.string.server_error) in activity.texts() }
    assertEquals("", Prefs(context).server)

    activity.type(activity.getString(R.string.server_url), " ${server.address}/ ")
    activity.click(activity.getString(R.string.continue_))
    activity.waitFor { Prefs(context).server.isNotEmpty() }
    assertEquals(server.address, Prefs(context).server)
    assertEquals("${server.address}/", shadowOf(activity.webView()).lastLoadedUrl)
  }

  @Test fun webAppRunsWithTheBridgeAndTakesThePageColour() {
    val activity = start()
    val web = activity.webView()
    // JavaScript, DOM storage, a user agent with the app's token appended and the bridge named
    // ZaldeTecNative are all set before the page loads.
    assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
    assertTrue(web.settings.userAgentString.endsWith(" ZaldeTecApp/1.0.0"))
    assertSame(activity.bridge, shadowOf(web).getJavascriptInterface("ZaldeTecNative"))
    // The "ZaldeTec" text covers the WebView until the page finishes loading.
    assertTrue("ZaldeTec" in activity.texts())

    activity.finishLoading()
    assertFalse("ZaldeTec" in activity.texts())
    // The page's colour comes back as a JSON string. rgb(20, 30, 40) is dark, so the status bar is
    // not set to light appearance.
    shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("\"rgb(20, 30, 40)\"")
    assertFalse(WindowInsetsControllerCompat(activity.window, activity.window.decorView).isAppearanceLightStatusBars)
  }

  @Test fun offlineOnlyForTheMainPageAndRetryOrChangeServer() {
    val activity = start()
    val client = shadowOf(activity.webView()).webViewClient
    val web = activity.webView()
    // A failed image and a 404 on another main-frame path both leave the page up.
    client.onReceivedError(web, request("${server.address}/logo.png", mainFrame = false), failed)
    client.onReceivedHttpError(web, request("${server.address}/x"), WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null))
    activity.settle()
    assertFalse(activity.getString(R.string.offline) in activity.texts())

    // A 502 on the root page does show the offline screen, and Retry loads the root again.
    client.onReceivedHttpError(web, request("${server.address}/"), WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", null, null))
    activity.settle()
    assertTrue(activity.getString(R.string.offline) in activity.texts())
    activity.click(activity.getString(R.string.retry))
    assertEquals("${server.address}/", shadowOf(activity.webView()).lastLoadedUrl)

    // A refused connection on the root also goes offline, and Change server clears Prefs.server
    // and returns to setup.
    shadowOf(activity.webView()).webViewClient.onReceivedError(activity.webView(), request("${server.address}/"), failed)
    activity.settle()
    activity.click(activity.getString(R.string.change_server))
    assertTrue(activity.getString(R.string.server_intro) in activity.texts())
    assertEquals("", Prefs(context).server)
  }

  @Test fun linksStayOnTheServerOrOpenHealthOrOtherApps() {
    val activity = start()
    val client = shadowOf(activity.webView()).webViewClient
    // These two stay in the WebView: the method returns false and nothing is started.
    assertFalse(client.shouldOverrideUrlLoading(activity.webView(), request("http://127.0.0.1:9/page")))
    assertFalse(client.shouldOverrideUrlLoading(activity.webView(), request("https://account.withings.com/oauth")))
    assertNull(shadowOf(activity).nextStartedActivity)

    // The health link is handled in the app by starting HealthActivity.
    assertTrue(client.shouldOverrideUrlLoading(activity.webView(), request("zaldetec://health")))
    assertEquals(HealthActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

    // Any other host opens in another app through ACTION_VIEW. This holds even for a host ending
    // in the same text as an allowed one, so the match is not a bare suffix check.
    assertTrue(client.shouldOverrideUrlLoading(activity.webView(), request("https://notwithings.com/")))
    val other = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW to "https://notwithings.com/", other.action to other.dataString)
  }

  @Test fun deepLinksToTheServerLoadInTheWebView() {
    val link = { url: String -> Intent(Intent.ACTION_VIEW, Uri.parse(url)) }
    Prefs(context).server = "https://zaldetec.example.org"
    // A link to the saved server's host opens at that path in the WebView.
    val controller = launch(MainActivity::class.java, link("https://zaldetec.example.org/notes/1"))
    val activity = controller.get()
    assertEquals("https://zaldetec.example.org/notes/1", shadowOf(activity.webView()).lastLoadedUrl)

    // A later link to another host leaves the page as it was, while one to the server's host
    // loads.
    controller.newIntent(link("https://elsewhere.example/notes/2"))
    assertEquals("https://zaldetec.example.org/notes/1", shadowOf(activity.webView()).lastLoadedUrl)
    controller.newIntent(link("https://zaldetec.example.org/notes/3"))
    assertEquals("https://zaldetec.example.org/notes/3", shadowOf(activity.webView()).lastLoadedUrl)
  }

  @Test fun backAsksThePageThenHistoryThenLeaves() {
    val activity = start()
    activity.finishLoading()
    val web = shadowOf(activity.webView())

    activity.onBackPressedDispatcher.onBackPressed()
    // Back first asks the page. A reply of "1" means the page handled it, so no history step is
    // taken.
    assertEquals("(window.blBack&&window.blBack())?1:0", web.lastEvaluatedJavascript)
    web.lastEvaluatedJavascriptCallback.onReceiveValue("1")
    assertEquals(0, web.goBackInvocations)

    web.setCanGoBack(true)
    activity.onBackPressedDispatcher.onBackPressed()
    // "0" with history available steps back once; "0" without history finishes the activity.
    web.lastEvaluatedJavascriptCallback.onReceiveValue("0")
    assertEquals(1, web.goBackInvocations)
    assertFalse(activity.isFinishing)

    web.setCanGoBack(false)
    activity.onBackPressedDispatcher.onBackPressed()
    web.lastEvaluatedJavascriptCallback.onReceiveValue("0")
    assertTrue(activity.isFinishing)
  }

  @Test fun filePickerHandsTheChosenFilesToThePage() {
    val activity = start()
    val chrome = shadowOf(activity.webView()).webChromeClient
    val params = object : WebChromeClient.FileChooserParams() {
      override fun getMode() = MODE_OPEN_MULTIPLE
      override fun getAcceptTypes() = arrayOf("image/*", ".pdf")
      override fun isCaptureEnabled() = false
      override fun getTitle() = null
      override fun getFilenameHint() = null
      override fun createIntent() = Intent()
    }
    var got: Array<Uri>? = null
    // Returning true tells the WebView that the app will call the callback.
    assertTrue(chrome.onShowFileChooser(activity.webView(), { got = it }, params))
    val picker = shadowOf(activity).nextStartedActivityForResult.intent
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
    assertArrayEquals(arrayOf("image/*"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
    // The single data URI of a successful result is handed back as a one-element array.
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.parse("content://docs/1")))
    assertArrayEquals(arrayOf(Uri.parse("content://docs/1")), got)

    chrome.onShowFileChooser(activity.webView(), { got = it }, params)
    shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
    // A cancelled picker still calls the callback, with an empty array rather than null.
    assertArrayEquals(arrayOf<Uri>(), got)
  }

  @Test fun downloadsGoToTheDownloadManagerWithTheSession() {
    val activity = start()
    val downloads = shadowOf(activity.webView()).downloadListener
    // A blob: URL only exists inside the page, so nothing is handed to the DownloadManager.
    downloads.onDownloadStart("blob:${server.address}/1", "UA", "", "text/csv", 3)
    val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
    assertEquals(0, manager.requestCount)

    android.webkit.CookieManager.getInstance().setCookie(server.address, "session=abc")
    downloads.onDownloadStart("${server.address}/export.csv", "UA", "attachment; filename=export.csv", "text/csv", 3)
    val headers = shadowOf(manager.getRequest(0)).requestHeaders.associate { it.first to it.second }
    // The request carries the server's cookie and the page's user agent, so the download runs in
    // the same session.
    assertEquals(mapOf("Cookie" to "session=abc", "User-Agent" to "UA"), headers)
  }
}
