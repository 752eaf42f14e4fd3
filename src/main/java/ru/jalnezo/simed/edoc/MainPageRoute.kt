package ru.jalnezo.simed.edoc

import kotlinx.serialization.Serializable

/**
 * Serializable is required so the navigation library can encode this route.
 */
@Serializable
data object MainPageRoute // для type-safe роутинга
