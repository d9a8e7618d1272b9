/*
 * Holds an IMDb rating and votes; url builds the title page from id.
 */
package com.obnedor.provider.standard

data class ImdbRating(val id: String, val rating: String, val votes: Int) { val url get() = "https://www.imdb.com/title/$id/" }
