package ru.jalnezo.simed.edoc.entities

/**
 * Пакет документов
 */
data class PackInfo(
    /** Отправитель */
    val sender: String,

    /** Идентификатор пакета */
    val id: String
)
