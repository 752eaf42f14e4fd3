package ru.jalnezo.simed.edoc.entities

/**
 * Документ
 */
data class Document(
    /** Имя файла */
    val name: String,
    /** Содержимое */
    val content: String
)
