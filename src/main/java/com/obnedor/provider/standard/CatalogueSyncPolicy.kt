/*
 * Decides when catalogue sync is due and refuses to confirm removals unless an ID query
 * demonstrably ran.
 */
package com.obnedor.provider.standard

object CatalogueSyncPolicy {
    const val INTERVAL = 30 * 60_000L

    /**
     * Due when the last success is at least 30 minutes old and the last attempt at least 15; zero
     * or future timestamps count as elapsed.
     */
    fun due(success: Long, attempt: Long, now: Long): Boolean =
        (success <= 0 || now < success || now - success >= INTERVAL) &&
            (attempt <= 0 || now < attempt || now - attempt >= INTERVAL / 2)

    fun validatedMissing(requested: Set<String>, returned: Set<String>, control: String): Set<String> {
        check(control in returned && returned.all { it in requested || it == control }) { "接口未可靠执行 ID 查询，不能确认下架" }
        return requested - returned
    }
}
