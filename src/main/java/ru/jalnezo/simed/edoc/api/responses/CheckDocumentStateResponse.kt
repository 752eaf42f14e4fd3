/*
 * Carries one non-null DocumentState as the whole response.
 */
package ru.jalnezo.simed.edoc.api.responses

import ru.jalnezo.simed.edoc.constants.DocumentState

data class CheckDocumentStateResponse(
    val state: DocumentState
)
