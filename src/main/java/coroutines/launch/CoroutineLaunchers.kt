@file:JvmName("CoroutineLaunchers")
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package coroutines.launch

import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

/**
 * Invokes [block] in the current thread under the thread context of [completion]
 * and resumes [completion] with the outcome unless the block suspended.
 */
internal fun <R, T> startCoroutineUndispatched(
    block: suspend R.() -> T,
    receiver: R,
    completion: Continuation<T>
) {
    val actualCompletion: Continuation<T> = probeCoroutineCreated(completion)
    val value = try {
        val context = completion.context
        // Installs the completion's thread context for the block. The previous value is restored
        // in finally, even when the block throws.
        val oldValue = updateThreadContext(context, null)
        try {
            @Suppress("UNCHECKED_CAST")
            (block as (R, Continuation<T>) -> Any?).invoke(receiver, actualCompletion)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        // A synchronous throw reaches the completion as a failure instead of propagating to the
        // caller.
        actualCompletion.resumeWith(Result.failure(e))
        return
    }
    // A suspended block resumes the completion itself later, so it must not be resumed here.
    if (value === COROUTINE_SUSPENDED) return
    @Suppress("UNCHECKED_CAST")
    actualCompletion.resumeWith(Result.success(value as T))
}

/**
 * Invokes [block] in the current thread with [scope] as its continuation and completes [scope]
 * with the outcome; returns the unboxed state, or [COROUTINE_SUSPENDED] if it is not available yet.
 */
internal fun <T, R> runInScope(
    scope: ScopeCoroutine<in T>,
    receiver: R,
    block: suspend R.() -> T
): Any? {
    val result = runCatching {
        @Suppress("UNCHECKED_CAST")
        (block as (R, Continuation<T>) -> Any?).invoke(receiver, scope)
    }.getOrElse {
        // A thrown exception is wrapped in CompletedExceptionally so the scope completes with a failure.
        CompletedExceptionally(it)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED

    return when (val result = scope.makeCompletingOnce(result)) {
        // When makeCompletingOnce returns COMPLETING_WAITING_CHILDREN the outcome is not available yet.
        COMPLETING_WAITING_CHILDREN -> COROUTINE_SUSPENDED
        is CompletedExceptionally -> throw result.cause
        else -> result.unboxState()
    }
}
