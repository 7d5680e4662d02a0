package com.quaronia.penumpang

/**
 * It holds an emoji, title and subtitle.
 */
internal data class Phase(val emoji: String, val title: String, val sub: String)
