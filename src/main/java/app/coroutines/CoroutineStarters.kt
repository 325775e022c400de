@file:OptIn(InternalCoroutinesApi::class)

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted

import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.resumeCancellableWith

/**
 * Delivers [e] to this continuation as a failure and then rethrows it.
 */
private fun Continuation<*>.resumeWithException(e: Throwable) {
    // The failure is reported to the continuation first, and the caller still gets the same
    // exception afterwards.
    resumeWith(Result.failure(e))
    throw e
}

/**
 * Resumes this continuation with [Unit] through its interceptor in cancellable mode.
 * A failure while doing so is delivered to [fatalCompletion] and rethrown.
 */
public fun Continuation<Unit>.startCancellable(fatalCompletion: Continuation<*>) =
    runSafely(fatalCompletion) {
        // Only Unit is passed in, so this only fits a continuation waiting to be started.
        intercepted().resumeCancellableWith(Result.success(Unit))
    }
/**
 * Creates a coroutine from this block with the given [receiver] and [completion] and starts it
 * through its interceptor in cancellable mode; [onCancellation] is handed on to the resume.
 * A failure while doing so is delivered to [completion] and rethrown.
 */
public fun <R, T> (suspend R.() -> T).startWithReceiver(
    receiver: R,
    completion: Continuation<T>,
    onCancellation: ((cause: Throwable) -> Unit)? = null
) =
    runSafely(completion) {
        // Creating the coroutine does not run its body; the body first runs when the intercepted
        // continuation is resumed.
        createCoroutineUnintercepted(receiver, completion).intercepted()
            .resumeCancellableWith(Result.success(Unit), onCancellation)
    }

/**
 * Anything thrown while creating, intercepting or resuming goes to fatalCompletion and is then
 * rethrown.
 */
private inline fun runSafely(fatalCompletion: Continuation<*>, block: () -> Unit) {
    try {
        block()
    } catch (e: Throwable) {
        fatalCompletion.resumeWithException(e)
    }
}
