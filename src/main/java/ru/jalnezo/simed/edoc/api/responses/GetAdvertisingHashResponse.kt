/*
 * Returns hash strings with a success flag; only errorMessage is nullable.
 */
package ru.jalnezo.simed.edoc.api.responses

data class GetAdvertisingHashResponse(
    val hashes: List<String>,
    val isSuccess: Boolean,
    val errorMessage: String?
)
