/*
 * Holds six prebuilt composable lambdas for [HealthActivity]. Five of them draw a single white
 * Text label and one draws the Refresh icon. Each is built once, when the object is first used,
 * with composableLambdaInstance and a fixed key. It is then cast to a plain function type and
 * handed out through an internal getter. Four take a RowScope receiver, so they can only be passed
 * where a RowScope content slot is expected; the other two take only the Composer and change
 * flags. Every body runs in the same order: decide whether to skip, open a trace event, emit its
 * content, then close the trace event.
 */
package app.zaldetec.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color

/**
 * Composable lambdas for [HealthActivity].
 */
@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsHealthActivity {
  /**
   * Label reading Not authorized. The key given here is the same number passed to traceEventStart
   * below, so the lambda group and its trace event share one identifier.
   */
  private val lambda1 = composableLambdaInstance(
      key = 274191323,
      tracked = false,
    ) { _: RowScope, it: Composer, it_changed: Int ->
      if (it_changed and 0b1011 xor 0b1010 != 0 || !it.skipping) {
        // The body runs when it_changed masked with 0b1011 differs from 0b1010, or when the
        // composer is not skipping. For example, 0b1010 masks to 0b1010 and xors to 0, so a
        // skipping composer takes the else branch. By contrast, 0b0001 xors to 0b1011 and always
        // lands here.
        if (isTraceInProgress()) {
          traceEventStart(
              274191323,
              it_changed,
              -1,
              "app.zaldetec.android.ComposableSingletons\$HealthActivityKt.lambda1.<anonymous> (HealthActivity.kt:31)"
          )
        }
        Text(
          text = "Not authorized",
          color = Color.White,
        )
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      } else {
        // Leaves the previously emitted content in place without calling Text again.
        it.skipToGroupEnd()
      }
    } as (RowScope, Composer, Int) -> Unit

  /**
   * Single day label, with the same skip, trace and draw steps as lambda1.
   */
  private val lambda2 = composableLambdaInstance(
      key = 1276489989,
      tracked = false,
    ) { _: RowScope, it: Composer, it_changed: Int ->
      if (it_changed and 0b1011 xor 0b1010 != 0 || !it.skipping) {
        if (isTraceInProgress()) {
          traceEventStart(
              1276489989,
              it_changed,
              -1,
              "app.zaldetec.android.ComposableSingletons\$HealthActivityKt.lambda2.<anonymous> (HealthActivity.kt:36)"
          )
        }
        Text(
          text = "Single day",
          color = Color.White,
        )
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      } else {
        it.skipToGroupEnd()
      }
    } as (RowScope, Composer, Int) -> Unit

  /**
   * 7 days label. It has no RowScope receiver, so its type is (Composer, Int) -> Unit and it fits
   * slots that take no receiver.
   */
  private val lambda3 = composableLambdaInstance(
      key = -1970436807,
      tracked = false,
    ) { it: Composer, it_changed: Int ->
      if (it_changed and 0b1011 xor 0b1010 != 0 || !it.skipping) {
        if (isTraceInProgress()) {
          traceEventStart(
              -1970436807,
              it_changed,
              -1,
              "app.zaldetec.android.ComposableSingletons\$HealthActivityKt.lambda3.<anonymous> (HealthActivity.kt:41)"
          )
        }
        Text(
          text = "7 days",
          color = Color.White,
        )
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      } else {
        it.skipToGroupEnd()
      }
    } as (Composer, Int) -> Unit

  /**
   * Refresh icon. Its contentDescription gives accessibility services the text Refresh to
   * announce, because the icon shows no visible label.
   */
  private val lambda4 = composableLambdaInstance(
      key = -920567592,
      tracked = false,
    ) { it: Composer, it_changed: Int ->
      if (it_changed and 0b1011 xor 0b1010 != 0 || !it.skipping) {
        if (isTraceInProgress()) {
          traceEventStart(
              -920567592,
              it_changed,
              -1,
              "app.zaldetec.android.ComposableSingletons\$HealthActivityKt.lambda4.<anonymous> (HealthActivity.kt:118)"
          )
        }
        Icon(
          imageVector = Icons.Filled.Refresh,
          contentDescription = "Refresh",
        )
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      } else {
        it.skipToGroupEnd()
      }
    } as (Composer, Int) -> Unit

  /**
   * Retry label, built the same way as lambda1.
   */
  private val lambda5 = composableLambdaInstance(
      key = -2146156911,
      tracked = false,
    ) { _: RowScope, it: Composer, it_changed: Int ->
      if (it_changed and 0b1011 xor 0b1010 != 0 || !it.skipping) {
        if (isTraceInProgress()) {
          traceEventStart(
              -2146156911,
              it_changed,
              -1,
              "app.zaldetec.android.ComposableSingletons\$HealthActivityKt.lambda5.<anonymous> (HealthActivity.kt:178)"
          )
        }
        Text(
          text = "Retry",
          color = Color.White,
        )
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      } else {
        it.skipToGroupEnd()
      }
    } as (RowScope, Composer, Int) -> Unit

  /**
   * Settings label, built the same way as lambda1.
   */
  private val lambda6 = composableLambdaInstance(
      key = 528637038,
      tracked = false,
    ) { _: RowScope, it: Composer, it_changed: Int ->
      if (it_changed and 0b1011 xor 0b1010 != 0 || !it.skipping) {
        if (isTraceInProgress()) {
          traceEventStart(
              528637038,
              it_changed,
              -1,
              "app.zaldetec.android.ComposableSingletons\$HealthActivityKt.lambda6.<anonymous> (HealthActivity.kt:174)"
          )
        }
        Text(
          text = "Settings",
          color = Color.White,
        )
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      } else {
        it.skipToGroupEnd()
      }
    } as (RowScope, Composer, Int) -> Unit

  @JvmName("getLambda_1\$app_bridgeRelease")
  internal fun getLambda1(): (RowScope, Composer, Int) -> Unit = lambda1

  @JvmName("getLambda_2\$app_bridgeRelease")
  internal fun getLambda2(): (RowScope, Composer, Int) -> Unit = lambda2

  @JvmName("getLambda_3\$app_bridgeRelease")
  internal fun getLambda3(): (Composer, Int) -> Unit = lambda3

  @JvmName("getLambda_4\$app_bridgeRelease")
  internal fun getLambda4(): (Composer, Int) -> Unit = lambda4

  @JvmName("getLambda_5\$app_bridgeRelease")
  internal fun getLambda5(): (RowScope, Composer, Int) -> Unit = lambda5

  @JvmName("getLambda_6\$app_bridgeRelease")
  internal fun getLambda6(): (RowScope, Composer, Int) -> Unit = lambda6
}
