/*
 * Forwards debug, error, info, verbose and warning messages to Android's Log, one method per
 * level, with an empty message and no throwable by default.
 */
package com.twilio.conversations.util

import android.util.Log

internal object LogWriterImpl {

    fun d(tag: String, msg: String = "", e: Throwable? = null) {
        Log.d(tag, msg, e)
    }
    fun e(tag: String, msg: String = "", e: Throwable? = null) {
        Log.e(tag, msg, e)
    }
    fun i(tag: String, msg: String = "", e: Throwable? = null) {
        Log.i(tag, msg, e)
    }
    fun v(tag: String, msg: String = "", e: Throwable? = null) {
        Log.v(tag, msg, e)
    }
    fun w(tag: String, msg: String = "", e: Throwable? = null) {
        Log.w(tag, msg, e)
    }
}
