/*
 * Lists the four states a connection check can be in.
 */
package ru.jalnezo.simed.edoc

enum class ConnectionState {
    NotChecked,
    Loading,
    Success,
    Error,
}
