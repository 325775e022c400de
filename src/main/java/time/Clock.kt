/*
 * Returns System.currentTimeMillis() unchanged, a UTC count of milliseconds.
 */
package time

/** The wall clock, in milliseconds since the epoch. */
object Clock {
    fun currentTimeMillis(): Long = System.currentTimeMillis()
}
