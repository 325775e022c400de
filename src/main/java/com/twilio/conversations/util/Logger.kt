/*
 * Lets any object obtain a Logger keyed by its runtime class.
 */
package com.twilio.conversations.util

internal fun Any.getLogger() = Logger.getLogger(this::class)
