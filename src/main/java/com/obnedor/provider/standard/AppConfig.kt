/*
 * App-wide display settings; textScale multiplies content text size.
 */
package com.obnedor.provider.standard

data class AppConfig(val textScale: Float = 1f)
