package ru.jalnezo.simed.edoc

import kotlinx.serialization.Serializable

/**
 * Private top-level object, so only code in this file can reference this route.
 */
@Serializable
private object DocumentsRoute // для type-safe роутинга
