/*
 * Holds three prebuilt composable lambdas for [MainActivity]: a Send icon with no receiver, and
 * two row-scoped white labels reading Send and Save. Each is created once, when the object is
 * first loaded, and is read through an internal getter. Only the icon lambda checks whether it may
 * skip and wraps its work in trace events.
 */
package app.zaldetec.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color

/**
 * Composable lambdas for [MainActivity].
 */
@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsMainActivity {
  /**
   * Skips the same way as the HealthActivity lambdas: if the change bits masked with 0b1011 equal
   * 0b1010 and the composer is skipping, control jumps to the group end.
   */
  private val lambda1 = composableLambdaInstance(
      key = 1630585560,
      tracked = false,
    ) { it: Composer, it_changed: Int ->
      if (it_changed and 0b1011 xor 0b1010 != 0 || !it.skipping) {
        if (isTraceInProgress()) {
          traceEventStart(
              1630585560,
              it_changed,
              -1,
              "app.zaldetec.android.ComposableSingletons\$MainActivityKt.lambda1.<anonymous> (MainActivity.kt:247)"
          )
        }
        // A null contentDescription makes accessibility services treat the icon as decorative, so
        // nothing is announced for it.
        Icon(
          imageVector = Icons.AutoMirrored.Filled.Send,
          contentDescription = null,
        )
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      } else {
        it.skipToGroupEnd()
      }
    } as (Composer, Int) -> Unit

  /**
   * Draws the Send text on every call and ignores the change flags, because this body has no skip
   * or trace branch.
   */
  private val lambda2 = composableLambdaInstance(
      key = -1590676859,
      tracked = false,
    ) { it: RowScope, _composer: Composer, _: Int ->
      Text(
        text = "Send",
        color = Color.White
      )
    } as (RowScope, Composer, Int) -> Unit

  /**
   * Save label, built the same way as lambda2.
   */
  private val lambda3 = composableLambdaInstance(
      key = 317958482,
      tracked = false,
    ) { it: RowScope, _composer: Composer, _: Int ->
      Text(
          text = "Save",
          color = Color.White,
        )
    } as (RowScope, Composer, Int) -> Unit

  /**
   * Each getter returns the one instance stored in its field.
   */
  @JvmName("getLambda_1\$app_bridgeRelease")
  internal fun getLambda1(): (Composer, Int) -> Unit = lambda1

  @JvmName("getLambda_2\$app_bridgeRelease")
  internal fun getLambda2(): (RowScope, Composer, Int) -> Unit = lambda2

  @JvmName("getLambda_3\$app_bridgeRelease")
  internal fun getLambda3(): (RowScope, Composer, Int) -> Unit = lambda3
}
