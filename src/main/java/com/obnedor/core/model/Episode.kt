/*
 * One episode of a programme: its id and display title.
 */
package com.obnedor.core.model

data class Episode(val id: String, val title: String)
