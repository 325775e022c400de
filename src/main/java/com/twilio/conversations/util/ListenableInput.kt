/*
 * Wraps a Ktor Input: each fill pulls a chunk from source, copies it into the buffer that Input
 * supplies, and reports the running byte total to onProgress. Closing this input closes source.
 */
package com.twilio.conversations.util

import io.ktor.utils.io.bits.Memory
import io.ktor.utils.io.bits.of
import io.ktor.utils.io.core.Input
import io.ktor.utils.io.core.readAvailable

/** Reads through [source] and reports the number of bytes read so far after each chunk. */
internal class ListenableInput(
    private val source: Input,
    private val onProgress: (Long) -> Unit
) : Input() {
    /**
     * Cumulative and never reset, so onProgress gets the total, not the chunk size.
     */
    private var total = 0L

    override fun fill(destination: Memory, offset: Int, length: Int): Int {
        val chunk = ByteArray(length)
        val read = source.readAvailable(chunk, 0, length)
        // Nothing read reports no progress and returns 0, which Input takes as the end of data.
        if (read <= 0) {
            return 0
        }
        // Writes only the bytes read, at the offset that Input asked for.
        Memory.of(chunk, 0, read).copyTo(destination, 0, read, offset)
        total += read
        onProgress(total)
        return read
    }

    override fun closeSource() {
        source.close()
    }
}
