/*
 * Tests the HTTP helper against a MockWebServer that answers with the request's method, path and
 * body as text, using the example's EchoFactory and commands. The await helper turns each callback
 * API into a blocking result and checks that the result arrives on the Swing event thread.
 * Failures are forced in two ways: a "fail" query makes the server drop the connection, and
 * CountApi asks for an Int that the echoed text can't be parsed into.
 */
package dorlatec.tech.http

import example.EchoFactory
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.QueryMap

// The caller's service and factory are the example's (example/Example.kt).
const val LIST = "example.EchoApi#list"
const val CREATE = "example.EchoApi#create"

// Reads the echo as a number, which the converter can't do.
interface CountApi {
    /**
     * The echo, e.g. "POST /items x", is not a number, so reading it as Int yields
     * NumberFormatException.
     */
    @POST("items")
    fun count(@QueryMap queries: Map<String, String>, @Body body: String): Call<Int>
}
const val COUNT = "dorlatec.tech.http.CountApi#count"

class HttpTest {
    companion object {
        // One back end for the class: both caches keep the first service made per command.
        val server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse =
                    if (request.path!!.contains("fail")) MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                    else MockResponse().setBody("${request.method} ${request.path} ${request.body.readUtf8()}")
            }
        }
        val factory = EchoFactory(server.url("/").toString())
    }

    /**
     * Re-initialising before every test is needed because errors() sets Http.net to null and JUnit
     * does not fix the test order.
     */
    @Before
    fun init() = Http.init(factory)

    /** Starts a job with a callback and waits for it, which must come on the Main thread. */
    private fun <R> await(start: ((R) -> Unit) -> Unit): R {
        val latch = CountDownLatch(1)
        var got: R? = null
        var onMain = false
        // The countDown/await pair makes the writes to got and onMain visible to the waiting
        // thread.
        start { onMain = SwingUtilities.isEventDispatchThread(); got = it; latch.countDown() }
        assertTrue("no callback", latch.await(10, TimeUnit.SECONDS))
        assertTrue("callback off Main", onMain)
        return got!!
    }

    @Test
    fun getExec() {
        assertEquals(Result<String>("GET /items?q=1 "), Get<String>(LIST, mapOf("q" to "1")).exec())
    }

    @Test
    fun postExec() {
        assertEquals("POST /items?q=2 hello", Post<String>(CREATE, mapOf("q" to "2"), "hello").exec().data)
    }

    @Test
    fun async() {
        val r = await<Result<String>> { Get<String>(LIST, mapOf("q" to "3")).async(it) }
        assertEquals(Result<String>("GET /items?q=3 "), r)
    }

    @Test
    fun before() {
        val count = server.requestCount
        var seen = -1
        val r = await<Result<String>> { Get<String>(LIST, mapOf("q" to "4")).before({ seen = server.requestCount }, it) }
        assertEquals("GET /items?q=4 ", r.data)
        // An unchanged request count shows that the before hook ran before the request reached the
        // server.
        assertEquals(count, seen)
    }

    @Test
    fun merge() {
        val (r1, r2) = await<Pair<Result<String>, Result<String>>> { done ->
            Get<String>(LIST, mapOf("q" to "5")).merge(Post<String>(CREATE)) { a, b -> done(a to b) }
        }
        assertEquals("GET /items?q=5 ", r1.data)
        // The expected "{}" body is what a Post built with only a command sends.
        assertEquals("POST /items {}", r2.data)
    }

    @Test
    fun requestGet() {
        var before = false
        var after = false
        val r = await<Result<String>> {
            Request<String>(factory).get(LIST, mapOf("q" to "7"), it, { before = true }, { after = true })
        }
        assertEquals(Result<String>("GET /items?q=7 "), r)
        assertTrue(before && after)
    }

    @Test
    fun requestPost() {
        var before = false
        var after = false
        val r = await<Result<String>> {
            Request<String>(factory).post(CREATE, mapOf("q" to "8"), "eight", it, { before = true }, { after = true })
        }
        assertEquals(Result<String>("POST /items?q=8 eight"), r)
        assertTrue(before && after)
    }

    @Test
    fun errors() {
        // Two "#" and no "#" are both rejected with the same message.
        assertEquals("invalid command(valid format is yourService#yourMethod)", Get<String>("a#b#c").exec().error?.message)
        assertEquals("invalid command(valid format is yourService#yourMethod)", Post<String>("Api").exec().error?.message)
        for (r in listOf(Get<String>(LIST, mapOf("fail" to "1")).exec(), Post<String>(CREATE, mapOf("fail" to "1")).exec(),
            await { Request<String>(factory).get(LIST, mapOf("fail" to "1"), it) },
            await { Request<String>(factory).post(CREATE, mapOf("fail" to "1"), "x", it) })) {
            assertNull(r.data)
            assertTrue(r.error is java.io.IOException)
        }
        // Both the blocking and the callback paths must carry the converter's failure in
        // Result.error.
        for (r in listOf(Post<Int>(COUNT).exec(), await { Request<Int>(factory).post(COUNT, mapOf(), "x", it) })) {
            assertTrue(r.error is NumberFormatException)
        }
        // With no network set, exec is expected to return an error starting "http not initialized"
        // instead of throwing.
        Http.net = null
        assertTrue(Get<String>(LIST).exec().error!!.message!!.startsWith("http not initialized"))
        assertTrue(Post<String>(CREATE).exec().error!!.message!!.startsWith("http not initialized"))
    }

    @Test
    fun requestWithBadCommandRunsNothing() {
        var ran = false
        Request<String>(factory).get("a#b#c", mapOf(), { ran = true }, { ran = true })
        Request<String>(factory).post("Api", mapOf(), "{}", { ran = true }, { ran = true })
        // The pause gives any wrongly started request time to call back, so a false ran means no
        // callback or hook ran for a bad command.
        Thread.sleep(200)
        assertFalse(ran)
    }
}
