package com.obnedor.app

/**
 * Generated equality compares both asset and name.
 */
internal data class Landscape(val asset: String, val name: String)
