package com.obnedor.app

/**
 * Private to this file; generated equality compares both file and name.
 */
private data class Landscape(val file: String, val name: String)
