/*
 * Checks that PhoneCallEvent.toMap repeats the number under phoneNumber and id, and drops both
 * keys for a blank number.
 */
package app.phone

import org.junit.Assert.assertEquals
import org.junit.Test

class PhoneCallEventTest {
    @Test
    fun toMapSendsNumberAsIdAndLeavesOutBlankNumbers() {
        assertEquals(mapOf("phoneNumber" to "+4912", "id" to "+4912", "type" to "inbound"),
            PhoneCallEvent("+4912", CallType.inbound).toMap())
        assertEquals(mapOf("type" to "disconnected"), PhoneCallEvent(" ", CallType.disconnected).toMap())
    }
}
