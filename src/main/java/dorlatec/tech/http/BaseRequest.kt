package dorlatec.tech.http

import retrofit2.Retrofit

abstract class BaseRequest<T : Any> : IRequest<T> {
    protected object Cache {
        // Service proxies and their methods, keyed by "serviceClassName#methodName"
        private val server = mutableMapOf<String, Any>()
        private val methods = mutableMapOf<String, java.lang.reflect.Method>()

        fun getMethod(serverStr: String,method: String, retrofit: Retrofit?): java.lang.reflect.Method? {
            val command = "$serverStr#$method"
            if (!methods.containsKey(command)) {
                // A null retrofit throws here, but only on a cache miss.
                val svr: Any = retrofit?.create(Class.forName(serverStr))!!
                val cls = svr.javaClass
                // With overloads, the first same-named method wins; if none matches,
                // NoSuchElementException is thrown.
                methods[command] = cls.methods.first { it.name == method }
                server[command] = svr
            }
            return methods[command]
        }

        /**
         * Returns null until getMethod has cached this key.
         */
        fun getServer(command: String): Any? = server[command]
    }
}
