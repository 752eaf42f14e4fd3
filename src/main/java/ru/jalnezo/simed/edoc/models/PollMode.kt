/*
 * Declares PollMode, whose three values are Idle, SignDocuments and SignCancel.
 */
package ru.jalnezo.simed.edoc.models

enum class PollMode { Idle, SignDocuments, SignCancel }
