/*
 * Tests the coroutine start helpers by handing each a completion continuation and checking the
 * Result it receives. Recorder stores a resumeWith call as it happens, so tests without a
 * dispatcher can read the outcome right after the start call returns. The dispatched cases instead
 * complete a CompletableDeferred and await it inside runBlocking. The file-level suppression lets
 * the test use internal kotlinx.coroutines declarations such as ScopeCoroutine and
 * startUndispatchedOrReturn.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.completeWith
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class CoroutineStartersTest {
    /** Records what a completion receives. */
    private class Recorder<T> : Continuation<T> {
        override val context = EmptyCoroutineContext
        /**
         * Stays null until resumeWith runs, so the `!!` in a test fails when no completion was
         * delivered.
         */
        var result: Result<T>? = null
        override fun resumeWith(result: Result<T>) {
            this.result = result
        }
    }

    @Test
    fun startUndispatchedRunsInTheCallerAndDeliversValueOrFailure() {
        val done = Recorder<Int>()
        // The block never suspends. The test reads done.result right after startUndispatched
        // returns, so it requires the value to be recorded by then: "four" gives length 4.
        val block: suspend String.() -> Int = { length }
        block.startUndispatched("four", done)
        assertEquals(4, done.result!!.getOrThrow())

        val failed = Recorder<Int>()
        // The receiver becomes the exception message. The failure must reach the completion, not
        // the caller, because this call is not wrapped in runCatching.
        val failing: suspend String.() -> Int = { throw IllegalStateException(this) }
        failing.startUndispatched("boom", failed)
        assertEquals("boom", failed.result!!.exceptionOrNull()!!.message)
    }

    @Test
    fun startWithReceiverAndStartCancellableRunThroughTheDispatcher() = runBlocking {
        val done = CompletableDeferred<String>()
        // Uses runBlocking's context, so anything resumed through this completion runs on the
        // runBlocking event loop while the test awaits done.
        val completion = object : Continuation<String> {
            override val context = coroutineContext
            override fun resumeWith(result: Result<String>) {
                done.completeWith(result)
            }
        }
        // yield forces a real suspension, so the value "got 7" arrives through the dispatcher
        // rather than inline.
        val block: suspend Int.() -> String = { yield(); "got $this" }
        block.startWithReceiver(7, completion)
        assertEquals("got 7", done.await())

        val started = CompletableDeferred<Unit>()
        val waiting = object : Continuation<Unit> {
            override val context = coroutineContext
            override fun resumeWith(result: Result<Unit>) {
                started.completeWith(result)
            }
        }
        // waiting is the coroutine being started, and its Unit result completes started.
        // completion is only the fatal completion, which the next test shows is used on failure.
        waiting.startCancellable(completion)
        started.await()
    }

    @Test
    fun startCancellableHandsAFailureToTheFatalCompletion() {
        val fatal = Recorder<Any>()
        val broken = object : Continuation<Unit> {
            override val context = EmptyCoroutineContext
            override fun resumeWith(result: Result<Unit>) = throw IllegalArgumentException("no start")
        }
        // The context has no dispatcher, so the throwing resumeWith runs inside this call. The
        // same exception object must both escape to runCatching and reach fatal, as assertSame
        // checks.
        val thrown = runCatching { broken.startCancellable(fatal) }.exceptionOrNull()
        assertTrue(thrown is IllegalArgumentException)
        assertSame(thrown, fatal.result!!.exceptionOrNull())
    }

    @Test
    fun startUndispatchedOrReturnUnboxesValueAndThrowsFailure() = runBlocking {
        // This gives the raw continuation of the runBlocking coroutine for ScopeCoroutine to wrap.
        // The block runs with receiver 6 and does not suspend, so its 6 * 7 = 42 is returned
        // directly as the value.
        val value = suspendCoroutineUninterceptedOrReturn<Int> { uCont ->
            ScopeCoroutine(uCont.context, uCont).startUndispatchedOrReturn(6) { this * 7 }
        }
        assertEquals(42, value)
        // With receiver 0, error() throws IllegalStateException("bad 0"), which
        // startUndispatchedOrReturn rethrows to the caller instead of returning.
        val failure = runCatching {
            suspendCoroutineUninterceptedOrReturn<Int> { uCont ->
                ScopeCoroutine(uCont.context, uCont).startUndispatchedOrReturn(0) { error("bad $this") }
            }
        }.exceptionOrNull()
        assertEquals("bad 0", failure!!.message)
    }
}
