package com.quaronia.penumpang

/**
 * Private, so it is usable only within this file. It holds an emoji, title and subtitle.
 */
private data class Phase(val emoji: String, val title: String, val sub: String)
