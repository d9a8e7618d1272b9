/*
 * Builds and queries an on-disk table of IMDb ratings keyed by title id. `import` streams
 * tab-separated rows into a pending file, fills in the row count afterwards and renames the file
 * over the index. `lookup` binary-searches the fixed-size records straight from the file, and
 * `savedAt` reads the header time. Both readers check the magic and the exact file length, and
 * treat any failure as absence.
 */
package com.obnedor.provider.standard

import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.io.Reader
import kotlin.math.roundToInt

// Layout: header (magic, save time, row count), then sorted records of
// a 12-byte zero-padded id, the rating times ten and the vote count.
class ImdbRatingIndex(private val file: File) {
    /**
     * Returns 0 when the file is missing, has the wrong magic, or its length disagrees with the
     * header; for example, 3 rows must give 16 + 3 × 17 = 67 bytes.
     */
    fun savedAt(): Long = runCatching {
        RandomAccessFile(file, "r").use { input ->
            require(input.readInt() == MAGIC)
            val updatedAt = input.readLong()
            val rows = input.readInt()
            require(rows > 0 && input.length() == HEADER + rows * RECORD)
            updatedAt
        }
    }.getOrDefault(0)

    fun lookup(id: String): ImdbRating? {
        if (!validId(id)) return null
        return runCatching {
            RandomAccessFile(file, "r").use { input ->
                require(input.readInt() == MAGIC)
                input.readLong()
                val rows = input.readInt()
                require(rows > 0 && input.length() == HEADER + rows * RECORD)
                // The search relies on `import` writing ids in strictly increasing String order,
                // which is the same ordering the comparisons below use.
                var low = 0
                var high = rows - 1
                val bytes = ByteArray(KEY_BYTES)
                while (low <= high) {
                    val middle = low + (high - low) / 2
                    input.seek(HEADER + middle * RECORD)
                    input.readFully(bytes)
                    // Trimming the zero padding gives back the stored id, so a 9-character id
                    // compares equal to its padded 12-byte key.
                    val key = String(bytes, Charsets.US_ASCII).trimEnd('\u0000')
                    when {
                        key < id -> low = middle + 1
                        key > id -> high = middle - 1
                        else -> {
                            // After the key, the reader sits on the rating byte; a stored 73 is
                            // formatted as "7.3".
                            val tenth = input.readUnsignedByte()
                            val votes = input.readInt()
                            require(tenth in 10..100 && votes > 0)
                            return ImdbRating(id, "${tenth / 10}.${tenth % 10}", votes)
                        }
                    }
                }
                null
            }
        }.getOrNull()
    }

    /**
     * `checkActive` is called every 1024 rows and once more before the rename. An exception from
     * it, or from any validation, stops the import; the finally block then deletes the pending
     * file, and the existing index stays as it was.
     */
    fun import(reader: Reader, now: Long, checkActive: () -> Unit = {}) {
        file.parentFile?.mkdirs()
        val temporary = File(file.path + ".pending")
        try {
            var rows = 0
            DataOutputStream(BufferedOutputStream(FileOutputStream(temporary))).use { output ->
                output.writeInt(MAGIC)
                output.writeLong(now)
                // Placeholder for the row count, overwritten at offset 12 once all rows have been
                // counted.
                output.writeInt(0)
                val lines = reader as? BufferedReader ?: BufferedReader(reader)
                require(lines.readLine() == "tconst\taverageRating\tnumVotes") { "IMDb 数据格式不匹配" }
                var previous = ""
                lines.forEachLine { line ->
                    if (rows % 1024 == 0) checkActive()
                    val columns = line.split('\t')
                    require(columns.size == 3)
                    val id = columns[0]
                    val rating = columns[1].toDoubleOrNull()
                    val votes = columns[2].toIntOrNull()
                    // Strictly increasing ids keep the records sorted for `lookup` and reject
                    // duplicate rows.
                    require(
                        validId(id) &&
                            id > previous &&
                            rating != null &&
                            rating in 1.0..10.0 &&
                            votes != null &&
                            votes > 0
                    )
                    require(rows < 10_000_000) { "IMDb 数据超出大小限制" }
                    // `copyOf` pads with zero bytes up to 12; the longest valid id, "tt" plus ten
                    // digits, fills it exactly.
                    val bytes = id.toByteArray(Charsets.US_ASCII).copyOf(KEY_BYTES)
                    output.write(bytes)
                    // A rating of 7.25 becomes 72.5 and rounds to 73; the 1.0..10.0 range maps to
                    // 10..100, which is the range `lookup` requires.
                    output.writeByte((rating * 10).roundToInt())
                    output.writeInt(votes)
                    previous = id
                    rows++
                }
            }
            require(rows > 0) { "IMDb 数据为空" }
            RandomAccessFile(temporary, "rw").use { output ->
                output.seek(12)
                output.writeInt(rows)
                // Forces the patched count and records to disk before the file replaces the index.
                output.fd.sync()
            }
            checkActive()
            if (!temporary.renameTo(file)) error("IMDb 缓存保存失败")
        } finally {
            // After a successful rename the pending file no longer exists, so this only removes
            // what a failed import left behind.
            temporary.delete()
        }
    }

    companion object {
        private val ID_PATTERN = Regex("""tt[0-9]{7,10}""")
        private const val MAGIC = 0x494D4431
        private const val KEY_BYTES = 12
        private const val HEADER = 16L
        private const val RECORD = 17L

        fun validId(id: String): Boolean = ID_PATTERN.matches(id)
    }
}
