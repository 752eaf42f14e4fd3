/*
 * Holds one integer orientation, with no range checked or enforced here.
 */
package ru.jalnezo.simed.edoc.api.requests

data class GetAdvertisingRequest(
    val orientation: Int
)
