/*
 * Bridges OkHttp's callback-based enqueue into a suspend function, so callers get the Response or
 * its IOException directly.
 */
package eu.dorretix.advertisingtv.data.api

import java.io.IOException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** Enqueues the call and suspends until it completes; cancelling the coroutine cancels the call. */
internal suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
    enqueue(object : Callback {
        override fun onResponse(call: Call, response: Response) {
            cont.resume(response)
        }

        override fun onFailure(call: Call, e: IOException) {
            // A cancelled continuation has already finished, so the failure is not delivered to
            // it.
            if (!cont.isCancelled) cont.resumeWithException(e)
        }
    })
    cont.invokeOnCancellation {
        // runCatching keeps any exception thrown by cancel() out of the cancellation handler.
        runCatching { cancel() }
    }
}
