package dorlatec.tech.http

interface IRequest<T> {
    /**
     * sync connect
     * @return result
     */
    fun exec(): Result<T>
}
