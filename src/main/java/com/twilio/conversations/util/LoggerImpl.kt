/*
 * Each Logger fixes one tag, the class's simple name or else its JVM name when there is no simple
 * name, as for anonymous classes, and forwards d and e to LogWriterImpl.
 */
package com.twilio.conversations.util

import kotlin.reflect.KClass

/** Writes through LogWriterImpl under the name of the class it was made for. */
internal class Logger private constructor(val tag: String) {

    fun d(msg: String) = LogWriterImpl.d(tag, msg)

    fun e(msg: String, e: Throwable? = null) = LogWriterImpl.e(tag, msg, e)

    companion object {
        fun getLogger(kClass: KClass<*>): Logger = Logger(kClass.simpleName ?: kClass.java.name)
    }
}
