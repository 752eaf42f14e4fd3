package ru.jalnezo.simed.edoc

import kotlinx.serialization.Serializable

@Serializable
object DocumentsRoute // для type-safe роутинга
