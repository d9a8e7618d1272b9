package com.obnedor.provider.standard

/**
 * One source a programme can be played from, as the 片源 menu lists it.
 */
data class ProgrammeSource(
    val id: String,
    val name: String,
    val priority: Int = 0,
    val type: String = "",
    val available: Boolean = true,
)
