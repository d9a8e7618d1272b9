/*
 * One category of a source's catalogue: its id and name.
 */
package com.obnedor.provider.standard

data class VodCategory(val id: String, val name: String)
