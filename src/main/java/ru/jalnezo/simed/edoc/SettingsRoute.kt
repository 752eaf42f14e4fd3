/*
 * Declares a serializable singleton with no fields, used as the settings route.
 */
package ru.jalnezo.simed.edoc

import kotlinx.serialization.Serializable

@Serializable
object SettingsRoute
