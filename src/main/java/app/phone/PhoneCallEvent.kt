/*
 * Flattens a call's number and state into a string map that keeps insertion order.
 */
package app.phone

data class PhoneCallEvent(val phoneNumber: String?, val type: CallType) {
    fun toMap(): MutableMap<String, String> {
        return LinkedHashMap<String, String>().apply {
            // A null or blank number leaves out both number keys, so only "type" remains.
            if (!phoneNumber.isNullOrBlank()) {
                put("phoneNumber", phoneNumber)
                put("id", phoneNumber)
            }
            put("type", type.name)
        }
    }
}
