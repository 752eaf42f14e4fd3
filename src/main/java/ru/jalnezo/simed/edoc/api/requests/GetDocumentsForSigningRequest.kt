/*
 * Holds a list of sender strings, and an empty list is not rejected here.
 */
package ru.jalnezo.simed.edoc.api.requests

data class GetDocumentsForSigningRequest(
    val senders: List<String>
)
