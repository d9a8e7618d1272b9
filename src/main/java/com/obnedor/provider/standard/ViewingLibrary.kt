/*
 * Keeps favorites and viewing history for one profile as two encoded entry lists in
 * SharedPreferences, stored under the keys "favorites" and "history". Every change reads the whole
 * list through entries, builds a new one and passes it to write, which replaces the stored string;
 * entries are told apart by media.id.
 */
package com.obnedor.provider.standard

import android.content.Context
import android.content.SharedPreferences

class ViewingLibrary(
    private val prefs: SharedPreferences,
) {
    constructor(context: Context, profile: Int = 1) : this(
        ProfileStorage.open(context, "viewing_library", profile),
    )

    fun entries(kind: String): List<LibraryEntry> {
        return LibraryCodec.decode(prefs.getString(kind, "[]") ?: "[]")
    }

    fun favorite(id: String): Boolean {
        return entries("favorites").any { it.media.id == id }
    }

    fun toggle(entry: LibraryEntry) {
        val current = entries("favorites")
        // An id already present is dropped; otherwise the entry goes in through
        // LibraryCodec.upsert.
        write("favorites", if (current.any { it.media.id == entry.media.id }) {
            current.filterNot { it.media.id == entry.media.id }
        } else LibraryCodec.upsert(current, entry))
    }

    fun record(entry: LibraryEntry) {
        // Each record stamps savedAt with the current time, replacing any value the caller
        // passed.
        write("history", LibraryCodec.upsert(entries("history"), entry.copy(savedAt = System.currentTimeMillis())))
    }

    fun applyChanges(transform: (LibraryEntry) -> LibraryEntry) {
        listOf("favorites", "history").forEach { kind ->
            write(kind, entries(kind).map(transform))
        }
    }

    fun remove(kind: String, id: String) {
        write(kind, entries(kind).filterNot { it.media.id == id })
    }

    private fun write(kind: String, value: List<LibraryEntry>) {
        // apply() updates the in-memory values at once and saves to disk asynchronously.
        prefs.edit().putString(kind, LibraryCodec.encode(value)).apply()
    }

}
