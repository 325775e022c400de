/*
 * Starts a suspending block with a receiver immediately in the calling thread, without passing it
 * to a dispatcher. startUndispatched hands the value or failure to a completion continuation.
 * startUndispatchedOrReturn runs the block as the body of a ScopeCoroutine, completes that
 * coroutine and returns the result to the caller. The suppression gives access to the internal
 * kotlinx.coroutines declarations that both functions use.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

import kotlin.coroutines.jvm.internal.probeCoroutineCreated

import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

/**
 * Starts this block with the given [receiver] directly in the calling thread.
 * An exception thrown while starting is delivered to [completion] as a failure.
 */
public fun <R, T> (suspend R.() -> T).startUndispatched(
    receiver: R,
    completion: Continuation<T>
) {
    // From here on the continuation that probeCoroutineCreated returns is the one resumed, not
    // completion itself.
    val actualCompletion = probeCoroutineCreated(completion)
    // This is read only after the start returned normally. A throw leaves through the catch block
    // instead.
    var result: Any? = null
    try {
        // Run with the thread context of the completion installed
        val context = completion.context
        // The returned old value must go back to restoreThreadContext, so the finally block puts
        // the caller's thread context back even when the start throws.
        val oldValue = updateThreadContext(context, null)
        try {
            // The body runs in the calling thread until it first suspends, returning either its
            // value or COROUTINE_SUSPENDED.
            result = startCoroutineUninterceptedOrReturn(receiver, actualCompletion)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        // The failure goes to the probed continuation, the same one the block would have resumed.
        actualCompletion.resumeWith(Result.failure(e))
        return
    }
    // On suspension the coroutine resumes its completion itself later, so only a direct return is
    // delivered here.
    if (result !== COROUTINE_SUSPENDED) {
        actualCompletion.resumeWith(Result.success(result as T))
    }
}

/**
 * Runs [block] with [receiver] directly on this scope coroutine and returns its unboxed result,
 * or [COROUTINE_SUSPENDED] when the block suspended or the coroutine still waits for children.
 * An exceptional completion is thrown.
 */
internal fun <T, R> ScopeCoroutine<in T>.startUndispatchedOrReturn(
    receiver: R,
    block: suspend R.() -> T
): Any? {
    val result = try {
        // Unlike startUndispatched, no thread context is installed here, so the block runs with
        // the caller's.
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        // Wrapping the exception lets makeCompletingOnce record the failure like any other final
        // state.
        CompletedExceptionally(e)
    }
    return when {
        result === COROUTINE_SUSPENDED -> COROUTINE_SUSPENDED
        else -> {
            // This records the returned value or wrapped failure as the coroutine's final state,
            // at most once. The returned state tells whether it finished, failed or waits for
            // children, and unboxState turns a finished state into the plain value.
            val state = makeCompletingOnce(result)
            when {
                // The coroutine finishes only after its children do, so the caller is told it
                // suspended.
                state === COMPLETING_WAITING_CHILDREN -> COROUTINE_SUSPENDED
                // A failed completion reaches the caller as the original cause.
                state is CompletedExceptionally -> throw state.cause
                else -> state.unboxState()
            }
        }
    }
}
