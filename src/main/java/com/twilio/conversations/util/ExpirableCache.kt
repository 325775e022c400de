/*
 * Keeps key-value pairs in a map that is emptied wholesale once an interval, one minute by
 * default, has passed. The check runs lazily at the start of each accessor, so entries never
 * expire one by one.
 */
package com.twilio.conversations.util

import time.Clock

internal class ExpirableCache<K, V>(
    private val flushInterval: Long = 60 * 1000
) {
    /**
     * Reading this map directly skips the flush check.
     */
    val map = mutableMapOf<K, V>()
    private var lastFlushTime = Clock.currentTimeMillis()

    // Drops every entry once the flush interval has elapsed since the last flush.
    private fun recycle() {
        if (Clock.currentTimeMillis() - lastFlushTime >= flushInterval) {
            map.clear()
            lastFlushTime = Clock.currentTimeMillis()
        }
    }

    operator fun get(key: K): V? =
        recycle().let { map[key] }

    /**
     * Computes and stores the value only when get finds none.
     */
    fun getOrPut(key: K, getValue: () -> V): V =
        get(key) ?: getValue().also { map[key] = it }
    val size: Int
        get() {
            return recycle().let { map.size }
        }

    fun putAll(items: Map<out K, V>) {
        recycle().let {
            map.putAll(items)
        }
    }

    fun remove(key: K): V? {
        return recycle().let { map.remove(key) }
    }

    operator fun set(key: K, value: V) {
        recycle().let { map[key] = value }
    }
}
