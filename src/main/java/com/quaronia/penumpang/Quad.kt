package com.quaronia.penumpang

/**
 * seat defaults to an empty string when omitted.
 */
internal data class Quad(val kind: String, val icon: String, val name: String, val sub: String, val seat: String = "")
