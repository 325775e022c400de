/*
 * Checks four helpers: splitting PEM text into blocks, progress reporting while a packet is read,
 * a cache that empties after its interval, and a logger tagged by the caller's class.
 */
package com.twilio.conversations.util

import io.ktor.utils.io.core.ByteReadPacket
import io.ktor.utils.io.core.readBytes
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class HelpersTest {

    @Test
    fun splitCertificatesRebuildsEachPemBlock() {
        // Each block is followed by a newline, while the expected blocks have none, so the split
        // drops it.
        val pem = "-----BEGIN CERTIFICATE-----\nAAA\n-----END CERTIFICATE-----\n-----BEGIN CERTIFICATE-----\nBBB\n-----END CERTIFICATE-----\n"
        assertArrayEquals(
            arrayOf("-----BEGIN CERTIFICATE-----\nAAA\n-----END CERTIFICATE-----", "-----BEGIN CERTIFICATE-----\nBBB\n-----END CERTIFICATE-----"),
            splitCertificates(pem)
        )
    }

    @Test
    fun listenableInputReportsTheBytesReadSoFar() {
        // it.toByte() wraps, so the bytes cycle through all 256 values across 10,000 positions.
        val data = ByteArray(10_000) { it.toByte() }
        val progress = mutableListOf<Long>()
        val read = ByteReadPacket(data).toListenableInput { progress.add(it) }.readBytes()
        assertArrayEquals(data, read)
        // The last report is the full length, and the sorted check means the counts never go down.
        assertEquals(10_000L, progress.last())
        assertEquals(progress.sorted(), progress)
    }

    @Test
    fun expirableCacheForgetsEverythingAfterTheInterval() {
        val cache = ExpirableCache<String, Int>(flushInterval = 100)
        cache["a"] = 1
        assertEquals(1, cache.getOrPut("a") { 2 })
        // 150 ms passes the 100 ms interval, after which the value put before is gone.
        Thread.sleep(150)
        assertNull(cache["a"])
        // The size is 0, not just "a" missing, so the whole cache is flushed at once.
        assertEquals(0, cache.size)
    }

    @Test
    fun getLoggerNamesTheCallersClass() {
        assertEquals("HelpersTest", getLogger().tag)
    }
}
