package com.quaronia.penumpang

/**
 * Private to this file. seat defaults to an empty string when omitted.
 */
private data class Quad(val k: String, val icon: String, val name: String, val sub: String, val seat: String = "")
