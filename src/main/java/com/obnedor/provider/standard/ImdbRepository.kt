/*
 * Resolves a media item to an IMDb rating by finding its title id and reading that id from a
 * locally stored ratings index. When the stored copy is at least a day old, it downloads the
 * public gzip ratings dataset in the background. Item lookups use the title matcher unless a valid
 * id is supplied, then pass the id to the id lookup. A mutex guards the shared refresh task and
 * the retry deadline, so concurrent callers reuse one running download. A cached rating returns at
 * once; only a miss waits for the refresh before reading the index again.
 */
package com.obnedor.provider.standard

import android.content.Context
import android.util.Log
import com.obnedor.core.model.MediaItem
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The constructor is private, so instances come only from get, and all callers share one index,
 * scope and refresh state.
 */
class ImdbRepository private constructor(context: Context) {
    private val titles = ImdbTitleIndex(context)
    private val index = ImdbRatingIndex(File(context.noBackupFilesDir, "imdb-ratings-v1.bin"))
    /**
     * SupervisorJob keeps a failed download from cancelling this scope, so later refreshes can
     * still start in it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()
    private var refresh: Deferred<Unit>? = null
    private var retryAfter = 0L

    suspend fun lookup(item: MediaItem, verifiedId: String = ""): ImdbRating? = withContext(Dispatchers.IO) {
        if (item.isLive) return@withContext null
        // An exception from the matcher counts as no match and yields null.
        val id = verifiedId.takeIf(ImdbRatingIndex::validId) ?: runCatching { titles.match(item) }.getOrNull()
            ?: return@withContext null
        lookup(id)
    }

    suspend fun lookup(id: String): ImdbRating? = withContext(Dispatchers.IO) {
        if (!ImdbRatingIndex.validId(id)) return@withContext null
        val cached = index.lookup(id)
        // Start a refresh of the ratings dump when it is stale, reusing one that is still running
        val task = mutex.withLock {
            val now = System.currentTimeMillis()
            // A refresh starts only once the saved time is at least DAY old and any backoff has
            // passed; after a failure at time t, none starts before t plus 30 minutes.
            if ((index.savedAt() <= now - DAY && now >= retryAfter)) {
                refresh?.takeIf(Deferred<Unit>::isActive) ?: scope.async<Unit> {
                    try {
                        val connection = URL(DATA_URL).openConnection() as HttpURLConnection
                        try {
                            connection.connectTimeout = 15_000
                            connection.readTimeout = 30_000
                            connection.setRequestProperty("User-Agent", "TuaoTV/0.2")
                            check(connection.responseCode == HttpURLConnection.HTTP_OK) { "IMDb 数据下载失败" }
                            GZIPInputStream(connection.inputStream).bufferedReader().use {
                                // The callback checks for cancellation during the import, so a
                                // cancelled refresh stops parsing.
                                index.import(it, System.currentTimeMillis()) { coroutineContext.ensureActive() }
                            }
                        } finally {
                            connection.disconnect()
                        }
                    } catch (exception: CancellationException) {
                        // Cancellation is rethrown so it is not treated as a download failure and
                        // does not set the backoff.
                        throw exception
                    } catch (exception: Exception) {
                        mutex.withLock { retryAfter = System.currentTimeMillis() + 30 * 60_000L }
                        Log.w("TuaoImdb", "Ratings refresh failed; retaining cached data", exception)
                    }
                }.also { refresh = it }
            } else null
        }
        // task is null when the index is fresh or in backoff, so a miss then returns the index
        // result without waiting for a download.
        cached ?: run {
            task?.await()
            index.lookup(id)
        }
    }

    companion object {
        private const val DATA_URL = "https://datasets.imdbws.com/title.ratings.tsv.gz"
        private const val DAY = 86_400_000L
        @Volatile private var instance: ImdbRepository? = null

        /**
         * Double-checked locking creates one instance; storing the application context keeps the
         * singleton from holding the caller's context.
         */
        fun get(context: Context): ImdbRepository = instance ?: synchronized(this) {
            instance ?: ImdbRepository(context.applicationContext).also { instance = it }
        }
    }
}
