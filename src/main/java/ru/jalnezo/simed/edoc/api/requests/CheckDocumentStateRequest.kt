/*
 * Wraps a single PackInfo as the whole document-state check request body.
 */
package ru.jalnezo.simed.edoc.api.requests

import ru.jalnezo.simed.edoc.entities.PackInfo

data class CheckDocumentStateRequest(
    val packInfo: PackInfo
)
