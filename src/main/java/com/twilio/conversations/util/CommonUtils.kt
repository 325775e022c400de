/*
 * Splits a PEM bundle into single certificate strings, and wraps a ktor Input so read progress
 * reaches a callback.
 */
package com.twilio.conversations.util

import io.ktor.utils.io.core.Input

internal fun splitCertificates(certificatesString: String): Array<String> {
    // Trimming first means a bundle ending in an END marker leaves an empty last piece, which the
    // filter drops.
    return certificatesString
            .trim()
            .split("-----END CERTIFICATE-----")
            .map { it.substringAfter("-----BEGIN CERTIFICATE-----") }
            .filter { it.isNotEmpty() }
            .map {"-----BEGIN CERTIFICATE-----$it-----END CERTIFICATE-----"}
            .toTypedArray()
}

fun Input.toListenableInput(onProgress: (Long) -> Unit): Input = ListenableInput(this, onProgress)
