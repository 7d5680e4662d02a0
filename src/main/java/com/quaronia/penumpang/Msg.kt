package com.quaronia.penumpang

/**
 * As a data class, equality compares every field. from is the sender's name, ts an ISO-8601 time and
 * status sent, delivered or read.
 */
data class Msg(
    val id: Int, val mine: Boolean, val text: String,
    val from: String = "", val imgUrl: String? = null, val ts: String = "", val status: String = "",
)
