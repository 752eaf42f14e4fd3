/*
 * Field-less serializable singleton; its type alone identifies it.
 */
package ru.jalnezo.simed.edoc

import kotlinx.serialization.Serializable

@Serializable
object SignRoute
