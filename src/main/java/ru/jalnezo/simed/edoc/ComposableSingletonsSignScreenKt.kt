package ru.jalnezo.simed.edoc

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambdas used by the sign screen, keyed by their group keys
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$SignScreenKt` {

  /**
   * Each key must stay fixed and unique; false marks the lambda untracked.
   */
  @JvmField
  var lambda_1: Function2<Composer, Int, Unit> =
    composableLambdaInstance(-971069404, false, `ComposableSingletons$SignScreenKt$1`) as Function2<Composer, Int, Unit>

  @JvmField
  var lambda_2: Function2<Composer, Int, Unit> =
    composableLambdaInstance(1722329195, false, `ComposableSingletons$SignScreenKt$2`) as Function2<Composer, Int, Unit>

  /**
   * Passes the content block itself; the unchecked cast needs it callable with Composer and Int.
   */
  @JvmField
  var lambda_3: Function2<Composer, Int, Unit> =
    composableLambdaInstance(-521630305, false, `ComposableSingletons$SignScreenKt$3`.content) as Function2<Composer, Int, Unit>

  fun `getLambda_1$app_release`(): Function2<Composer, Int, Unit> = lambda_1

  fun `getLambda_2$app_release`(): Function2<Composer, Int, Unit> = lambda_2

  fun `getLambda_3$app_release`(): Function2<Composer, Int, Unit> = lambda_3
}
