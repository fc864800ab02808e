/*
 * Runs Retrofit calls named by a "fully.qualified.Interface#methodName" string and hands each
 * outcome to a callback as a Result. The shared Cache builds the Retrofit service once per
 * command, keeps it with its reflected method, and post and get invoke that method with their
 * arguments. The returned Call is executed synchronously on the IO dispatcher, and action receives
 * the Result on the main dispatcher. before runs on the caller's thread before launching, while
 * after runs on the IO thread.
 */
package dorlatec.tech.http

import java.lang.reflect.Method
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.Retrofit

class Request<T>(private val factory: NetworkFactory) {

    /**
     * One object shared by every Request, keyed by "serverStr#method"; getServer finds a service
     * only after getMethod has stored it for that key.
     */
    private object Cache {
        val server = mutableMapOf<String, Any>()
        val methods = mutableMapOf<String, Method>()

        // Creates the service for serverStr once and caches it with its method named method
        @Synchronized
        fun getMethod(serverStr: String, method: String, retrofit: Retrofit?): Method? {
            var command = "$serverStr#$method"
            if (!methods.containsKey(command)) {
                // Class.forName needs the fully qualified interface name, which is the part before
                // the "#".
                var svr = retrofit?.create(Class.forName(serverStr))!!
                var cls = svr.javaClass
                // Picks the first public method with that name, so overloads are not told apart;
                // no match throws NoSuchElementException.
                methods[command] = cls.methods.first { it.name == method }
                server[command] = svr
            }
            return this.methods[command]
        }

        @Synchronized
        fun getServer(command: String): Any? {
            return this.server[command]
        }
    }

    fun get(
        command: String,
        queries: Map<String, String> = mapOf(),
        action: (result: Result<T>) -> Unit,
        before: () -> Unit = {},
        after: () -> Unit = {}
    ) {

        // "a.Api#list" splits into two parts; any other count returns at once, and neither before
        // nor action is called.
        var cmd = command.split("#")
        // include class name and execute method
        if (cmd.size != 2) {
            return
        }

        before()
        GlobalScope.launch(Dispatchers.IO) {
            var d1 = async {
                var result = Result<T>()
                try {
                    var call = Cache.getMethod(
                        cmd[0],
                        cmd[1],
                        factory.createRetrofit()
                    )?.invoke(
                        Cache.getServer(command),
                        queries
                    ) as? Call<T>
                    // after runs only when a Call was executed; a null body leaves data unset.
                    call?.execute()?.run {
                        body()?.let { result.data = it }
                        after()
                    }
                } catch (e: Exception) {
                    result.error = e
                }
                result
            }
            withContext(Dispatchers.Main) {
                action(d1.await())
            }
        }
    }

    fun post(
        command: String,
        queries: Map<String, String>? = mapOf(),
        body: Any? = "{}",
        action: (result: Result<T>) -> Unit,
        before: () -> Unit = {},
        after: () -> Unit = {}
    ) {
        var cmd = command.split("#")
        // include class name and execute method
        if (cmd.size != 2) {
            return
        }

        before()
        GlobalScope.launch(Dispatchers.IO) {
            var d1 = async {
                var result = Result<T>()
                try {
                    var call = Cache.getMethod(
                        cmd[0],
                        cmd[1],
                        factory.createRetrofit()
                    )?.invoke(
                        Cache.getServer(command),
                        queries,
                        body
                    ) as? Call<T>
                    // Unlike get, after here runs even when the call or body is null, but not
                    // after an exception.
                    call?.execute()?.body()?.apply { result.data = this }
                    after()
                } catch (e: Exception) {
                    result.error = e
                }
                result
            }
            withContext(Dispatchers.Main) {
                action(d1.await())
            }
        }
    }

}
