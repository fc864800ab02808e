package dorlatec.tech.http

/**
 * Holds the body in data or the failure in error; both may stay null.
 */
data class Result<T>(var data: T? = null, var error: Exception? = null)
