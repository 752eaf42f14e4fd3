/*
 * Asks a candidate server for the documents awaiting signature for the given senders and reports
 * the outcome through two Compose states. The caller passes state holders that this function
 * writes back into: connectionState becomes Success or Error, and connectionError gets the
 * server's message or the exception text.
 */
package ru.jalnezo.simed.edoc

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import ru.jalnezo.simed.edoc.api.ApiClient
import ru.jalnezo.simed.edoc.api.requests.GetDocumentsForSigningRequest

internal suspend fun checkServerConnection(
    context: ComponentActivity, baseUrl: String, sendersList: MutableState<List<String>>,
    connectionState: MutableState<ConnectionState>, connectionError: MutableState<String?>
) {

    try {
        // Builds a one-off service for baseUrl, so a candidate address can be tested without
        // replacing the shared client in ApiClient.
        val apiService = ApiClient.getServiceForUrl(context, baseUrl)
        // The sender list is read from the state when the call is made, and it is sent as it
        // stands, even when it is empty.
        val response = apiService.getDocumentsForSigning(GetDocumentsForSigningRequest(sendersList.value))

        connectionState.value = if (response.isSuccess) {
            ConnectionState.Success
        } else {
            ConnectionState.Error
        }
        // Set on success as well, replacing any earlier error text.
        connectionError.value = response.errorMessage
    } catch (e: Exception) {
        // HTTP errors, network, TLS and parsing failures all end up here.
        connectionState.value = ConnectionState.Error
        connectionError.value = e.toString()
    }

}
