/*
 * Drives BaseDataSource.getResult with canned Retrofit responses and with a thrown exception, and
 * checks the ApiResult it builds. Each error message here is one fixed prefix followed by either
 * the status code and reason or the exception's message.
 */
package com.fenvotor.saltim.api.datasource

import com.fenvotor.saltim.api.model.ApiResult
import kotlinx.coroutines.runBlocking
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import retrofit2.Response

/** The rule every portal call rests on: only a successful response with a body is a success. */
class BaseDataSourceTest {
    private val source = object : BaseDataSource() {}

    /**
     * OkHttp will not build a response without a request, protocol, code and message. The ETag
     * header lets the success case check that headers are passed on.
     */
    private fun raw(code: Int, message: String) = okhttp3.Response.Builder()
        .request(Request.Builder().url("https://127.0.0.1/api3/im/hello").build())
        .protocol(Protocol.HTTP_1_1).code(code).message(message)
        .headers(Headers.headersOf("ETag", "v7")).build()

    @Test
    fun successNeedsASuccessfulStatusAndABody() = runBlocking {
        val ok = source.getResult { Response.success("body", raw(200, "OK")) }
        assertEquals(ApiResult.Status.SUCCESS, ok.status)
        assertEquals("body", ok.data)
        assertEquals("v7", ok.headers!!["ETag"])

        // A 200 with a null body is still an error, reported by its status line.
        val empty = source.getResult { Response.success<String>(null, raw(200, "OK")) }
        assertEquals(ApiResult.Status.ERROR, empty.status)
        assertEquals("Network call has failed for the following reason: 200 OK", empty.message)
    }

    @Test
    fun failedStatusAndThrownExceptionBecomeErrors() = runBlocking {
        val failed = source.getResult<String> {
            Response.error("no".toResponseBody("text/plain".toMediaType()), raw(404, "Not Found"))
        }
        assertEquals(ApiResult.Status.ERROR, failed.status)
        assertEquals("Network call has failed for the following reason: 404 Not Found", failed.message)
        assertNull(failed.data)

        // A thrown exception is caught, not propagated, and its message takes the place of the
        // status line.
        val thrown = source.getResult<String> { throw java.io.IOException("connection refused") }
        assertEquals("Network call has failed for the following reason: connection refused", thrown.message)
    }
}
