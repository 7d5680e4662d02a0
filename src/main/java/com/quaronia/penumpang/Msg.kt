package com.quaronia.penumpang

/**
 * As a data class, equality compares id, mine and text together.
 */
data class Msg(val id: Int, val mine: Boolean, val text: String)
