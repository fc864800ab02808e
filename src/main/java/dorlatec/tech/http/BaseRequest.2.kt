package dorlatec.tech.http

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun <T> BaseRequest<T>.async(callback: (Result<T>) -> Unit) {
    GlobalScope.launch(Dispatchers.IO) {
        val d = async { exec() }
        // callback runs on the Main dispatcher.
        withContext(Dispatchers.Main) {
            callback(d.await())
        }
    }
}

fun <T> BaseRequest<T>.before(before: () -> Unit, callback: (Result<T>) -> Unit) {
    GlobalScope.launch(Dispatchers.IO) {
        val d = async {
            // before() runs on the IO thread just ahead of exec, not on Main.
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
        // Both requests run concurrently on IO, and the callback runs on Main only after both have
        // finished.
        val d1 = async { this@merge.exec() }
        val d2 = async { other.exec() }
        withContext(Dispatchers.Main) {
            callback(d1.await(), d2.await())
        }
    }
}
