/*
 * Holds the shared NetworkFactory that Get and Post read on each exec.
 */
package dorlatec.tech.http

object Http {
    var net: NetworkFactory? = null

    fun init(factory: NetworkFactory) {
        net = factory
    }
}
