/*
 * Wraps a single PackInfo as the whole cancel-signing request body.
 */
package ru.jalnezo.simed.edoc.api.requests

import ru.jalnezo.simed.edoc.entities.PackInfo

data class CancelSigningRequest(
    val packInfo: PackInfo
)
