/*
 * Runs a synchronous call by splitting the command on '#' into a service name and a method name.
 * It reflectively invokes the method that Cache.getMethod returns on Cache.getServer's object,
 * passing the query map, then executes the returned Call. Any failure goes into Result.error
 * instead of being thrown.
 */
package dorlatec.tech.http

import retrofit2.Call

class Get<T>(private val command: String, private val queries: Map<String, String> = mapOf()) : BaseRequest<T>() {

    /**
     * sync connect
     */
    override fun exec(): Result<T> {
        val ret = Result<T>()
        // Http.init must run before exec, or the result holds only an error.
        Http.net ?: run {
            ret.error = Exception("http not initialized, please call Http.init() in your application first")
            return ret
        }
        val cmds = command.split("#")
        // Exactly one '#' is required: both "a#b#c" and "ab" fail here.
        if (cmds.size == 2) {
            val retrofit = Http.net!!.createRetrofit()
            try {
                val method = Cache.getMethod(cmds[0], cmds[1], retrofit)
                @Suppress("UNCHECKED_CAST")
                val call = method?.invoke(Cache.getServer(command), queries) as? Call<T>
                // A null Call or a null body leaves both data and error null.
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
