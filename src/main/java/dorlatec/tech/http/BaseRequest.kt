/*
 * Runs requests on the IO dispatcher and hands each `Result` to a callback on the main dispatcher,
 * while caching service proxies and reflected methods by "class#method". Callers must call
 * `Cache.getMethod` before `Cache.getServer`, because only `getMethod` fills the proxy map.
 */
package dorlatec.tech.http

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Retrofit

abstract class BaseRequest<T> : IRequest<T> {
    protected object Cache {
        // Service proxies and their methods, keyed by "serviceClassName#methodName"
        private val server = mutableMapOf<String, Any>()
        private val methods = mutableMapOf<String, java.lang.reflect.Method>()

        @Synchronized
        fun getMethod(serverStr: String,method: String, retrofit: Retrofit?): java.lang.reflect.Method? {
            val command = "$serverStr#$method"
            if (!methods.containsKey(command)) {
                // On a cache miss, `retrofit` must be non-null or `!!` throws, and `serverStr`
                // must name a loadable class.
                val svr: Any = retrofit?.create(Class.forName(serverStr))!!
                val cls = svr.javaClass
                // `first` throws if no public method has that name; among overloads, whichever
                // `methods` lists first is kept.
                methods[command] = cls.methods.first { it.name == method }
                server[command] = svr
            }
            return methods[command]
        }

        @Synchronized
        fun getServer(command: String): Any? = server[command]
    }
}

fun <T> BaseRequest<T>.async(callback: (Result<T>) -> Unit) {
    GlobalScope.launch(Dispatchers.IO) {
        val d = async { exec() }
        withContext(Dispatchers.Main) {
            callback(d.await())
        }
    }
}

fun <T> BaseRequest<T>.before(before: () -> Unit, callback: (Result<T>) -> Unit) {
    GlobalScope.launch(Dispatchers.IO) {
        val d = async {
            // `before` runs on the IO thread right before `exec`, not on Main.
            before()
            this@before.exec()
        }
        withContext(Dispatchers.Main) {
            callback(d.await())
        }
    }
}

fun <T1, T2> BaseRequest<T1>.merge(
    other: BaseRequest<T2>,
    callback: (Result<T1>, Result<T2>) -> Unit
) {
    GlobalScope.launch(Dispatchers.IO) {
        val d1 = async { this@merge.exec() }
        // Both requests run concurrently, and the callback waits until both have finished.
        val d2 = async { other.exec() }
        withContext(Dispatchers.Main) {
            callback(d1.await(), d2.await())
        }
    }
}
