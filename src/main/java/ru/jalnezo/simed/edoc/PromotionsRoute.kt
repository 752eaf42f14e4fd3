package ru.jalnezo.simed.edoc

import kotlinx.serialization.Serializable

/**
 * A plain object, not a data object, so its toString includes a hash code.
 */
@Serializable
object PromotionsRoute // для type-safe роутинга
