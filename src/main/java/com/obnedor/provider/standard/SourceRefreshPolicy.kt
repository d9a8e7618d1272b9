/*
 * Decides when sources may refresh: only after both the success interval and the retry interval
 * have elapsed.
 */
package com.obnedor.provider.standard

object SourceRefreshPolicy {
    const val INTERVAL = 4 * 60 * 60 * 1000L
    const val RETRY_INTERVAL = 15 * 60 * 1000L

    // A future timestamp must not freeze refresh indefinitely.
    fun due(lastSuccess: Long, lastAttempt: Long, now: Long): Boolean {
        // Example: a success 5 hours ago with an attempt 10 minutes ago is not yet due, because
        // the retry interval has not passed.
        val successDue = lastSuccess <= 0 || now < lastSuccess || now - lastSuccess >= INTERVAL
        val retryDue = lastAttempt <= 0 || now < lastAttempt || now - lastAttempt >= RETRY_INTERVAL
        return successDue && retryDue
    }
}
