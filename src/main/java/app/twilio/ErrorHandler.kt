/*
 * Runs a callback and reports any Throwable it throws as an error on a Flutter method-channel
 * result.
 */
package app.twilio

import io.flutter.plugin.common.MethodChannel

internal class ErrorHandler {
    companion object {
        fun runSafely(result: MethodChannel.Result, callback: () -> Unit) {
            try {
                callback()
            } catch (exception: Throwable) {
                // The code and text are fixed, and only the exception message varies.
                result.error("500", "Something went wrong.", exception.message)
            }
        }

    }
}
