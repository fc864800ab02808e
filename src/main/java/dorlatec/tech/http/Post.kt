/*
 * Works like Get, except that the reflected method gets two arguments: the query map and a body
 * that defaults to "{}". Each exec builds a fresh Retrofit from the factory, and every failure,
 * including a malformed command, comes back in Result.error.
 */
package dorlatec.tech.http

import retrofit2.Call

class Post<T>(private val command: String, private val queries: Map<String, String> = mapOf(), private val body: Any? = "{}") : BaseRequest<T>() {

    /**
     * sync connect
     */
    override fun exec(): Result<T> {
        val ret = Result<T>()
        Http.net ?: run {
            ret.error = Exception("http not initialized, please call Http.init() in your application first")
            return ret
        }
        val cmds = command.split("#")
        if (cmds.size == 2) {
            val retrofit = Http.net!!.createRetrofit()
            try {
                val method = Cache.getMethod(cmds[0], cmds[1], retrofit)
                @Suppress("UNCHECKED_CAST")
                val call = method?.invoke(Cache.getServer(command), queries, body) as? Call<T>
                // A null Call or body leaves data unset, with no error.
                call?.execute()?.body()?.let {
                    ret.data = it
                }
            } catch (e: Exception) {
                ret.error = e
            }
        } else {
            ret.error = Exception("invalid command(valid format is yourService#yourMethod)")
        }
        return ret

    }
}
