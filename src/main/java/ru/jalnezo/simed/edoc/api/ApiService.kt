/*
 * Declares the Retrofit endpoints under DocumentSignment; ApiClient turns it into a service with
 * Gson conversion and AuthInterceptor. Each call is a suspend function and must run in a
 * coroutine, and a non-2xx reply throws instead of returning a body. Because every path starts
 * with a slash, Retrofit resolves it from the host root and ignores any path in the base URL.
 * getAdvertising and getAdvertisingHash accept the same request type.
 */
package ru.jalnezo.simed.edoc.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import ru.jalnezo.simed.edoc.api.requests.CancelSigningRequest
import ru.jalnezo.simed.edoc.api.requests.CheckDocumentStateRequest
import ru.jalnezo.simed.edoc.api.requests.GetAdvertisingRequest
import ru.jalnezo.simed.edoc.api.requests.GetDocumentsForSigningRequest
import ru.jalnezo.simed.edoc.api.requests.SendSignedDocumentRequest
import ru.jalnezo.simed.edoc.api.responses.CheckDocumentStateResponse
import ru.jalnezo.simed.edoc.api.responses.GetAdvertisingHashResponse
import ru.jalnezo.simed.edoc.api.responses.GetAdvertisingResponse
import ru.jalnezo.simed.edoc.api.responses.GetDocumentsForSigningResponse
import ru.jalnezo.simed.edoc.api.responses.StatusResponse
import ru.jalnezo.simed.edoc.entities.AppColorScheme

interface ApiService {

    // Отправка подписанного документа
    @POST("/DocumentSignment/SendSignedDocument")
    suspend fun sendSignedDocument(
        @Body req: SendSignedDocumentRequest
    ): StatusResponse

    // Отмена подписи
    @POST("/DocumentSignment/CancelSigning")
    suspend fun cancelSigning(
        @Body req: CancelSigningRequest
    ): StatusResponse

    // Запрос документов на подпись
    @POST("/DocumentSignment/GetDocumentForSignature")
    suspend fun getDocumentsForSigning(
        @Body req: GetDocumentsForSigningRequest
    ): GetDocumentsForSigningResponse

    //Проверка состояния документов
    @POST("/DocumentSignment/CheckDocumentState")
    suspend fun checkDocumentsState(@Body req: CheckDocumentStateRequest): CheckDocumentStateResponse


    // Запрос рекламы
    @POST("/DocumentSignment/GetAdvertising")
    suspend fun getAdvertising(@Body req: GetAdvertisingRequest): GetAdvertisingResponse

    // Хэш рекламы
    @POST("/DocumentSignment/GetAdvertisingHash")
    suspend fun getAdvertisingHash(@Body req: GetAdvertisingRequest): GetAdvertisingHashResponse

    /**
     * The only GET call: it sends no body, and its reply is parsed directly into AppColorScheme
     * rather than a response wrapper.
     */
    @GET("/DocumentSignment/GetAppColorScheme")
    suspend fun getColorScheme(): AppColorScheme

}
