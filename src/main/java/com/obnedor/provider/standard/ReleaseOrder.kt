/*
 * Turns an item's release date text into a sortable yyyyMMdd integer, taking the earliest valid
 * date found in it. When no date matches, it falls back to a four-digit year times 10000, and then
 * to 0.
 */
package com.obnedor.provider.standard

import com.obnedor.core.model.MediaItem

import java.util.GregorianCalendar

object ReleaseOrder {
  fun key(item: MediaItem): Int {
    // For "2021-03-15 / 2020年7月" the matches give 20210315 and 20200700, and the smaller one,
    // 20200700, is returned.
    val dates = Regex("((?:19|20)\\d{2})[-/.年](\\d{1,2})(?:[-/.月](\\d{1,2}))?")
      .findAll(item.releaseDate)
      .mapNotNull { match ->
        val year = match.groupValues[1].toInt()
        val month = match.groupValues[2].toInt()
        val day = match.groupValues[3].toIntOrNull() ?: 1
        runCatching {
          // Non-lenient calendar rejects impossible dates
          GregorianCalendar().apply {
            isLenient = false
            clear()
            set(year, month - 1, day)
          }.timeInMillis
          // yyyyMMdd; the day part is 0 when only year and month are given
          year * 10000 + month * 100 + if (match.groupValues[3].isBlank()) 0 else day
        }.getOrNull()
      }
      .toList()
    dates.minOrNull()?.let {
      return it
    }
    // The year field is read only when releaseDate is blank, so "2019" gives 20190000.
    val fallbackYear = Regex("(?:19|20)\\d{2}").find(item.releaseDate.ifBlank { item.year })?.value?.toInt()
    return fallbackYear?.let { it * 10000 } ?: 0
  }
}
