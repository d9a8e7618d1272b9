/*
 * Finds the IMDb id for a media item by looking up its normalized title, year and optional kind in
 * a bundled SQLite table. The database is built lazily on the first match call and reused after
 * that. That build copies the asset to a no-backup file named by the first 16 characters of a
 * bundled SHA-256, then opens the file read-only. ImdbTitleKey supplies both the lookup key and
 * the rule for choosing a single id.
 */
package com.obnedor.provider.standard

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.obnedor.core.model.MediaItem
import java.io.File

class ImdbTitleIndex(private val context: Context) {
    private val database by lazy {
        val name = "imdb-titles-v1.db"
        val sha = context.assets.open("imdb-titles-v1.sha256").bufferedReader().use { it.readText().trim() }
        // A hash that is not 64 lowercase hex characters makes require throw, and Kotlin's lazy
        // runs this block again on the next access.
        require(sha.matches(Regex("[a-f0-9]{64}")))
        // The bundled database is copied once per content hash, then opened read-only.
        val cached = File(context.noBackupFilesDir, "imdb-titles-${sha.take(16)}.db")
        if (!cached.exists()) {
            // The copy goes to a pending file and is renamed only when complete, so a half-written
            // copy never appears under the cached name.
            val pending = File("${cached.path}.pending")
            try {
                context.assets.open(name).use { input -> pending.outputStream().use { output -> input.copyTo(output) } }
                check(pending.renameTo(cached))
            } finally {
                // After a successful rename the pending file is already gone, so this delete only
                // cleans up after a failed copy or rename.
                pending.delete()
            }
        }
        SQLiteDatabase.openDatabase(cached.path, null, SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS)
    }

    fun match(item: MediaItem): String? {
        val key = ImdbTitleKey.from(item) ?: return null
        val arguments = mutableListOf(key.name, key.year)
        // A non-null kind is added to the arguments and the clause together, so placeholders and
        // arguments stay equal in number.
        val kind = key.kind?.also(arguments::add)?.let { " AND kind=?" }.orEmpty()
        // Two rows are enough to tell one match from many, since uniqueId rejects any second
        // distinct id.
        return database.rawQuery("SELECT DISTINCT imdb_id FROM titles WHERE name=? AND year=?$kind LIMIT 2", arguments.toTypedArray()).use { cursor ->
            generateSequence { cursor.takeIf(Cursor::moveToNext)?.let { it.getString(0)!! } }.toList().let { ImdbTitleKey.uniqueId(it) }
        }
    }
}
