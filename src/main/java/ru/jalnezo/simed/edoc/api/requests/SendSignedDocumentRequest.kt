/*
 * Pairs a sign string with a PackInfo, and neither field may be null.
 */
package ru.jalnezo.simed.edoc.api.requests

import ru.jalnezo.simed.edoc.entities.PackInfo

data class SendSignedDocumentRequest(
    val sign: String,
    val packInfo: PackInfo
)
