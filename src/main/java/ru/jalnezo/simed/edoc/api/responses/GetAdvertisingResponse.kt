/*
 * Returns AdInfo entries with a success flag; only errorMessage is nullable.
 */
package ru.jalnezo.simed.edoc.api.responses

import ru.jalnezo.simed.edoc.entities.AdInfo

data class GetAdvertisingResponse(
    val ads: List<AdInfo>,
    val isSuccess: Boolean,
    val errorMessage: String?
)
