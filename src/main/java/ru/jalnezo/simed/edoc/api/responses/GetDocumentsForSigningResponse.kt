/*
 * Reports documents for signing with an optional PackInfo and error message.
 */
package ru.jalnezo.simed.edoc.api.responses

import ru.jalnezo.simed.edoc.entities.Document
import ru.jalnezo.simed.edoc.entities.PackInfo

data class GetDocumentsForSigningResponse(
    val isSuccess: Boolean = true,
    val errorMessage: String?,
    val documents: List<Document>?,
    val packInfo: PackInfo?,
    val hasValue: Boolean = true
)
