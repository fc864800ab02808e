package dorlatec.tech.http

import retrofit2.Retrofit

/**
 * return a Retrofit object
 */
interface NetworkFactory {
    /**
     * This is called on every exec, so each request uses a freshly returned Retrofit.
     */
    fun createRetrofit(): Retrofit
}
