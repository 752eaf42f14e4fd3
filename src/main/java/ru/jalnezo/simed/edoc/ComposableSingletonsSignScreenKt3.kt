package ru.jalnezo.simed.edoc

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

// Cross icon without a content description
internal object `ComposableSingletons$SignScreenKt$3` {
  /**
   * A null content description leaves the icon unannounced by accessibility services.
   */
  val content: @Composable () -> Unit = {
    Icon(painterResource(R.drawable.ic_cross), null)
  }
}
