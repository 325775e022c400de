/*
 * Lists the three call states that a phone call event can report.
 */
package app.phone

enum class CallType {
    inbound, connected, disconnected
}
