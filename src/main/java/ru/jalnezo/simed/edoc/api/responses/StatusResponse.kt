/*
 * Carries only a success flag and a nullable error message.
 */
package ru.jalnezo.simed.edoc.api.responses

data class StatusResponse(
    val isSuccess: Boolean,
    val errorMessage: String?
)
