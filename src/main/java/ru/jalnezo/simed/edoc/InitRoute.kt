package ru.jalnezo.simed.edoc

import kotlinx.serialization.Serializable

/**
 * A data object gives a toString of just its name and consistent equality.
 */
@Serializable
data object InitRoute // для type-safe роутинга
