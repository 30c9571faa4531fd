/*
 * Lets the user set a sync URL, grant Health Connect read access plus background read, switch
 * automatic sync on or off, and send data on demand. The activity owns two Compose counters that
 * it bumps on incoming links and on each resume, and Screen keys LaunchedEffects on them so that
 * each bump re-runs the matching checks. Screen seeds its UI state from Prefs and writes edits
 * back, rescheduling Sync whenever the URL or the auto switch changes. Permission results come
 * back through a launcher callback, which may start a first send and a one-time battery prompt.
 * sendNow runs Sync.run in a coroutine and then rebuilds the status text.
 */
package app.zaldetec.android

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

/**
 * The health sync screen. A link into it (an intent with data, such as zaldetec:) starts the setup
 * flow; each resume re-checks Health Connect, the permissions and the battery exemption.
 */
class HealthActivity : ComponentActivity() {

  /**
   * Counts intents that carry data. Because it is Compose state, each increment recomposes Screen,
   * which restarts the effect keyed on it; the value 0 means no link has arrived yet.
   */
  private var setupTick by mutableIntStateOf(0)
  /**
   * Bumped on every resume, the first included, so returning from settings, the store or the
   * permission screen re-runs the resume checks.
   */
  private var resumeTick by mutableIntStateOf(0)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enableEdgeToEdge()
    setContent {
      MaterialTheme(colorScheme = lightColorScheme(primary = Color(0xFF3B7BF2))) {
        Screen(setupTick, resumeTick) { finish() }
      }
    }
    // Runs after setContent so that the launching intent is treated like any later link.
    handleLink(intent)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    handleLink(intent)
  }

  override fun onResume() {
    super.onResume()
    resumeTick++
  }

  private fun handleLink(intent: Intent?) {
    // A plain launch intent without data leaves setupTick unchanged, so the setup flow does not
    // start.
    if (intent?.data != null) setupTick++
  }
}

@Composable
fun Screen(setupTick: Int, resumeTick: Int, onBack: (() -> Unit)?) {
  val context = LocalContext.current
  val prefs = remember { Prefs(context) }
  val scope = rememberCoroutineScope()

  // These are seeded from prefs once; only the setup effect re-reads url and auto from prefs
  // later.
  var url by remember { mutableStateOf(prefs.url) }
  var auto by remember { mutableStateOf(prefs.auto) }
  var busy by remember { mutableStateOf(false) }
  var status by remember { mutableStateOf(statusText(context, prefs)) }
  var granted by remember { mutableStateOf(setOf<String>()) }

  val sdkStatus = remember { mutableStateOf(HealthConnectClient.getSdkStatus(context)) }
  // Effects capture this value from the composition that launched them, so inside an effect it
  // reflects the status before any re-check that effect performs.
  val available = sdkStatus.value == HealthConnectClient.SDK_AVAILABLE

  // Set when setup arrives before Health Connect is available, so the permission
  // request follows once it has been installed.
  var resumeToPermissions by remember { mutableStateOf(false) }

  // getSystemService may return null; unrestricted then treats the app as exempt.
  val powerManager = remember { context.getSystemService(PowerManager::class.java) }
  val battery = remember { mutableStateOf(unrestricted(powerManager, context)) }

  // The data permissions plus background read; the setup effect asks again until every one of
  // these is granted.
  val wanted = HealthReader.PERMISSIONS + "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND"

  val launcher =
    rememberLauncherForActivityResult(
      contract = PermissionController.createRequestPermissionResultContract(),
    ) { result ->
      granted = result
      // Only data permissions count here; background read alone does not trigger a send or the
      // battery prompt.
      val anyGranted = result.intersect(HealthReader.PERMISSIONS).isNotEmpty()
      // A lastRun of 0 means no run has been recorded; statusText uses the same test.
      if (anyGranted && prefs.url.isNotEmpty() && prefs.lastRun == 0L) {
        // First grant with a configured URL and no run yet: send right away.
        sendNow(scope, { busy = it }, context, prefs) { status = it }
      }
      // Asked once per install, right after any health access was granted.
      if (anyGranted && !unrestricted(powerManager, context) && !prefs.askedBattery) {
        // Set before launching, so a dismissed or failed prompt is not shown again automatically.
        prefs.askedBattery = true
        askBattery(context)
      }
    }

  val requestPermissions: () -> Unit = { launcher.launch(wanted) }

  // Reads sdkStatus at call time rather than the captured available value, so it sees a re-check
  // made earlier in the same effect; when Health Connect is unavailable, granted keeps its old
  // value.
  val refreshGranted: suspend () -> Unit = {
    if (sdkStatus.value == HealthConnectClient.SDK_AVAILABLE) {
      val client = HealthConnectClient.getOrCreate(context)
      granted = client.permissionController.getGrantedPermissions()
    }
  }

  LaunchedEffect(Unit) {
    refreshGranted()
    // Sync stays scheduled only while auto is on and a URL is stored.
    Sync.schedule(context, prefs.auto && prefs.url.isNotEmpty())
  }
  // Each resume re-checks the battery exemption, Health Connect availability and the
  // granted permissions.
  LaunchedEffect(resumeTick) {
    // Re-read because the user may have changed the exemption in system settings while away.
    battery.value = unrestricted(powerManager, context)
    // Live re-check: Health Connect may have been installed meanwhile.
    sdkStatus.value = HealthConnectClient.getSdkStatus(context)
    // When Health Connect is still unavailable, resumeToPermissions stays set for a later resume.
    if (sdkStatus.value != HealthConnectClient.SDK_AVAILABLE) return@LaunchedEffect
    refreshGranted()

    // Because available was captured before the re-check above, this fires only on the resume
    // where Health Connect has just become available, and only if no data permission is held yet.
    if (!available && resumeToPermissions && granted.intersect(HealthReader.PERMISSIONS).isEmpty()) {
      resumeToPermissions = false
      launcher.launch(wanted)
    }
  }

  // A nonzero setupTick refills the fields from prefs and starts the health flow.
  LaunchedEffect(setupTick) {
    // Skips the initial composition when no link has arrived.
    if (setupTick == 0) return@LaunchedEffect
    url = prefs.url
    auto = prefs.auto
    // Grants are refreshed first so that the decision below uses the current set.
    refreshGranted()
    // If Health Connect is missing, the request is deferred to the resume effect. If any wanted
    // permission is missing, the background one included, permissions are requested. Otherwise a
    // send starts right away.
    if (!available) resumeToPermissions = true
    else if (!granted.containsAll(wanted)) requestPermissions() else
      sendNow(scope, { busy = it }, context, prefs) { status = it }
  }

  Column(
    Modifier
      .safeDrawingPadding()
      .verticalScroll(rememberScrollState())
      .padding(20.dp),
    verticalArrangement = Arrangement.spacedBy(14.dp),
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text(
        "ZaldeTec",
        fontSize = 30.sp,
        fontWeight = FontWeight.ExtraBold,
        modifier = Modifier.weight(1f),
      )
      if (onBack != null) {
        TextButton(onClick = onBack) {
          Text("← ZaldeTec", fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
      }
    }
    Text(stringResource(R.string.intro))

    // SDK_UNAVAILABLE gets the unsupported message with no install button; any other status that
    // is not available gets the missing message and the store button.
    if (!available) {
      Text(
        stringResource(
          if (sdkStatus.value == HealthConnectClient.SDK_UNAVAILABLE)
            R.string.hc_unsupported else R.string.hc_missing,
        ),
        color = MaterialTheme.colorScheme.error,
      )
      if (sdkStatus.value != HealthConnectClient.SDK_UNAVAILABLE) {
        Button(onClick = {
          // Open the Play Store listing; fall back to the web listing without a store app.
          val market = android.net.Uri.parse("market://details?id=$HEALTH_CONNECT_PACKAGE&url=healthconnect%3A%2F%2Fonboarding")
          try {
            context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, market))
          } catch (_: Exception) {
            // Reached when starting the market: link throws, for example when no app handles that
            // scheme.
            context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("https://play.google.com/store/apps/details?id=$HEALTH_CONNECT_PACKAGE&url=healthconnect%3A%2F%2Fonboarding")))
          }
        }) { Text(stringResource(R.string.btn_install_health_connect)) }
      }
    }

    // Follows the field's state, which onValueChange keeps equal to prefs.url.
    if (url.isNotBlank()) {
      Text(stringResource(R.string.configured), color = Color(0xFF1F9D6B), fontWeight = FontWeight.Bold)
    }

    Text(stringResource(R.string.step1), fontWeight = FontWeight.Bold)
    OutlinedTextField(
      value = url,
      onValueChange = { url = it; prefs.url = it; Sync.schedule(context, prefs.auto && it.isNotEmpty()) },
      modifier = Modifier.fillMaxWidth(),
      label = { Text(stringResource(R.string.url_label)) },
      placeholder = { Text(stringResource(R.string.url_hint)) },
      singleLine = true,
    )
    Text(stringResource(R.string.url_help), color = Color.Gray, fontSize = 13.sp)

    Text(stringResource(R.string.step2), fontWeight = FontWeight.Bold)
    // Background read is left out of this count and reported separately below.
    val got = granted.intersect(HealthReader.PERMISSIONS).size
    Text(stringResource(R.string.perm_count, got, HealthReader.PERMISSIONS.size), fontSize = 14.sp)
    OutlinedButton(onClick = requestPermissions, enabled = available) {
      Text(stringResource(R.string.btn_allow_perms))
    }
    // The background line appears only once at least one data permission is granted.
    if (available && got > 0) {
      if (granted.contains("android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND")) {
        Text(stringResource(R.string.bg_ok), color = Color(0xFF1F9D6B), fontSize = 14.sp)
      } else {
        Text(stringResource(R.string.perm_background), color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
      }
    }

    Text(stringResource(R.string.step3), fontWeight = FontWeight.Bold)
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text(stringResource(R.string.auto_label), modifier = Modifier.weight(1f))
      Switch(checked = auto, onCheckedChange = {
        auto = it; prefs.auto = it
        Sync.schedule(context, it && prefs.url.isNotEmpty())
      })
    }

    // Updated only in the resume effect, so it changes after the user comes back from the battery
    // screen.
    if (battery.value) {
      Text(stringResource(R.string.battery_ok), color = Color(0xFF1F9D6B), fontSize = 14.sp)
    } else {
      Text(stringResource(R.string.battery_missing), color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
      OutlinedButton(onClick = { askBattery(context) }) {
        Text(stringResource(R.string.btn_allow_battery))
      }
    }

    // Disabled while busy is true, that is, from the moment sendNow starts until its coroutine
    // finishes.
    Button(
      onClick = { sendNow(scope, { busy = it }, context, prefs) { status = it } },
      modifier = Modifier.fillMaxWidth(),
      enabled = !busy && available && url.isNotBlank(),
    ) { Text(stringResource(if (busy) R.string.sending else R.string.send_now)) }

    Spacer(Modifier.padding(2.dp))
    // Shown in red only when a run has been recorded and lastOk is false; prefs are read again on
    // every recomposition.
    Text(status, color = if (!prefs.lastOk && prefs.lastRun != 0L) MaterialTheme.colorScheme.error else Color.Unspecified)
  }
}

/**
 * Package id used in both store links.
 */
private const val HEALTH_CONNECT_PACKAGE = "com.google.android.apps.healthdata"

/**
 * A missing PowerManager counts as exempt, so no warning or prompt appears.
 */
private fun unrestricted(powerManager: PowerManager?, context: Context): Boolean =
  powerManager?.isIgnoringBatteryOptimizations(context.packageName) ?: true

/**
 * Asks for the battery optimization exemption, falling back to the general battery
 * optimization settings screen.
 */
@SuppressLint("BatteryLife")
private fun askBattery(context: Context) {
  // The per-app request dialog is tried first, then the general exemption list; if both fail,
  // nothing happens.
  try {
    context.startActivity(
      android.content.Intent(
        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        android.net.Uri.parse("package:${context.packageName}"),
      ),
    )
  } catch (_: Exception) {
    try {
      context.startActivity(android.content.Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
    } catch (_: Exception) {
      // No battery settings screen available.
    }
  }
}

private fun sendNow(scope: kotlinx.coroutines.CoroutineScope, setBusy: (Boolean) -> Unit, context: Context, p: Prefs, setStatus: (String) -> Unit) {
  // Set before the coroutine starts, so the button disables on the same recomposition.
  setBusy(true)
  scope.launch {
    try {
      // Any exception is swallowed, so the status shown afterwards comes only from what prefs hold
      // after the attempt.
      Sync.run(context)
    } catch (_: Exception) {
    }
    // Reschedules from the current prefs, so a change made during the send is applied.
    Sync.schedule(context, p.auto && p.url.isNotEmpty())
    setStatus(statusText(context, p))
    setBusy(false)
  }
}

/**
 * With lastRun at 0 this returns the never string. Otherwise it formats lastRun as a medium date
 * with a short time in the default locale and combines that with lastMessage.
 */
private fun statusText(context: android.content.Context, p: Prefs): String {
  if (p.lastRun == 0L) return context.getString(R.string.never)
  val t = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(p.lastRun))
  return context.getString(R.string.last_run, t, p.lastMessage)
}
