package ru.jalnezo.simed.edoc.entities

/**
 * Модель с данными рекламы
 */
data class AdInfo(
    // Данные по рекламе
    val ads: String,
    // Хэш
    val hash: String
)
