/*
 * Holds one matched Douban movie entry; url builds its subject page from id.
 */
package com.obnedor.provider.standard

data class DoubanMetadata(
  val id: String,
  val title: String,
  val year: String,
  val poster: String,
  val synopsis: String = "",
  val rating: String = "",
  val imdbId: String = ""
) {
  val url get() = "https://movie.douban.com/subject/$id/"
}
