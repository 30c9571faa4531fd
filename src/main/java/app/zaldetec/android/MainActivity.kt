/*
 * Runs a web app from a user-chosen server inside a WebView and supplies the native pieces around
 * it. A Compose state value, page, picks what is shown: the server form, the WebView with its
 * loading card, or the offline screen. The WebView client moves page from LOADING to READY or
 * ERROR, and page also decides how long the system splash stays up. The server address in prefs
 * drives the first load, the host checks for deep links and routing, and whether a page counts as
 * the app's own. prefs, bridge and billing must be set in onCreate before setContent, because the
 * WebView factory registers the bridge and reads the server.
 */
package app.zaldetec.android

import android.app.DownloadManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowInsetsControllerCompat
import androidx.health.connect.client.PermissionController
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.lifecycleScope
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hosts the ZaldeTec web app in a WebView and handles the native side around it:
 * server setup, the system splash, back navigation, file pickers, downloads, the
 * system bar colour, the native bridge and Play Billing.
 */
class MainActivity : ComponentActivity() {

  /**
   * SETUP shows the server form, LOADING shows the WebView under a loading card, READY shows the
   * WebView alone, and ERROR shows the offline screen.
   */
  private enum class Page { SETUP, LOADING, READY, ERROR }

  /**
   * Compose state, so any assignment recomposes setContent and changes the result of the splash
   * keep condition.
   */
  private val page = mutableStateOf(Page.LOADING)
  /**
   * Null until the AndroidView factory has run, and null again after changeServer.
   */
  private var web: WebView? = null

  private lateinit var prefs: Prefs
  lateinit var bridge: NativeBridge
  lateinit var billing: Billing

  /**
   * Holds at most one pending chooser callback, which is cleared once it is answered.
   */
  private var fileCallback: ValueCallback<Array<Uri>>? = null
  /**
   * Cancelling the picker yields an empty list, so the page gets an empty array rather than a
   * stale callback.
   */
  private val pickFiles = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
    fileCallback?.onReceiveValue(uris.toTypedArray())
    fileCallback = null
  }

  /** Health Connect's permission sheet, opened by the bridge; the page hears of the result. */
  val health = registerForActivityResult(PermissionController.createRequestPermissionResultContract()) {
    // Health state is refreshed first, so the event detail reflects the sheet's result.
    bridge.refreshHealth()
    js("window.dispatchEvent(new CustomEvent('bl-native-health',{detail:${bridge.healthStatus()}}))")
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    val splash = installSplashScreen()
    super.onCreate(savedInstanceState)
    enableEdgeToEdge()

    prefs = Prefs(this)
    bridge = NativeBridge(this)
    billing = Billing(this).also { it.start() }

    // No server configured yet, so ask for one first.
    if (prefs.server.isEmpty()) page.value = Page.SETUP

    // Hold the native splash while the first page loads, for at most 8 seconds.
    val started = System.currentTimeMillis()
    // In SETUP the condition is false at once, so the form appears without waiting; in LOADING the
    // splash stays until onPageFinished or onReceivedError changes page, or 8 000 ms pass.
    splash.setKeepOnScreenCondition {
      page.value == Page.LOADING && System.currentTimeMillis() - started < 8_000
    }

    // Back goes through the page and the WebView history before leaving the app.
    onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
      override fun handleOnBackPressed() = goBack()
    })

    // Leaving the else branch for SETUP or ERROR releases the AndroidView, and onRelease destroys
    // that WebView. Returning to LOADING or READY runs the factory again, which builds a fresh
    // WebView that loads the server.
    setContent {
      MaterialTheme(colorScheme = lightColorScheme(primary = Color(0xFF3B7BF2))) {
        when (page.value) {
          Page.SETUP -> ServerSetup(prefs.server) { saveServer(it) }
          Page.ERROR -> Offline({ reload() }, { changeServer() })
          else -> Box(Modifier.fillMaxSize()) {
            AndroidView(
              modifier = Modifier.fillMaxSize(),
              factory = { makeWebView().also { web = it; handleLink(intent) } },
              onRelease = { it.destroy() },
            )
            if (page.value == Page.LOADING) {
              // Loading card over the WebView until the first page has finished.
              Box(Modifier.fillMaxSize().background(Color(barColor)), contentAlignment = Alignment.Center) {
                Text("ZaldeTec", fontSize = 32.sp, fontWeight = FontWeight.ExtraBold)
              }
            }
          }
        }
      }
    }

    // On a first launch, web is still null here, so this call does nothing and the factory loads
    // the link instead.
    handleLink(intent)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // A link delivered to the running activity goes through the same https and host check.
    handleLink(intent)
  }

  override fun onResume() {
    super.onResume()
    // Health state is re-read each time the activity returns to the foreground.
    bridge.refreshHealth()
  }

  /**
   * Flushing the WebView's cookie store on the way out lets the session survive the
   * process being killed.
   */
  override fun onPause() {
    super.onPause()
    CookieManager.getInstance().flush()
  }

  private fun handleLink(intent: Intent?) {
    val uri = intent?.data ?: return
    // Only https links to the configured host are loaded. Before the WebView exists, the factory
    // loads the link that started the activity.
    if (uri.scheme == "https" && sameServer(uri)) web?.loadUrl(uri.toString())
  }

  // ------------------------------------------------------------------ server setup

  @Composable
  private fun ServerSetup(initial: String, onSubmit: (String) -> Unit) {
    // The field starts with the saved server, or with DEFAULT_SERVER when none is saved.
    var value by remember { mutableStateOf(initial.ifEmpty { DEFAULT_SERVER }) }
    var busy by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // stringResource only works during composition, so the message is resolved here for later use
    // inside the coroutine.
    val serverError = stringResource(R.string.server_error)

    Column(Modifier.safeDrawingPadding().padding(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
      Text("ZaldeTec", fontSize = 32.sp, fontWeight = FontWeight.ExtraBold)
      Text(stringResource(R.string.server_intro))
      OutlinedTextField(
        value = value,
        onValueChange = { value = it; problem = "" },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.server_url)) },
        singleLine = true,
      )
      if (problem.isNotEmpty()) Text(problem, color = MaterialTheme.colorScheme.error)
      Button(
        onClick = {
          val candidate = normalise(value)
          busy = true
          scope.launch {
            // reachable blocks on network I/O, so it runs on the IO dispatcher. The button stays
            // disabled through busy until the probe returns.
            val ok = withContext(Dispatchers.IO) { reachable(candidate) }
            busy = false
            // Only an address that passed the probe is handed to saveServer; a failure keeps the
            // form open and shows the message.
            if (ok) onSubmit(candidate) else problem = serverError
          }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy,
      ) { Text(if (busy) "…" else stringResource(R.string.continue_)) }
      Text(stringResource(R.string.server_help), fontSize = 13.sp, color = Color.Gray)
    }
  }

  @Composable
  private fun Offline(onRetry: () -> Unit, onChange: () -> Unit) {
    Column(Modifier.safeDrawingPadding().padding(24.dp).fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
      Text("ZaldeTec", fontSize = 32.sp, fontWeight = FontWeight.ExtraBold)
      Text(stringResource(R.string.offline), modifier = Modifier.padding(vertical = 16.dp))
      Button(onClick = onRetry) { Text(stringResource(R.string.retry)) }
      TextButton(onClick = onChange) { Text(stringResource(R.string.change_server)) }
    }
  }

  /**
   * Exposes the activity's lifecycle coroutine scope to other classes in the module.
   */
  internal fun scope() = lifecycleScope

  // --------------------------------------------------------------------- WebView

  private fun makeWebView(): WebView = WebView(this).apply {
    settings.apply {
      javaScriptEnabled = true
      domStorageEnabled = true
      mediaPlaybackRequiresUserGesture = true
      allowFileAccess = false
      // Appends an app marker with the installed version to the default agent, for example "…
      // ZaldeTecApp/0" when the version cannot be read.
      userAgentString = "$userAgentString ZaldeTecApp/${appVersion()}"
    }
    CookieManager.getInstance().setAcceptCookie(true)
    // Third-party cookies are refused for this WebView; first-party cookies are kept and flushed
    // in onPause.
    CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)

    // The bridge object is exposed to page script as window.ZaldeTecNative.
    addJavascriptInterface(bridge, "ZaldeTecNative")

    webViewClient = object : WebViewClient() {
      // route returns false to let the WebView load the URL itself, and true when the URL was
      // handled outside it.
      override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean = route(req.url)
      // Records on the bridge whether the page now loading is on the configured host.
      override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) { bridge.ownPage = sameServer(Uri.parse(url)) }
      override fun onPageFinished(view: WebView, url: String) {
        // An ERROR set during this load is not overwritten, so a failed main frame keeps the
        // offline screen.
        if (page.value != Page.ERROR) page.value = Page.READY
        // The page's body colour becomes the bar and loading-card colour through applyBarColor.
        view.evaluateJavascript("getComputedStyle(document.body).backgroundColor") { applyBarColor(it) }
      }
      override fun onReceivedError(view: WebView, req: WebResourceRequest, err: WebResourceError) {
        if (req.isForMainFrame) page.value = Page.ERROR
      }
      override fun onReceivedHttpError(view: WebView, req: WebResourceRequest, res: WebResourceResponse) {
        // Only 5xx responses on the main frame count as offline; 4xx pages and subresource errors
        // are left for the page to show.
        if (req.isForMainFrame && res.statusCode >= 500) page.value = Page.ERROR
      }
    }

    webChromeClient = object : WebChromeClient() {
      override fun onShowFileChooser(view: WebView, cb: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
        // A chooser still pending is answered with null first, so each callback the WebView hands
        // over gets a reply.
        fileCallback?.onReceiveValue(null)
        fileCallback = cb
        // Only MIME-like accept types are passed on; without any, every file type is offered.
        val types = params.acceptTypes.filter { it.contains('/') }.ifEmpty { listOf("*/*") }
        // Returning false after a failed launch tells the WebView that no chooser is open.
        return try { pickFiles.launch(types.toTypedArray()); true }
        catch (e: Exception) { fileCallback = null; false }
      }
    }

    // Downloads are handed to the DownloadManager with the session cookies, so an
    // authenticated endpoint still authorises the fetch, and the system shows its
    // usual notification.
    setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
      if (!url.startsWith("http")) return@setDownloadListener // blob: and data: need the page
      // The guessed name serves both as the notification title and as the file name in Downloads.
      val name = URLUtil.guessFileName(url, contentDisposition, mimetype)
      // A URL with no stored cookies sends an empty Cookie header.
      val cookies = CookieManager.getInstance().getCookie(url).orEmpty()
      val request = DownloadManager.Request(Uri.parse(url))
        .addRequestHeader("Cookie", cookies)
        .addRequestHeader("User-Agent", userAgent)
        .setMimeType(mimetype)
        .setTitle(name)
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
      (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
    }

    // Exclude a 200dp band across the middle of the view from the system edge gestures.
    addOnLayoutChangeListener { v, l, t, r, b, _, _, _, _ ->
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // For example, at density 2.75 the band is 550 px; in a view 2000 px tall, mid is 1000 and
        // the rect spans 725 to 1275 across the full width.
        val edge = (200 * resources.displayMetrics.density).toInt()
        // Uses the view's own top and bottom, so the band follows the view's height on every
        // layout pass.
        val mid = (b - t) / 2
        v.systemGestureExclusionRects = listOf(Rect(0, mid - edge / 2, r - l, mid + edge / 2))
      }
    }

    // Loads the root of the configured server; deep links are applied afterwards by handleLink.
    loadUrl("${prefs.server}/")
  }

  /**
   * The ZaldeTec server and Withings stay in the WebView. intent: and zaldetec: links
   * open HealthActivity; everything else is handed to other apps.
   */
  private fun route(url: Uri): Boolean {
    // A URL without a host gives "", which matches neither the Withings rule nor sameServer.
    val host = url.host.orEmpty()
    if (url.scheme != "https" && url.scheme != "http") {
      if (url.scheme == "intent" || url.scheme == "zaldetec") {
        // Every intent: or zaldetec: link opens HealthActivity, whatever the rest of the URL
        // holds.
        startActivity(Intent(this, HealthActivity::class.java)); return true
      }
      // An error from startActivity, such as no app for the scheme, is swallowed. true is still
      // returned so the WebView never tries the URL.
      runCatching { startActivity(Intent(Intent.ACTION_VIEW, url)) }
      return true
    }
    // The host must be exactly withings.com or end in .withings.com, so notwithings.com is sent
    // out.
    if (sameServer(url) || host == "withings.com" || host.endsWith(".withings.com")) return false
    runCatching { startActivity(Intent(Intent.ACTION_VIEW, url)) }
    return true
  }

  /**
   * Only the host is compared, not the scheme or port. With no server saved, nothing counts as the
   * same server.
   */
  private fun sameServer(u: Uri): Boolean =
    prefs.server.isNotEmpty() && Uri.parse(prefs.server).host == u.host

  /**
   * Compose state, so the loading card's background redraws when applyBarColor changes it.
   */
  private var barColor by mutableStateOf(0xFFF3F5F9.toInt())

  private fun applyBarColor(css: String?) {
    // The JavaScript result arrives JSON-quoted, and find() matches inside the quotes. Other alpha
    // is ignored; a fully transparent colour and anything unmatched, including null, keep the
    // current colour.
    val m = Regex("""rgba?\((\d+),\s*(\d+),\s*(\d+)(?!\d|,\s*0\))""").find(css.orEmpty()) ?: return
    // For example, the result "\"rgb(255, 255, 255)\"" gives r=255, g=255, b=255.
    val (r, g, b) = m.destructured
    barColor = android.graphics.Color.rgb(r.toInt(), g.toInt(), b.toInt())
    // Weighted luma on a 0 to 255 scale. White gives (255·299+255·587+255·114)/1000 = 255 > 140,
    // so dark icons; rgb(30, 30, 30) gives 30, so light icons.
    val light = (r.toInt() * 299 + g.toInt() * 587 + b.toInt() * 114) / 1000 > 140
    val ins = WindowInsetsControllerCompat(window, window.decorView)
    ins.isAppearanceLightStatusBars = light
    ins.isAppearanceLightNavigationBars = light
  }

  /**
   * Back handling is split by state: READY asks the page and then the history, and every other
   * state closes the activity.
   */
  private fun goBack() {
    val wv = web
    // The script result comes back asynchronously as the string "1" or "0", so the decision is
    // taken inside the callback.
    if (wv != null && page.value == Page.READY) {
      // The page gets the first say through window.blBack().
      wv.evaluateJavascript("(window.blBack&&window.blBack())?1:0") { handled ->
        if (handled == "1") return@evaluateJavascript
        if (wv.canGoBack()) wv.goBack() else finish()
      }
      return
    }
    finish()
  }

  /**
   * With no WebView, page becomes READY, and that recomposition lets the factory build one that
   * loads the server.
   */
  fun reload() { page.value = Page.LOADING; web?.reload() ?: run { page.value = Page.READY } }

  /**
   * Clearing the server also makes sameServer false until a new address is saved.
   */
  fun changeServer() { prefs.server = ""; web?.destroy(); web = null; page.value = Page.SETUP }

  private fun saveServer(url: String) {
    prefs.server = url
    page.value = Page.LOADING
    // web is usually null after changeServer, and the LOADING recomposition's factory then loads
    // the new server.
    web?.loadUrl("${prefs.server}/")
  }

  /**
   * Hops to the UI thread before touching the WebView, so callers on any thread can run script.
   * Nothing happens if no WebView exists.
   */
  fun js(script: String) { runOnUiThread { web?.evaluateJavascript(script, null) } }

  /**
   * Falls back to "0" when the package lookup fails or the version name is null.
   */
  private fun appVersion(): String =
    runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull() ?: "0"

  companion object {
    const val DEFAULT_SERVER = "https://server.example"

    fun normalise(s: String): String =
      s.trim().trimEnd('/').let { if (it.startsWith("http://") || it.startsWith("https://")) it else "https://$it" }

    /**
     * Any exception, such as a malformed address, a timeout or a refused connection, yields false.
     */
    fun reachable(base: String): Boolean = runCatching {
      (URL("$base/healthz").openConnection() as HttpURLConnection).run {
        connectTimeout = 10_000; readTimeout = 10_000
        // The body is read only after a 200 response, and it must contain the quoted token "ok"
        // somewhere in the text.
        val ok = responseCode == 200 && inputStream.bufferedReader().use { it.readText() }.contains("\"ok\"")
        disconnect(); ok
      }
    }.getOrDefault(false)
  }
}
