/*
 * Drives the HTTP helper against the back end whose base URL is the first argument. EchoApi
 * declares a GET and a POST on "items" that take a query map, and EchoFactory builds the Retrofit
 * they run on. main registers that factory with Http.init and then names each call by a
 * "class#method" command. It prints three blocking exec results first, then starts five callback
 * jobs that share one latch, and waits up to ten seconds for them.
 */
package example

import dorlatec.tech.http.Get
import dorlatec.tech.http.Http
import dorlatec.tech.http.NetworkFactory
import dorlatec.tech.http.Post
import dorlatec.tech.http.Request
import dorlatec.tech.http.async
import dorlatec.tech.http.before
import dorlatec.tech.http.merge
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.QueryMap

interface EchoApi {
    @GET("items")
    fun list(@QueryMap queries: Map<String, String>): Call<String>

    @POST("items")
    fun create(@QueryMap queries: Map<String, String>, @Body body: String): Call<String>
}

/**
 * The scalars converter reads and writes bodies as plain text, so String results hold the raw
 * response body; a base URL with a path must end in "/" or baseUrl throws.
 */
class EchoFactory(private val baseUrl: String) : NetworkFactory {
    override fun createRetrofit(): Retrofit = Retrofit.Builder().baseUrl(baseUrl)
        .addConverterFactory(ScalarsConverterFactory.create()).build()
}

/** Runs each job once against the back end at args[0] and prints its Result. */
fun main(args: Array<String>) {
    val factory = EchoFactory(args[0])
    Http.init(factory)
    val list = "example.EchoApi#list"
    val create = "example.EchoApi#create"
    println("Get.exec: " + Get<String>(list, mapOf("q" to "get")).exec())
    println("Post.exec: " + Post<String>(create, mapOf("q" to "post"), "hello").exec())
    // "EchoApi" has no "#", so, as the tests expect, exec returns a Result carrying the
    // invalid-command error instead of throwing.
    println("bad command: " + Get<String>("EchoApi").exec())

    // One count for each of the five callbacks below; if the wait times out, main ends without
    // them.
    val done = CountDownLatch(5)
    Get<String>(list, mapOf("q" to "async")).async { println("async: $it"); done.countDown() }
    var ran = false
    Get<String>(list, mapOf("q" to "before")).before({ ran = true }) {
        println("before (ran: $ran): $it"); done.countDown()
    }
    Get<String>(list, mapOf("q" to "merge")).merge(Post<String>(create)) { r1, r2 ->
        println("merge: $r1 $r2"); done.countDown()
    }
    var before = false
    var after = false
    // The two lambdas after the result callback are the before and after hooks, and the printout
    // shows whether each had run by then.
    Request<String>(factory).get(list, mapOf("q" to "request"), {
        println("Request.get (before ran: $before, after ran: $after): $it"); done.countDown()
    }, { before = true }, { after = true })
    Request<String>(factory).post(create, mapOf("q" to "request"), "body", {
        println("Request.post: $it"); done.countDown()
    })
    done.await(10, TimeUnit.SECONDS)
}
