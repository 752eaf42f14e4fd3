package ru.jalnezo.simed.edoc.constants

import com.google.gson.annotations.SerializedName

/**
 * Статус документа
 */
enum class DocumentState {
    /** Новый документ */
    @SerializedName("0")
    New,

    /** Документ в процессе подписания */
    @SerializedName("1")
    Signing,

    /** Документ подписан */
    @SerializedName("2")
    Signed,

    /** Документ отозван */
    @SerializedName("3")
    Cancelled
}
