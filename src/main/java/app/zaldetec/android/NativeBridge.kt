package app.zaldetec.android

import android.content.ContentValues
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.format.DateUtils
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.health.connect.client.HealthConnectClient
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File

/**
 * JavaScript interface for the web app. Asynchronous work runs on the
 * Activity's scope; results come back as 'bl-native-*' CustomEvents
 * dispatched through the Activity.
 */
class NativeBridge(private val activity: MainActivity) {

    private val prefs = Prefs(activity)

    @Volatile private var granted = 0
    @Volatile private var background = false
    /** Set by MainActivity as each page starts: only the configured server's pages get answers. */
    @Volatile var ownPage = false

    @JavascriptInterface
    fun version(): String = if (!ownPage) "" else
        try { activity.packageManager.getPackageInfo(activity.packageName, 0).versionName.orEmpty() } catch (_: Exception) { "" }

    // — Health ─────────────────────────────────────────────────────────────

    /** Synchronous snapshot of the Health Connect and sync state. */
    @JavascriptInterface
    fun healthStatus(): String = if (!ownPage) "{}" else JSONObject()
        .put("available", HealthConnectClient.getSdkStatus(activity) == HealthConnectClient.SDK_AVAILABLE)
        .put("configured", prefs.url.isNotEmpty())
        .put("granted", granted)
        .put("total", HealthReader.PERMISSIONS.size)
        .put("background", background)
        .put("auto", prefs.auto)
        .put("lastRun", prefs.lastRun)
        .put("lastOk", prefs.lastOk)
        .put("lastMessage", prefs.lastMessage)
        .toString()

    /** Re-checks which Health Connect permissions are granted. */
    fun refreshHealth() {
        if (HealthConnectClient.getSdkStatus(activity) != HealthConnectClient.SDK_AVAILABLE) return
        activity.scope().launch {
            try {
                val granted = HealthConnectClient.getOrCreate(activity).permissionController.getGrantedPermissions()
                // The local val shadows the field, hence the qualified name; the field keeps only
                // the count of app permissions held, not the set.
                this@NativeBridge.granted = granted.intersect(HealthReader.PERMISSIONS).size
                background = granted.contains("android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND")
            } catch (_: Exception) {}
        }
    }

    /**
     * Stores an https /api/ingest/hae/ URL, turns auto-sync on for a new
     * pairing (re-configuring does not silently disable auto-sync), applies
     * the background schedule and, unless Health Connect is unavailable,
     * leads into the system permission sheet.
     */
    @JavascriptInterface
    fun setIngestUrl(url: String) {
        if (!ownPage) return
        val u = url.trim()
        // Any other URL is ignored without feedback.
        if (!u.startsWith("https://") || !u.contains("/api/ingest/hae/")) return
        // Read before prefs.url is overwritten below; after the assignment this would always be
        // false and auto-sync would never be switched on for a new pairing.
        val newPairing = prefs.url != u
        prefs.url = u
        if (newPairing) prefs.auto = true
        Sync.schedule(activity, prefs.auto)
        if (HealthConnectClient.getSdkStatus(activity) == HealthConnectClient.SDK_UNAVAILABLE) return
        // Ask at most weekly — never nag on every setup.
        if (System.currentTimeMillis() - prefs.askedAt < DateUtils.WEEK_IN_MILLIS) return
        activity.scope().launch {
            try {
                val client = HealthConnectClient.getOrCreate(activity)
                val controller = client.permissionController
                if (controller.getGrantedPermissions().containsAll(HealthReader.PERMISSIONS)) {
                    refreshHealth()
                } else {
                    activity.health.launch(HealthReader.PERMISSIONS)   // the page listens for 'bl-native-health'
                }
            } catch (_: Exception) {}
            // Stamped even when the request threw or every permission was already held, so the
            // weekly gate counts any attempt, not only a shown sheet.
            prefs.askedAt = System.currentTimeMillis()
        }
    }

    /** Runs a sync now. Result comes back as a 'bl-native-sync' event. */
    @JavascriptInterface
    fun syncNow() {
        if (!ownPage) return
        activity.scope().launch {
            val (ok, msg) = try { true to Sync.run(activity) } catch (e: Exception) { false to (e.message ?: e.javaClass.simpleName) }
            refreshHealth()
            // JSONObject output is a valid JS object literal, so quotes or newlines in the message
            // cannot break the injected script.
            val detail = JSONObject().put("ok", ok).put("message", msg).toString()
            activity.js("window.dispatchEvent(new CustomEvent('bl-native-sync',{detail:$detail}))")
        }
    }

    @JavascriptInterface
    fun openHealth() {
        if (!ownPage) return
        activity.runOnUiThread { activity.startActivity(Intent(activity, HealthActivity::class.java)) }
    }

    // — Billing ─────────────────────────────────────────────────────────

    @JavascriptInterface
    fun billingProducts(): String = if (!ownPage) "[]" else activity.billing.productsJson()

    @JavascriptInterface
    fun subscribe(plan: String) { if (ownPage) activity.billing.subscribe(plan) }

    @JavascriptInterface
    fun restorePurchase() { if (ownPage) activity.billing.restore() }

    // — Server ──────────────────────────────────────────────────────────

    @JavascriptInterface
    fun changeServer() {
        if (!ownPage) return
        activity.runOnUiThread { activity.changeServer() }
    }

    // — Files ───────────────────────────────────────────────────────────

    /**
     * Writes the bytes to cache/shared and opens the system share sheet on
     * that file; on Android 10+ a copy also lands in the public Downloads
     * folder.
     */
    @JavascriptInterface
    fun saveFile(name: String, mime: String, base64: String) {
        if (!ownPage) return
        // Path and reserved characters become '_', e.g. "a/b:c.pdf" gives "a_b_c.pdf", which keeps
        // the file inside cache/shared; a blank result becomes "ZaldeTec".
        val safe = name.replace("[\\\\/:*?\"<>|]".toRegex(), "_").ifBlank { "ZaldeTec" }
        // Undecodable input returns silently, with no toast.
        val bytes = try {
            android.util.Base64.decode(base64, android.util.Base64.DEFAULT)
        } catch (_: Exception) { return }
        try {
            val dir = File(activity.cacheDir, "shared").apply { mkdirs() }
            val file = File(dir, safe)
            file.writeBytes(bytes)

            // RELATIVE_PATH and MediaStore.Downloads need API 29; older devices only get the share
            // sheet.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, safe)
                    put(MediaStore.MediaColumns.MIME_TYPE, mime)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                }
                val uri = activity.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                // A null uri or stream skips the Downloads copy, but sharing still goes ahead.
                if (uri != null) activity.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
            }

            // The authority must match the one a FileProvider declares for this app, or
            // getUriForFile throws and the error toast shows.
            val uri = FileProvider.getUriForFile(activity, activity.packageName + ".files", file)
            val share = Intent(Intent.ACTION_SEND)
                .setType(mime)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Bridge calls arrive off the UI thread; toasts and activity starts must run on it.
            activity.runOnUiThread {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    Toast.makeText(activity, activity.getString(R.string.saved_downloads, safe), Toast.LENGTH_LONG).show()
                activity.startActivity(Intent.createChooser(share, safe))
            }
        } catch (e: Exception) {
            activity.runOnUiThread { Toast.makeText(activity, e.message ?: "Error", Toast.LENGTH_LONG).show() }
        }
    }
}
